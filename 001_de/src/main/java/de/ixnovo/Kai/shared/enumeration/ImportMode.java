package de.ixnovo.Kai.shared.enumeration;

/**
 * Art eines Imports (Batch-Jobs). Die Reihenfolge ist die Nummer, mit der ein Import-Job
 * gestartet wird (BatchController "mode").
 */
public enum ImportMode {
    /**
     * The ordinal is the job mode number, INSERT 0 to REORG 4. Reordering or inserting constants
     * changes the meaning of existing numbers.
     */
    INSERT,
    UPDATE,
    INSUPD,
    DELETE,
    REORG
}
