/*
 * Stores one boolean switch and maps it to the one-character text "X" or a blank. The external,
 * internal and compare forms all use this same text, so a round trip through any of them keeps the
 * value.
 */
package de.ixnovo.DataItems;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Schalter. Extern und intern "X" für wahr, " " für falsch.
 */
public class B2DataElementBooleanItem extends B2DataElementItem {

	private static final long serialVersionUID = 1L;

	private boolean value;

	public B2DataElementBooleanItem() {
		this(false);
	}

	public B2DataElementBooleanItem(boolean value) {
		this.value = value;
	}

	public boolean getContent() {
		return value;
	}

	public void setContent(boolean content) {
		value = content;
	}

	public boolean isTrue() {
		return value;
	}

	public boolean isFalse() {
		return !value;
	}

	public void setTrue() {
		value = true;
	}

	public void setFalse() {
		value = false;
	}

	@Override
	public String toExternalString() {
		return value ? "X" : " ";
	}

	@Override
	public void fromExternalString(String s) {
		s = s == null ? "" : s.trim();
		// Accepts X, 1, true, ja, j, y or yes, ignoring case; any other text, including null or
		// blank, means false.
		value = s.equalsIgnoreCase("X") || s.equals("1") || s.equalsIgnoreCase("true") || s.equalsIgnoreCase("ja")
				|| s.equalsIgnoreCase("j") || s.equalsIgnoreCase("y") || s.equalsIgnoreCase("yes");
	}

	@Override
	public String toInternalString() {
		return toExternalString();
	}

	@Override
	public void fromInternalString(String s) {
		fromExternalString(s);
	}

	@Override
	public String toCompareString() {
		return toExternalString();
	}

	@Override
	public void fromCompareString(String s) {
		fromExternalString(s);
	}

	/**
	 * BOOLEAN-Spalten bekommen true/false, Textspalten "X" bzw. " ".
	 */
	@Override
	public void setInParm(PreparedStatement ps, int index) throws SQLException {
		// Types.NULL means no column type is set. The statement's parameter metadata is asked
		// instead, and VARCHAR is assumed if the driver cannot tell.
		int type = getDbNativeType();
		if (type == Types.NULL) {
			try {
				type = ps.getParameterMetaData().getParameterType(index);
			} catch (SQLException e) {
				type = Types.VARCHAR;
			}
		}
		// Only BOOLEAN and BIT columns take a real boolean; every other type is left to the
		// superclass.
		if (type == Types.BOOLEAN || type == Types.BIT)
			ps.setBoolean(index, value);
		else
			super.setInParm(ps, index);
	}

	@Override
	public int extLen() {
		return 1;
	}

	@Override
	public boolean isContentEmpty() {
		// false counts as empty, so an unset switch has no content.
		return !value;
	}

	@Override
	public boolean isContentEqual(B2DataItem other) {
		if (other instanceof B2DataElementBooleanItem)
			return value == ((B2DataElementBooleanItem) other).value;
		return super.isContentEqual(other);
	}
}
