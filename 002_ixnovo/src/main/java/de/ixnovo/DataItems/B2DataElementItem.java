package de.ixnovo.DataItems;

import de.ixnovo.Basics.B2ByteBuffer;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Elementares Datenfeld. Jedes Feld kennt drei Darstellungen seines Inhalts:
 * <ul>
 * <li>extern: so wie der Benutzer ihn sieht und eingibt (z.B. "1.234,50", "31.12.2004"),</li>
 * <li>intern: so wie er gespeichert wird (z.B. "1234.50", "20041231"),</li>
 * <li>Vergleich: eine Zeichenkette, deren Sortierung der Sortierung der Werte entspricht.</li>
 * </ul>
 * Dazu kommen der DB-Spaltenname (null: keine DB-Spalte), das Fehlerattribut (F-Attribut)
 * und das Präsentationsattribut (P-Attribut).
 */
public abstract class B2DataElementItem extends B2DataItem {

	private static final long serialVersionUID = 1L;

	private String dbFieldName;
	/**
	 * Kept apart from dbFieldName so an explicit null (no DB column) is not overwritten by
	 * defaultDbFieldName.
	 */
	private boolean dbFieldNameSet;
	private char fAttribut = ' ';
	private char pAttribut = ' ';
	/**
	 * Types.NULL means no native type was set; setInParm then lets the driver choose the type.
	 */
	private int dbNativeType = Types.NULL;
	private String dbExternalFormat;
	private boolean dbNullIfEmpty;
	private boolean dbTrimStrings = true;

	public abstract String toExternalString();

	public abstract void fromExternalString(String value);

	public abstract String toInternalString();

	public abstract void fromInternalString(String value);

	public abstract String toCompareString();

	public abstract void fromCompareString(String value);

	/**
	 * Länge der externen Darstellung.
	 */
	public abstract int extLen();

	@Override
	public String toString() {
		// A group's toString joins these external forms.
		return toExternalString();
	}

	public String getDbFieldName() {
		return dbFieldName;
	}

	public void setDbFieldName(String dbFieldName) {
		this.dbFieldName = dbFieldName;
		this.dbFieldNameSet = true;
	}

	/**
	 * Beim Registrieren in einer Gruppe wird der Feldname zum DB-Namen, solange keiner gesetzt wurde.
	 */
	void defaultDbFieldName(String name) {
		if (!dbFieldNameSet) {
			dbFieldName = name;
		}
	}

	public char getFAttribut() {
		return fAttribut;
	}

	public void setFAttribut(char fAttribut) {
		this.fAttribut = fAttribut;
	}

	public char getPAttribut() {
		return pAttribut;
	}

	public void setPAttribut(char pAttribut) {
		this.pAttribut = pAttribut;
	}

	public void setDbNativeType(int dbNativeType) {
		this.dbNativeType = dbNativeType;
	}

	public void setDBExternalFormat(String dbExternalFormat) {
		this.dbExternalFormat = dbExternalFormat;
	}

	public void setDBNullIfEmpty(boolean dbNullIfEmpty) {
		this.dbNullIfEmpty = dbNullIfEmpty;
	}

	public void setDBTrimStrings(boolean dbTrimStrings) {
		this.dbTrimStrings = dbTrimStrings;
	}

	int getDbNativeType() {
		return dbNativeType;
	}

	String getDBExternalFormat() {
		return dbExternalFormat;
	}

	boolean isDBNullIfEmptySet() {
		return dbNullIfEmpty;
	}

	boolean isDBTrimStrings() {
		return dbTrimStrings;
	}

	/**
	 * Beschreibung des Feldes (Typ und Formatangaben).
	 */
	public Map<String, Object> getMetadata() {
		Map<String, Object> result = new LinkedHashMap<>();
		result.put("type", getClass().getSimpleName());
		result.put("extLen", extLen());
		if (dbFieldName != null)
			result.put("dbFieldName", dbFieldName);
		return result;
	}

	// --- Nachrichtenpuffer -------------------------------------------------------------

	/**
	 * Darstellung im Nachrichtenpuffer, normalerweise die interne.
	 */
	String toWireString() {
		// String and key items override this to send their content without padding.
		return toInternalString();
	}

	void fromWireString(String value) {
		fromInternalString(value);
	}

	@Override
	public void schreibDich(B2ByteBuffer buf) {
		B2DataIO.writeString(buf, toWireString());
	}

	@Override
	public void liesDich(B2ByteBuffer buf) {
		fromWireString(B2DataIO.readString(buf));
	}

	// --- Inhalt --------------------------------------------------------------------

	@Override
	public void copyFrom(B2DataItem other) {
		// Copies through the internal form, so differing element types convert via their stored
		// text; null is ignored and a group is rejected.
		if (other instanceof B2DataElementItem)
			fromInternalString(((B2DataElementItem) other).toInternalString());
		else if (other != null)
			throw new IllegalArgumentException("Gruppe " + other.getClass().getSimpleName() + " kann nicht in Feld " + getFieldName() + " kopiert werden.");
	}

	@Override
	public boolean isContentEqual(B2DataItem other) {
		// Items of different classes are equal only if their compare strings match exactly.
		return other instanceof B2DataElementItem && toCompareString().equals(((B2DataElementItem) other).toCompareString());
	}

	// --- Datenbank --------------------------------------------------------------

	/**
	 * Wert für einen Statement-Parameter.
	 */
	Object getDbValue() {
		if (dbNullIfEmpty && isContentEmpty())
			return null;
		// Null is returned only when dbNullIfEmpty is set and the content is empty; otherwise a
		// string.
		String s = toInternalString();
		if (dbTrimStrings)
			s = s.trim();
		// leere Zeichenketten werden als Blank gespeichert
		return s.isEmpty() ? " " : s;
	}

	/**
	 * Übernimmt den Wert der Spalte aus dem ResultSet.
	 */
	void setDbValue(ResultSet rs, String column) throws SQLException {
		// SQL NULL is read as an empty string.
		String s = rs.getString(column);
		fromInternalString(s == null ? "" : s);
	}

	/**
	 * Setzt den Wert als Parameter in ein Statement.
	 */
	public void setInParm(PreparedStatement ps, int index) throws SQLException {
		Object value = getDbValue();
		// setNull needs a type, so VARCHAR is used when no native type was set.
		if (value == null)
			ps.setNull(index, dbNativeType != Types.NULL ? dbNativeType : Types.VARCHAR);
		else if (dbNativeType != Types.NULL)
			ps.setObject(index, value, dbNativeType);
		else
			ps.setObject(index, value);
	}
}
