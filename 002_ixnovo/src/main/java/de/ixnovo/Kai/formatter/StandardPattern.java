/*
 * Standard inventory numbers of up to 10 digits whose last digit is a modulo-11 check digit;
 * shorter numbers are left-padded with zeros. Validation pads the input and recomputes the check
 * digit, and counting works on the number without it.
 */
package de.ixnovo.Kai.formatter;

/**
 * Standard-Inventarnummer: 10 Ziffern, davon die letzte eine Prüfziffer (Modulo 11, Gewichte 2 bis
 * 7 von rechts). Gespeichert und angezeigt wird die Nummer mit führenden Nullen.
 */
public class StandardPattern implements IInvNumFormatter {

    private static final int SIZE = 10;

    private String lastError = null;

    @Override
    public String getName() {
        return "Standard-Inventarnummer";
    }

    @Override
    public int getSize() {
        return SIZE;
    }

    @Override
    public boolean hasCheckSum() {
        return true;
    }

    @Override
    public boolean canIncrement() {
        return true;
    }

    /**
     * Ersetzt die letzte Stelle (Platzhalter) der Ziffernfolge durch die Prüfziffer der Stellen
     * davor, z. B. "10" -> "19".
     */
    public static String calcCheckSum(String number) {
        String digits = number.trim();
        if (digits.isEmpty() || !digits.chars().allMatch(Character::isDigit))
            throw new IllegalArgumentException("Nummer \"" + number + "\" besteht nicht nur aus Ziffern.");
        // The last digit is only a placeholder and is dropped; a single digit leaves an empty
        // base, whose check digit is 0.
        String base = digits.substring(0, digits.length() - 1);
        return base + checkDigit(base);
    }

    private static int checkDigit(String base) {
        int sum = 0;
        int weight = 2;
        // Digits are weighted from the right with weights cycling 2 to 7 and back to 2; for base
        // "1" the sum is 2 and the result is 11 - 2 = 9.
        for (int i = base.length() - 1; i >= 0; i--) {
            sum += (base.charAt(i) - '0') * weight;
            weight = weight == 7 ? 2 : weight + 1;
        }
        int result = 11 - sum % 11;
        // Remainders 0 and 1 would give 11 or 10, which are not single digits, so both map to 0;
        // base "6" gives 12 % 11 = 1 and check digit 0.
        return result >= 10 ? 0 : result;
    }

    private static String pad(String digits) {
        StringBuilder sb = new StringBuilder();
        for (int i = digits.length(); i < SIZE; i++)
            sb.append('0');
        return sb.append(digits).toString();
    }

    private static boolean isDigits(String s) {
        return !s.isEmpty() && s.chars().allMatch(Character::isDigit);
    }

    @Override
    public String formatOutput(String value) {
        if (value == null)
            return "";
        String s = value.trim();
        // Only digit strings shorter than 10 are padded; any other text comes back just trimmed,
        // without an exception.
        if (isDigits(s) && s.length() < SIZE)
            return pad(s);
        return s;
    }

    @Override
    public String formatInput(String value) {
        String s = value == null ? "" : value.trim();
        if (s.isEmpty())
            return s;
        if (!isDigits(s) || s.length() > SIZE)
            throw new IllegalArgumentException("Inventarnummer \"" + s + "\" muss aus höchstens " + SIZE + " Ziffern bestehen.");
        return pad(s);
    }

    @Override
    public boolean isValidInvNr(String number) {
        String s = number == null ? "" : number.trim();
        if (!isDigits(s) || s.length() > SIZE) {
            lastError = "Die Inventarnummer muss aus höchstens " + SIZE + " Ziffern bestehen.";
            return false;
        }
        String n = pad(s);
        // calcCheckSum puts the correct digit in the last place, so equality means the check digit
        // is right; "19" passes and "18" fails.
        if (!calcCheckSum(n).equals(n)) {
            lastError = "Die Prüfziffer der Inventarnummer " + n + " ist falsch.";
            return false;
        }
        lastError = null;
        return true;
    }

    @Override
    public String getLastError() {
        return lastError;
    }

    /** Nummer ohne Prüfziffer als Zahl; eine Nummer kürzer als 10 Stellen hat keine Prüfziffer */
    private static long numberPart(String number, boolean withCheckSum) {
        String s = number.trim();
        if (!isDigits(s))
            throw new IllegalArgumentException("Inventarnummer \"" + number + "\" besteht nicht nur aus Ziffern.");
        if (withCheckSum)
            s = s.substring(0, s.length() - 1);
        return s.isEmpty() ? 0 : Long.parseLong(s);
    }

    @Override
    public String incrementNumber(String number) {
        // "19" pads to "0000000019", its number part 1 becomes 2 and gains check digit 7, giving
        // "0000000027".
        long next = numberPart(pad(number.trim()), true) + 1;
        String base = Long.toString(next);
        // A tenth digit in the base would leave no room for the check digit.
        if (base.length() > SIZE - 1)
            throw new IllegalArgumentException("Nummernbereich der Inventarnummern ist erschöpft.");
        return pad(base + checkDigit(base));
    }

    @Override
    public long getDifference(String von, String bis) {
        // A check digit is assumed only for 10-character input, so "0000000019" counts as 1 but
        // "19" counts as 19.
        long v = numberPart(von, von.trim().length() == SIZE);
        long b = numberPart(bis, bis.trim().length() == SIZE);
        return b - v + 1;
    }
}
