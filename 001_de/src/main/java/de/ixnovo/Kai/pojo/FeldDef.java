/*
 * Describes how a field is formatted and turns its values between raw objects, display strings and
 * fixed-width compare strings. createFormatter picks a B2DataElementItem by the datatyp text. The
 * three static converters take that formatter, or null, and branch on the datatyp values Zahlen,
 * Text, Schalter and Datum. getCompareValue builds zero-padded numbers and year-first dates, and
 * convertValue with isCompareValue set turns compare dates back into dotted form. convertValue and
 * getStringValue catch formatter failures, log them when the protocol level is WARNING or finer,
 * and continue.
 */
package de.ixnovo.Kai.pojo;

import de.ixnovo.Basics.B2Convert;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.DataItems.B2DataElementBooleanItem;
import de.ixnovo.DataItems.B2DataElementDecimalItem;
import de.ixnovo.DataItems.B2DataElementItem;
import de.ixnovo.DataItems.B2DataElementKeyItem;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.logging.Level;

public interface FeldDef {

	String getDatatyp();

	Integer getLen();

	String getDateformat();

	Boolean getWithsign();

	String getKeyformat();

	String getFillchar();

	Integer getScale();

	Boolean getWiththousandseparator();

	Boolean getWithleadingzeroes();

	Boolean getBlankwhenzeroes();

	String getAlignment();

	/**
	 * Returns null for Text, Datum, any other datatyp and a null datatyp, since the literal is the
	 * receiver of equals. Key format "alle Zeichen" in any case gives 'X' and anything else '9'. A
	 * null or empty fillchar becomes a blank. Alignment "rechts" gives 1; anything else, null
	 * included, gives 2.
	 */
	static B2DataElementItem createFormatter(FeldDef ffd) {
		if ("Schalter".equals(ffd.getDatatyp())) {
			return new B2DataElementBooleanItem();
		} else if ("Schlüssel".equals(ffd.getDatatyp())) {
			return new B2DataElementKeyItem(ffd.getLen(),
					"alle Zeichen".equalsIgnoreCase(ffd.getKeyformat()) ? 'X' : '9',
					ffd.getFillchar() == null || ffd.getFillchar().length() == 0 ? ' ' : ffd.getFillchar().charAt(0),
					"rechts".equals(ffd.getAlignment()) ? 1 : 2,
					ffd.getBlankwhenzeroes(), false);
		} else if ("Zahlen".equals(ffd.getDatatyp())) {
			// getWithsign is unboxed here, so a null withsign throws NullPointerException; true
			// passes 1 and false passes 0.
			return new B2DataElementDecimalItem(ffd.getLen(), ffd.getScale(),
					ffd.getWithsign() ? 1 : 0,
					ffd.getWiththousandseparator(), ffd.getWithleadingzeroes(), ffd.getBlankwhenzeroes());
		} else
			return null;
	}

	/**
	 * getDatatyp is dereferenced here, so a null datatyp throws NullPointerException, unlike in
	 * createFormatter. When parsing fails, result stays null and null is returned.
	 */
	public static Object convertValue(Object value, boolean isCompareValue, FeldDef ffd, B2DataElementItem formatter) {
		Object result = null;
		if (ffd.getDatatyp().equals("Zahlen")) {
			if (value instanceof java.lang.String) {
				if (formatter != null) {
					try {
						if (isCompareValue) {
							formatter.fromCompareString(value.toString());
						} else {
							formatter.fromExternalString(value.toString());
						}
						// The cast expects the decimal item that createFormatter builds for
						// Zahlen; any other item type throws ClassCastException, which the catch
						// below logs.
						result = ((B2DataElementDecimalItem) formatter).getContent();
					} catch (Exception e) {
						if (B2Protocol.getInstance().getLevel().intValue() <= Level.WARNING.intValue())
							B2Protocol.getInstance().printError(e);
					}
				} else {
					// versuchen wir es selber ...
					if (value.toString().isBlank()) {
						result = BigDecimal.ZERO;
					} else {
						try {
							// Dots are taken as thousands separators and the comma as the decimal
							// point, so "1.234,56" becomes 1234.56, while "1.5" becomes 15.
							result = new BigDecimal(
									value.toString().trim().replaceAll("\\.", "").replaceAll(",", "."));
						} catch (NumberFormatException nfe) {
							if (B2Protocol.getInstance().getLevel().intValue() <= Level.WARNING.intValue())
								B2Protocol.getInstance().printError(nfe);
						}
					}
				}
			} else {
				result = value;
			}

		} else if (ffd.getDatatyp().equals("Text")) {
			// Trimming only takes effect together with truncation: with len 3, " abcd " becomes
			// "abc", but " ab " is returned as given.
			if (value != null) {
				String v = value.toString().trim();
				if (v.length() > ffd.getLen()) {
					value = v.substring(0, ffd.getLen());
				}
			}
			result = value;
		} else if (ffd.getDatatyp().equals("Schalter")) {
			// A String value here needs a non-null formatter; the result is true only when the
			// formatter renders the input as X in either case.
			if (value instanceof java.lang.String) {
				formatter.fromExternalString(value.toString().trim());
				value = "X".equalsIgnoreCase(formatter.toExternalString()) ? true : false;
			}
			result = value;
		} else if (ffd.getDatatyp().equals("Datum")) {
			if (isCompareValue) {
				if (value instanceof java.lang.String) {
					// Compare dates are year first. "20041231" becomes "31.12.2004" with format
					// 31.12.2004, "12.2004" with format 12.2004, and "2004" with format 2004. A
					// string shorter than the eight, six or four characters needed throws
					// StringIndexOutOfBoundsException.
					if (ffd.getDateformat().equals("31.12.2004"))
						value = ((String) value).substring(6, 8) + "." + ((String) value).substring(4, 6) + "."
								+ ((String) value).substring(0, 4);
					else if (ffd.getDateformat().equals("12.2004"))
						value = ((String) value).substring(4, 6) + "." + ((String) value).substring(0, 4);
					else if (ffd.getDateformat().equals("2004"))
						value = ((String) value).substring(0, 4);
				}
			}
			result = value;
		} else {
			result = value;
		}
		return result;
	}

