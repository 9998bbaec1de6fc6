package de.ixnovo.Kai.exception;

/**
 * Fehler beim Excel-Export eines Satzes; traegt das Tabellenblatt, in das der Satz gehoert.
 */
public class ExcelExportException extends Exception {

    private final String sheetName;

    public ExcelExportException(String sheetName, Throwable cause) {
        // The message is taken from the cause; a null cause gives a null message.
        super(cause == null ? null : cause.getMessage(), cause);
        this.sheetName = sheetName;
    }

    /** Tabellenblatt des fehlerhaften Satzes */
    public String getSheetName() {
        return sheetName;
    }
}
