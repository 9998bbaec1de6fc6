package de.ixnovo.Office.word;

/**
 * Protokolleintrag beim Erzeugen des Dokuments: {{LOG ausdruck}}; das Dokument bleibt unverändert.
 */
public class Log extends RunInstruction {

    /**
     * Stored unchecked and may be null.
     */
    private final String text;

    public Log(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
