package de.ixnovo.javaPrint;

import java.awt.Font;

/**
 * Anfangszustand der Zeichenfläche einer Seite: die Schrift, mit der gezeichnet wird, solange ein
 * Element keine eigene Schrift gesetzt hat.
 */
public class B2Context {
    /**
     * newLine uses this font's height for lines where nothing has been set yet.
     */
    private final Font font;

    public B2Context(Font font) {
        this.font = font;
    }

    public Font getFont() {
        return font;
    }
}
