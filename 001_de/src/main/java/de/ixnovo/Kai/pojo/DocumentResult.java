package de.ixnovo.Kai.pojo;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Ergebnis einer Dokumenterstellung: die Dokumentdaten und die dabei aufgetretenen Fehler je
 * Schluessel (z.B. Textmarke).
 */
public class DocumentResult implements Serializable {

	private byte[] documentData;
	/**
	 * LinkedHashMap keeps the errors in insertion order. A second putError with the same key
	 * replaces the earlier error.
	 */
	private Map<Object, Throwable> errors = new LinkedHashMap<>();

	public byte[] getDocumentData() {
		return documentData;
	}

	public void setDocumentData(byte[] documentData) {
		this.documentData = documentData;
	}

	/**
	 * Returns the live map, not a copy. Changes made by callers affect this result.
	 */
	public Map<Object, Throwable> getErrors() {
		return errors;
	}

	public void putError(Object key, Throwable error) {
		errors.put(key, error);
	}

}
