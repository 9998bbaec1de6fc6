package de.ixnovo.Office.word;

/**
 * Textmarke an der Stelle des Tags: {{TEXTMARKE name}}.
 */
public class Bookmark extends RunInstruction {

    private final String name;

    public Bookmark(String name) {
        // name is the trimmed text after TEXTMARKE, as DocumentProcessor passes it.
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
