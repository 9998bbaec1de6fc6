package de.ixnovo.Kai.shared.enumeration;

/**
 * Auswahl der Zähllisteneinträge eines Raums: A Soll-Standort, S Soll-Standort ohne Ist-Standort,
 * I Ist-Standort, X Soll- oder Ist-Standort.
 */
public enum ZaehllisteMode {
    /**
     * By the type comment, only S excludes entries that have an actual location.
     */
    A,
    S,
    I,
    X
}
