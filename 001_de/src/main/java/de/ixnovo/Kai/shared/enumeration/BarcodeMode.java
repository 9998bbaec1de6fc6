package de.ixnovo.Kai.shared.enumeration;

/**
 * Auswahl der Etiketten nach ihrer Verwendung.
 */
public enum BarcodeMode {
    ALL,
    STANDORT,
    INVENTAR,
    ANLAGE
}
