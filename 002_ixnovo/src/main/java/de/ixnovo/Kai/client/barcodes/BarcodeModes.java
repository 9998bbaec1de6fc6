package de.ixnovo.Kai.client.barcodes;

/**
 * Diese Aufzählung gibt an, wie die Barcodelabel gedruckt werden sollen.
 */
public enum BarcodeModes {
    /**
     * INVENTAR, ANLAGE and STANDORT select how the labels are printed.
     */
    INVENTAR,
    ANLAGE,
    STANDORT
}
