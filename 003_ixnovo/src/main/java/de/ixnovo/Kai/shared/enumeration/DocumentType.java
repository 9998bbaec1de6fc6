package de.ixnovo.Kai.shared.enumeration;

/**
 * Art einer Dokumentvorlage: mitgelieferte Standardvorlage, öffentliche oder private Vorlage.
 */
public enum DocumentType {
    /**
     * Only this enum has STANDARD; DocSelectionType has just PUBLIC and PRIVATE.
     */
    STANDARD,
    PUBLIC,
    PRIVATE
}
