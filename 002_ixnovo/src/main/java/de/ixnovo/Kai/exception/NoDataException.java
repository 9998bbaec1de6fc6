package de.ixnovo.Kai.exception;

/**
 * Fuer den Vorgang gibt es keine Daten (z. B. eine leere Auswahl fuer einen Druck).
 */
public class NoDataException extends Exception {

    /**
     * Checked, so callers must declare or handle the empty case.
     */
    public NoDataException(String message) {
        super(message);
    }
}
