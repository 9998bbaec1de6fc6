package de.ixnovo.Office.word;

/**
 * Eine Anweisung aus einem Tag, die nicht als Text, sondern als Struktur in den Run des Tags
 * eingesetzt wird (siehe {@link RunText#setInstruction}).
 */
public abstract class RunInstruction {
}
