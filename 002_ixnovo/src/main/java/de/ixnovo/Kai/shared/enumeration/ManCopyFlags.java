/*
 * Eight plain flag constants, with no fields or behaviour.
 */
package de.ixnovo.Kai.shared.enumeration;

public enum ManCopyFlags {
    STAMMDATEN,
    INVENTARE,
    HISTORIE,
    FOTOS,
    INVENTUREN,
    JOURNAL,
    BENUTZER,
    EREIGNISPROTOKOLL
}
