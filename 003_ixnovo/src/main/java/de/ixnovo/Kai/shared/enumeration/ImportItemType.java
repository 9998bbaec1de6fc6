package de.ixnovo.Kai.shared.enumeration;

/**
 * Was hat die Eingangsquelle enthalten
 */
public enum ImportItemType {
    /**
     * Input contained nothing usable.
     */
    NONE,
    INVENTAR,
    MUSTER
}
