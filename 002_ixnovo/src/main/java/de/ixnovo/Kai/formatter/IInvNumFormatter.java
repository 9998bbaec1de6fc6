package de.ixnovo.Kai.formatter;

import de.ixnovo.DataItems.IFormatter;

/**
 * Format der Inventarnummern eines Buchungskreises: Anzeige und Eingabe (IFormatter), Prüfung,
 * Prüfziffer und fortlaufende Nummerierung.
 */
public interface IInvNumFormatter extends IFormatter {

    /** Anzeigename des Formats */
    String getName();

    /** true, wenn die Nummern eine Prüfziffer als letzte Stelle haben */
    boolean hasCheckSum();

    /** true, wenn Nummern dieses Formats fortlaufend hochgezählt werden können */
    boolean canIncrement();

    /** Nächste Nummer (Anzeigeform) nach der angegebenen */
    String incrementNumber(String number);

    /**
     * Anzahl der Nummern von von bis bis (einschließlich); die Nummern dürfen mit oder ohne
     * Prüfziffer angegeben sein.
     */
    long getDifference(String von, String bis);

    /** Prüft eine eingegebene Nummer; den Grund einer Ablehnung liefert getLastError() */
    boolean isValidInvNr(String number);

    /** Grund der letzten Ablehnung durch isValidInvNr */
    String getLastError();
}