	/**
	 * With a formatter, BigDecimal and Boolean values go straight to matching item types,
	 * everything else goes in as text, and null goes in as empty text. If the formatter throws,
	 * the error is logged and the plain fallback below is used.
	 */
	public static String getStringValue(Object value, B2DataElementItem formatter) {
		if (formatter != null) {
			try {
				if (value instanceof java.math.BigDecimal && formatter instanceof de.ixnovo.DataItems.B2DataElementDecimalItem) {
					((B2DataElementDecimalItem) formatter).setContent((BigDecimal) value);
				} else if (value instanceof java.lang.Boolean && formatter instanceof de.ixnovo.DataItems.B2DataElementBooleanItem) {
					((B2DataElementBooleanItem) formatter).setContent((Boolean) value);
				} else {
					formatter.fromExternalString(value == null ? "" : value.toString());
				}
				return formatter.toExternalString().trim();
			} catch (Exception e) {
				if (B2Protocol.getInstance().getLevel().intValue() <= Level.WARNING.intValue())
					B2Protocol.getInstance().printError(e);
			}
		}

		if (value == null) {
			return "";
		} else if (value instanceof BigDecimal) {
			// toPlainString avoids exponent notation, so 1E+3 gives "1000".
			return ((BigDecimal) value).toPlainString();
		} else {
			return value.toString().trim();
		}
	}

	public static String getCompareValue(Object value, FeldDef ffd, B2DataElementItem formatter)
			throws NumberFormatException {
		String result = null;
		// Unlike in convertValue, a malformed number string throws NumberFormatException to the
		// caller. Null and blank count as zero, while a value such as an Integer reaches the
		// RuntimeException below.
		if (ffd.getDatatyp().equals("Zahlen")) {
			Object v = value;
			if (v instanceof java.lang.String) {
				if (v.toString().isBlank()) {
					v = BigDecimal.ZERO;
				} else {
					v = new BigDecimal(v.toString().trim().replaceAll("\\.", "").replaceAll(",", "."));
				}
			} else if (v == null) {
				v = BigDecimal.ZERO;
			}

			if (v instanceof BigDecimal) {
				// Uses the unscaled digits, so 12.34 gives 1234; the value is first set to the
				// field's scale.
				BigInteger bd = ((BigDecimal) v).setScale(ffd.getScale(), RoundingMode.HALF_UP).unscaledValue();
				if (ffd.getWithsign()) {
					// With sign, adds 10^len as an offset, e.g. len 5 and 1234 give 101234.
					// Negative values fall below 10^len and are left-padded to len+1 digits.
					BigInteger d = BigInteger.TEN.pow(ffd.getLen());
					// With len 5 and scale 2, -12.34 gives -1234 + 100000 = 98766, padded to
					// "098766". That sorts before "101234" for 12.34, so string order follows
					// numeric order.
					BigInteger r = d.add(bd);
					result = B2Convert.fillLeft(r.toString(), ffd.getLen() + 1, '0');
				} else {
					result = B2Convert.fillLeft(bd.toString(), ffd.getLen(), '0');
				}
			} else {
				throw new RuntimeException("compareValue nicht kompatibel: " + value);
			}
		} else if (ffd.getDatatyp().equals("Datum")) {
			// Reorders the formatted date year first: "31.12.2004" gives "20041231", "12.2004"
			// gives "20041201" and "2004" gives "20040101". A result of any other length stays as
			// formatted, and convertValue's Datum branch turns these back into dotted form.
			result = getStringValue(value, formatter);
			if (!result.isBlank()) {

				if (ffd.getDateformat().equals("31.12.2004")) {
					if (result.length() == 10)
						result = result.substring(6, 10) + result.substring(3, 5) + result.substring(0, 2);
				} else if (ffd.getDateformat().equals("12.2004")) {
					if (result.length() == 7)
						result = result.substring(3, 7) + result.substring(0, 2) + "01";
				} else if (ffd.getDateformat().equals("2004")) {
					if (result.length() == 4)
						result = result + "0101";
				}
			}
		} else {
			// Text, Schalter, Schlüssel and any other datatyp compare by their formatted, trimmed
			// string.
			result = getStringValue(value, formatter);
		}
		return result;
	}
}
