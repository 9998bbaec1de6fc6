/*
 * Seven plain mode constants, with no fields or behaviour.
 */
package de.ixnovo.Kai.shared.enumeration;

public enum ManBuckrMode {
    ALL,
    OFFLINE,
    SYNC,
    ADMIN,
    JOURNAL,
    ANLBU,
    ADMIN_MIT_EREIGNISPROTOKOLL
}
