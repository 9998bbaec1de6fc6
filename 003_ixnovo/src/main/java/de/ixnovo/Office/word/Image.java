package de.ixnovo.Office.word;

/**
 * Bild an der Stelle des Tags: {{BILD ausdruck}}, der Ausdruck liefert die Bilddaten.
 */
public class Image extends RunInstruction {

    /**
     * Stored unchecked and untyped, so it may be null or any object.
     */
    private final Object data;

    public Image(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
