package de.ixnovo.Kai.filterCtrl;

/**
 * Fehler, der die ganze Verarbeitung beendet; Schluessel und Meldung werden protokolliert.
 */
public class ImportAbortException extends Exception {

	private static final long serialVersionUID = 1L;

	private final String key;

	/**
	 * No key is set; DtaProto stores a null key as an empty field.
	 */
	public ImportAbortException() {
		this(null, "Verarbeitung abgebrochen.");
	}

	public ImportAbortException(String key, String message) {
		super(message);
		this.key = key;
	}

	public String getKey() {
		return key;
	}
}
