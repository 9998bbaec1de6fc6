package de.ixnovo.Kai.exception;

/**
 * Ein Vorgang (Batch-Job, Druck) wurde vom Benutzer abgebrochen. Ungeprueft, damit ihn ein
 * ProgressListener aus jedem Fortschrittsaufruf werfen kann.
 */
public class JobCancelledException extends RuntimeException {

    /**
     * No cause constructor; the message alone describes the cancellation.
     */
    public JobCancelledException(String message) {
        super(message);
    }
}
