/*
 * Free-form inventory number format: input and output are only trimmed, validation accepts any
 * non-empty text of up to 10 characters, and there is no check digit or numbering sequence.
 */
package de.ixnovo.Kai.formatter;

/**
 * Freie Inventarnummer: bis zu 10 beliebige Zeichen, ohne Prüfziffer und ohne fortlaufende
 * Nummerierung.
 */
public class GenericPattern10 implements IInvNumFormatter {

    private static final int SIZE = 10;

    /**
     * Holds the reason for the last rejection by isValidInvNr and is reset to null on success. The
     * factory keeps one instance per class, so this reflects the latest check by any caller.
     */
    private String lastError = null;

    @Override
    public String getName() {
        return "Freie Inventarnummer";
    }

    @Override
    public int getSize() {
        return SIZE;
    }

    @Override
    public boolean hasCheckSum() {
        return false;
    }

    @Override
    public boolean canIncrement() {
        return false;
    }

    @Override
    public String formatOutput(String value) {
        return value == null ? "" : value.trim();
    }

    @Override
    public String formatInput(String value) {
        String s = value == null ? "" : value.trim();
        // Overlong input is rejected with an exception rather than cut to 10 characters.
        if (s.length() > SIZE)
            throw new IllegalArgumentException("Inventarnummer \"" + s + "\" ist länger als " + SIZE + " Zeichen.");
        return s;
    }

    @Override
    public boolean isValidInvNr(String number) {
        String s = number == null ? "" : number.trim();
        if (s.isEmpty()) {
            lastError = "Inventarnummer erforderlich.";
            return false;
        }
        if (s.length() > SIZE) {
            lastError = "Die Inventarnummer darf höchstens " + SIZE + " Zeichen lang sein.";
            return false;
        }
        lastError = null;
        return true;
    }

    @Override
    public String getLastError() {
        return lastError;
    }

    @Override
    public String incrementNumber(String number) {
        // This format cannot count, which matches canIncrement() returning false, so both this
        // method and getDifference always throw.
        throw new UnsupportedOperationException(getName() + " kann nicht fortlaufend nummeriert werden.");
    }

    @Override
    public long getDifference(String von, String bis) {
        throw new UnsupportedOperationException(getName() + " kann nicht fortlaufend nummeriert werden.");
    }
}
