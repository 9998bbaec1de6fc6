package de.ixnovo.Kai.client.anl;

import java.util.ArrayList;

/**
 * Die Abweichungen eines Inventars zu seinem Anlagegut beim Abgleich, mit Schluessel und
 * Bezeichnung der Anlage und einer Meldung (z.B. ein Fehler der Anlagenbuchhaltung).
 */
public class AnlChangeSet extends ArrayList<AnlChangeItem> {

	/**
	 * The list is serializable through ArrayList, hence the version id.
	 */
	private static final long serialVersionUID = 1L;

	private String anlkey;
	private String anlbez;
	private String message;
	/**
	 * Set when the comparison for this Inventar failed; message then holds the exception text.
	 */
	private boolean errorOccured;

	public String getAnlkey() {
		return anlkey;
	}

	public void setAnlkey(String anlkey) {
		this.anlkey = anlkey;
	}

	public String getAnlbez() {
		return anlbez;
	}

	public void setAnlbez(String anlbez) {
		this.anlbez = anlbez;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public boolean isErrorOccured() {
		return errorOccured;
	}

	public void setErrorOccured(boolean errorOccured) {
		this.errorOccured = errorOccured;
	}

	/** Leer, wenn es weder Abweichungen noch eine Meldung gibt. */
	@Override
	public boolean isEmpty() {
		// A set with a message or an error counts as non-empty even without items. This is how
		// anlagenAbgleich keeps failed comparisons.
		return super.isEmpty() && message == null && !errorOccured;
	}
}
