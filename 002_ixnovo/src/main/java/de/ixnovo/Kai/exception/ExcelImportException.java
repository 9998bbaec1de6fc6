package de.ixnovo.Kai.exception;

/**
 * Fehler beim Excel-Import eines Satzes. Traegt das Tabellenblatt und den Satz (z. B. die
 * Excel-Zeile oder den Zellwert), damit der Satz in die Fehlerarbeitsmappe geschrieben werden kann.
 */
public class ExcelImportException extends Exception {

    private final String sheetName;
    /**
     * transient: after serialization the item is lost and getItem returns null.
     */
    private final transient Object item;

    public ExcelImportException(String sheetName, Object item, Throwable cause) {
        // The message is taken from the cause; a null cause gives a null message.
        super(cause == null ? null : cause.getMessage(), cause);
        this.sheetName = sheetName;
        this.item = item;
    }

    /** Tabellenblatt des fehlerhaften Satzes */
    public String getSheetName() {
        return sheetName;
    }

    /** Der fehlerhafte Satz */
    public Object getItem() {
        return item;
    }
}
