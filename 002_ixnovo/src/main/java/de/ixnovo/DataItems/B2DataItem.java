package de.ixnovo.DataItems;

import de.ixnovo.Basics.B2ByteBuffer;

import java.io.Serializable;

/**
 * Basis aller Datenfelder: elementare Felder (B2DataElementItem) und Gruppen (B2DataGroupItem).
 * Ein Feld hat einen Feldnamen, kann seinen Inhalt in einen Nachrichtenpuffer schreiben
 * (schreibDich) und daraus lesen (liesDich).
 */
public abstract class B2DataItem implements Cloneable, Serializable {

	private static final long serialVersionUID = 1L;

	protected String fieldName;

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	/**
	 * Schreibt den Inhalt ans Ende des Puffers.
	 */
	public abstract void schreibDich(B2ByteBuffer buf);

	/**
	 * Liest den Inhalt ab der Leseposition des Puffers.
	 */
	public abstract void liesDich(B2ByteBuffer buf);

	/**
	 * Übernimmt den Inhalt eines anderen Feldes.
	 */
	public abstract void copyFrom(B2DataItem other);

	public abstract boolean isContentEmpty();

	public abstract boolean isContentEqual(B2DataItem other);

	@Override
	public Object clone() {
		try {
			// Object.clone copies fields shallowly. Referenced objects are shared with the copy
			// unless a subclass overrides this.
			return super.clone();
		} catch (CloneNotSupportedException e) {
			// This cannot be reached while the class implements Cloneable. Wrapping the exception
			// keeps it unchecked for callers.
			throw new RuntimeException(e);
		}
	}
}
