package de.ixnovo.Kai.exception;

/**
 * Der Mandant ist gesperrt; die Meldung ist der Sperrtext.
 */
public class MandantenSperreException extends RuntimeException {

    public MandantenSperreException(String sperrtext) {
        // getMessage returns the lock text unchanged.
        super(sperrtext);
    }
}
