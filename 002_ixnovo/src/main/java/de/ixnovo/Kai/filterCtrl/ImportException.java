package de.ixnovo.Kai.filterCtrl;

/**
 * Fehler in einem Satz: der Satz wird mit Schluessel und Meldung protokolliert, die Verarbeitung
 * geht mit dem naechsten Satz weiter.
 */
public class ImportException extends Exception {

	private static final long serialVersionUID = 1L;

	private final String type;
	private final String key;

	/**
	 * The "***" type makes this line count as an error. The three-argument form with another type
	 * logs a line that is not counted as an error.
	 */
	public ImportException(String key, String message) {
		this("***", key, message);
	}

	public ImportException(String type, String key, String message) {
		super(message);
		this.type = type;
		this.key = key;
	}

	public String getType() {
		return type;
	}

	public String getKey() {
		return key;
	}
}
