/*
 * Lists four Excel import modes; getCaption gives each its German label, and "?" is returned only
 * for a constant without its own branch.
 */
package de.ixnovo.Kai.shared.enumeration;

public enum ExcelImportMode {
    INSERT, UPDATE, INSUPD, EXCHANGE;

    public String getCaption() {
        if (this == INSERT)
            return "Neuanlage";
        if (this == UPDATE)
            return "Veränderung";
        if (this == INSUPD)
            return "Neuanlage & Veränderung";
        if (this == EXCHANGE)
            return "Ersetzen";
        return "?";
    }
}
