/*
 * Base of the number fields, which holds the value as an unscaled long at a fixed scale and
 * converts through getDecimal and setDecimal. External text uses the German form with a decimal
 * comma, optional thousands dots, leading zeros, or blank for zero. Internal text is the plain
 * BigDecimal. The compare form is a sign character followed by len+scale digits,
 * nine's-complemented when negative. Parsing accepts leading or trailing minus signs and several
 * dot conventions. Compare-form parsing falls back to external parsing.
 */
package de.ixnovo.DataItems;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

/**
 * Gemeinsame Basis der Zahlenfelder. len ist die Anzahl der Vorkommastellen, scale die Anzahl
 * der Nachkommastellen, sign 1 erlaubt ein Vorzeichen. Gespeichert wird der ungeskalierte Wert
 * (z.B. 1234,50 mit scale 2 als 123450).
 * <p>
 * Extern: deutsches Format mit Dezimalkomma, auf Wunsch mit Tausenderpunkten, führenden Nullen
 * bzw. leer bei 0. Intern: Dezimalzahl mit Punkt ("-1234.50"). Vergleichsform: Vorzeichen
 * ('-' oder '0') und die Ziffern mit fester Breite, bei negativen Zahlen im Neunerkomplement,
 * so dass die Zeichenkettensortierung der Zahlensortierung entspricht.
 */
public abstract class B2DataElementNumericItem extends B2DataElementItem {

	private static final long serialVersionUID = 1L;

	protected final int len;
	protected final int scale;
	protected final int sign;
	protected final boolean thousandSeparator;
	protected final boolean leadingZeroes;
	protected final boolean blankWhenZero;
	protected long unscaled;

	protected B2DataElementNumericItem(int len, int scale, int sign, boolean thousandSeparator, boolean leadingZeroes, boolean blankWhenZero) {
		this.len = len;
		this.scale = scale;
		this.sign = sign;
		this.thousandSeparator = thousandSeparator;
		this.leadingZeroes = leadingZeroes;
		this.blankWhenZero = blankWhenZero;
	}

	public boolean isContentZero() {
		return unscaled == 0;
	}

	@Override
	public boolean isContentEmpty() {
		return unscaled == 0;
	}

	/**
	 * Wert ohne Komma, z.B. 1234,50 bei 2 Nachkommastellen als 123450.
	 */
	public long getContentUnscaled() {
		return unscaled;
	}

	public void setContentUnscaled(long content) {
		unscaled = content;
	}

	public int getLen() {
		return len;
	}

	public int getScale() {
		return scale;
	}

	protected BigDecimal getDecimal() {
		return BigDecimal.valueOf(unscaled, scale);
	}

	protected void setDecimal(BigDecimal bd) {
		// Rounds half-up to the field's scale, and null becomes 0. longValueExact throws
		// ArithmeticException when the unscaled value does not fit in a long; len is not checked
		// here.
		unscaled = bd == null ? 0 : bd.setScale(scale, RoundingMode.HALF_UP).unscaledValue().longValueExact();
	}

