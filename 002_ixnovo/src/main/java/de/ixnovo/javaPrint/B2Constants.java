package de.ixnovo.javaPrint;

/**
 * Konstanten der Druckausgabe: Ausrichtung eines Textes in seinen Spalten.
 */
public interface B2Constants {
    /**
     * Alignment values for Zeichner.text. setVPoint treats anything but Right as the left edge.
     */
    int Left = 0;
    int Right = 1;
    int Center = 2;
}
