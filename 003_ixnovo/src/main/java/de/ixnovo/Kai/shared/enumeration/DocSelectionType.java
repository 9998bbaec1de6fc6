package de.ixnovo.Kai.shared.enumeration;

/**
 * Auswahl der Dokumentvorlagen: öffentliche oder private.
 */
public enum DocSelectionType {
    /**
     * Has no STANDARD, unlike DocumentType.
     */
    PUBLIC,
    PRIVATE
}
