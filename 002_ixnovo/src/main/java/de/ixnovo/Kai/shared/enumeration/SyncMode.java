package de.ixnovo.Kai.shared.enumeration;

/**
 * Art des Datenabgleichs zwischen Laptop und Server (wird an AbstractSync übergeben).
 */
public enum SyncMode {
}
