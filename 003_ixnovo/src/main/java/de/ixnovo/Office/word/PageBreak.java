package de.ixnovo.Office.word;

/**
 * Seitenumbruch an der Stelle des Tags: {{SEITENUMBRUCH}}.
 */
public class PageBreak extends RunInstruction {
}