	@Override
	public String toExternalString() {
		if (blankWhenZero && unscaled == 0)
			return "";
		// Example with scale 2 and separators: -1234567 gives intPart "12345" and fracPart "67",
		// and the output is "-12.345,67". Padding to scale+1 digits first turns 5 into "005",
		// giving "0,05".
		String digits = Long.toString(Math.abs(unscaled));
		digits = B2DataElementKeyItem.pad(digits, scale + 1, '0', true);
		String intPart = digits.substring(0, digits.length() - scale);
		String fracPart = digits.substring(digits.length() - scale);
		if (leadingZeroes)
			intPart = B2DataElementKeyItem.pad(intPart, len, '0', true);
		if (thousandSeparator) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < intPart.length(); i++) {
				if (i > 0 && (intPart.length() - i) % 3 == 0)
					sb.append('.');
				sb.append(intPart.charAt(i));
			}
			intPart = sb.toString();
		}
		StringBuilder sb = new StringBuilder();
		if (unscaled < 0)
			sb.append('-');
		sb.append(intPart);
		if (scale > 0)
			sb.append(',').append(fracPart);
		return sb.toString();
	}

	@Override
	public void fromExternalString(String s) {
		s = s == null ? "" : s.trim();
		if (s.isEmpty()) {
			unscaled = 0;
			return;
		}
		boolean negativ = false;
		// A trailing minus sets the sign and a leading minus toggles it, so "-5-" parses as +5.
		if (s.endsWith("-")) {
			negativ = true;
			s = s.substring(0, s.length() - 1).trim();
		}
		if (s.startsWith("-")) {
			negativ = !negativ;
			s = s.substring(1).trim();
		} else if (s.startsWith("+")) {
			s = s.substring(1).trim();
		}
		// When a comma is present, dots are thousands separators: "1.234,5" becomes "1234.5".
		if (s.indexOf(',') >= 0) {
			// deutsches Format: Punkte trennen Tausender
			s = s.replace(".", "").replace(',', '.');
		} else {
			// Without a comma, dots are dropped if there are several, or if a single dot is
			// followed by exactly three characters. So "1.234" reads as 1234, while "1.5" and
			// "1.2345" keep the dot as the decimal point.
			int first = s.indexOf('.');
			int last = s.lastIndexOf('.');
			// ein einzelner Punkt ohne genau drei Folgeziffern ist ein Dezimalpunkt
			if (first >= 0 && (first != last || s.length() - last - 1 == 3))
				s = s.replace(".", "");
		}
		BigDecimal bd;
		try {
			bd = new BigDecimal(s);
		} catch (NumberFormatException e) {
			throw new NumberFormatException("Keine gültige Zahl: " + s);
		}
		// The sign is applied after parsing, and setDecimal then rounds, so "1,235" with scale 2
		// is stored as 124.
		setDecimal(negativ ? bd.negate() : bd);
	}

	@Override
	public String toInternalString() {
		return getDecimal().toPlainString();
	}

	@Override
	public void fromInternalString(String s) {
		s = s == null ? "" : s.trim();
		setDecimal(s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s));
	}

	private int compareWidth() {
		return len + scale;
	}

	@Override
	public String toCompareString() {
		// With len 3 and scale 2, 1234 gives "001234" and -1234 gives "-98765". Because '-' sorts
		// before '0' and the complement reverses the order of magnitudes, string order matches
		// numeric order.
		String digits = B2DataElementKeyItem.pad(Long.toString(Math.abs(unscaled)), compareWidth(), '0', true);
		if (unscaled >= 0)
			return "0" + digits;
		StringBuilder sb = new StringBuilder("-");
		for (int i = 0; i < digits.length(); i++)
			sb.append((char) ('9' - digits.charAt(i) + '0'));
		return sb.toString();
	}

	@Override
	public void fromCompareString(String s) {
		s = s == null ? "" : s.trim();
		if (s.isEmpty()) {
			unscaled = 0;
		} else if (s.length() > 1 && (s.charAt(0) == '0' || s.charAt(0) == '-') && s.substring(1).chars().allMatch(Character::isDigit)
				&& s.length() == compareWidth() + 1) {
			// Accepts exactly what toCompareString produces: '0' or '-' followed by len+scale
			// digits. "-98765" with len 3 and scale 2 is complemented back to 1234 and negated.
			String digits = s.substring(1);
			if (s.charAt(0) == '-') {
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < digits.length(); i++)
					sb.append((char) ('9' - digits.charAt(i) + '0'));
				unscaled = -Long.parseLong(sb.toString());
			} else {
				unscaled = Long.parseLong(digits);
			}
		} else if (s.chars().allMatch(Character::isDigit) && (s.length() == len || s.length() == len + 1 && s.charAt(0) == '1')) {
			// Vergleichsform der Freifelder (Freifeld.getCompareValue): die ungeskalierten Ziffern
			// auf len Stellen, mit Vorzeichen 10^len plus Betrag
			unscaled = Long.parseLong(s.length() == len ? s : s.substring(1));
		} else {
			// kein Vergleichsformat: als Zahl lesen
			fromExternalString(s);
		}
	}

	@Override
	public int extLen() {
		// Counts the integer digits, a sign position, the comma plus the scale digits, and one dot
		// per extra group of three. For len 7, scale 2, sign 1 with separators this gives 13,
		// matching "-1.234.567,89".
		int n = len + sign + (scale > 0 ? scale + 1 : 0);
		if (thousandSeparator && len > 0)
			n += (len - 1) / 3;
		return n;
	}

	@Override
	public boolean isContentEqual(B2DataItem other) {
		// BigDecimal.compareTo ignores scale, so 1,5 at scale 1 equals 1,50 at scale 2.
		if (other instanceof B2DataElementNumericItem)
			return getDecimal().compareTo(((B2DataElementNumericItem) other).getDecimal()) == 0;
		return super.isContentEqual(other);
	}

	@Override
	public void copyFrom(B2DataItem other) {
		if (other instanceof B2DataElementNumericItem)
			setDecimal(((B2DataElementNumericItem) other).getDecimal());
		else
			super.copyFrom(other);
	}

	@Override
	Object getDbValue() {
		return getDecimal();
	}

	@Override
	void setDbValue(ResultSet rs, String column) throws SQLException {
		// A SQL NULL column becomes 0 through setDecimal.
		setDecimal(rs.getBigDecimal(column));
	}

	@Override
	public Map<String, Object> getMetadata() {
		Map<String, Object> result = super.getMetadata();
		result.put("len", len);
		result.put("scale", scale);
		result.put("withSign", sign != 0);
		result.put("withThousandSeparator", thousandSeparator);
		result.put("withLeadingZeroes", leadingZeroes);
		result.put("blankWhenZeroes", blankWhenZero);
		return result;
	}
}
