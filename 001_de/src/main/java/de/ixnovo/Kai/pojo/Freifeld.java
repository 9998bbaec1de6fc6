package de.ixnovo.Kai.pojo;

import de.ixnovo.Basics.B2Convert;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.DataItems.B2DataElementBooleanItem;
import de.ixnovo.DataItems.B2DataElementDecimalItem;
import de.ixnovo.DataItems.B2DataElementItem;
import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.Kai.freeItems.FreifeldException;
import de.ixnovo.spring.PojoHelper;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.stream.Stream;

/**
 * Holds one value for a FreifeldDef and converts it between the stored typed form (BigDecimal,
 * Boolean, String), the display string, a sortable compare string and a tagged XML fragment; the
 * Datatyp of the definition picks the branch in almost every method.
 */
public class Freifeld implements Serializable {
	/**
	 * Result of PojoHelper.createPojoClone on the passed definition; the constructor itself keeps
	 * reading the parameter, which shadows this field.
	 */
	private final FreifeldDef ffd;
	private final Integer rubrikPos;
	private final boolean isBewegung;
	/**
	 * Set only for Schalter, Schlüssel and Zahlen and null otherwise; it is one shared instance
	 * whose content each of getStringValue, isEqual, isEmpty, setWerte and setValue overwrites
	 * before reading it back.
	 */
	private final B2DataElementItem formatter;
	private Object value;
	private Object werte;
	
	public Freifeld(FreifeldDef ffd, Rubrik rubrik) {
		this.ffd = PojoHelper.createPojoClone(ffd);
		// Without a Rubrik the position is -1 and the field is never a Bewegung, so toXMLString
		// keeps it.
		this.rubrikPos = rubrik == null ? -1 : rubrik.getPos();
		this.isBewegung = rubrik == null ? false : rubrik.isBewegung();
		
		if("Schalter".equals(ffd.getDatatyp())) {
			formatter = new B2DataElementBooleanItem();
		} else if("Schlüssel".equals(ffd.getDatatyp())) {
			// Ausrichtung: 1 = rechts, 2 = links
			formatter = new B2DataElementKeyItem(ffd.getLen(), 
					"alle Zeichen".equalsIgnoreCase(ffd.getKeyformat()) ? 'X' : '9', 
					ffd.getFillchar() == null || ffd.getFillchar().length() == 0 ? ' ' : ffd.getFillchar().charAt(0), 
					"rechts".equals(ffd.getAlignment()) ? 1 : 2, 
					ffd.getBlankwhenzeroes(), 
					false);
		} else if("Zahlen".equals(ffd.getDatatyp())) {
			// Vorzeichen: 1 = mit, 0 = ohne
			formatter = new B2DataElementDecimalItem(
					ffd.getLen(), 
					ffd.getScale(), 
					ffd.getWithsign() ? 1 : 0, 
					ffd.getWiththousandseparator(), 
					ffd.getWithleadingzeroes(), 
					ffd.getBlankwhenzeroes());
		} else {
			formatter = null;
		}
		
		// Werte given in the definition are normalized through the formatter built just above, so
		// this step has to come after the formatter is chosen.
		if(ffd.getKategorie().equals("Werte")) {
			setWerte(ffd.getWerte());
		}
	}

	public String getMandant() {
		return ffd.getMandant();
	}

	public String getBuckr() {
		return ffd.getBuckr();
	}

	public String getHaupttyp() {
		return ffd.getHaupttyp();
	}

	public String getUntertyp() {
		return ffd.getUntertyp();
	}

	public String getName() {
		return ffd.getName();
	}

	public String getBezeichnung() {
		return ffd.getBezeichnung();
	}

	public String getRubrik() {
		return ffd.getRubrik();
	}
	
	public Integer getPos() {
		return ffd.getPos();
	}
	
	public Integer getRubrikpos() {
		return rubrikPos;
	}
	
	public Object getValue() {
		return value;
	}
	
	public Object getValueOrDefault() {
		// A missing value maps to a neutral value per type: BigDecimal.ZERO for Zahlen, FALSE for
		// Schalter and "" for all others.
		if(value == null) {
			if(ffd.getDatatyp().equals("Zahlen"))
				return BigDecimal.ZERO;
			if(ffd.getDatatyp().equals("Schalter"))
				return Boolean.FALSE;
			return "";
		} else {
			return value;
		}
	}
	
	public void setValue(Object value) {
		setValue(value, false);
	}

	/**
	 * Setzt den Wert aus seiner gespeicherten Textform.
	 */
	public void setStringValue(String value) {
		setValue(value);
	}
	
	/**
	 * Only Strings are parsed; objects of any other type are stored as they are. With
	 * isCompareValue true, the String is taken as produced by getCompareValue instead of as
	 * display text.
	 */
	public void setValue(Object value, boolean isCompareValue) {
		if(ffd.getDatatyp().equals("Zahlen")) {
			if(value instanceof String) {
				if(formatter != null) {
					try {
						if(isCompareValue) {
							formatter.fromCompareString(value.toString());
						} else {
							formatter.fromExternalString(value.toString());
						}
						// The cast holds because Zahlen always gets a B2DataElementDecimalItem in
						// the constructor.
						this.value = ((B2DataElementDecimalItem)formatter).getContent();
					} catch(Exception e) {
						// On a parse failure the old value is kept, and the error is logged only
						// when the protocol level is WARNING or finer.
						if(B2Protocol.getInstance().getLevel().intValue() <= Level.WARNING.intValue()) B2Protocol.getInstance().error(e);
					}
				} else if(value.toString().isBlank()) {
					this.value = BigDecimal.ZERO;
				} else {
					try {
						// German notation is turned into BigDecimal syntax, e.g. "1.234,5" becomes
						// "1234,5" and then "1234.5".
						this.value = new BigDecimal(value.toString().trim().replaceAll("\\.", "").replaceAll(",", "."));
					} catch(NumberFormatException nfe) {
						if(B2Protocol.getInstance().getLevel().intValue() <= Level.WARNING.intValue()) B2Protocol.getInstance().error(nfe);
					}
				}
			} else {
				this.value = value;
			}
		} else if(ffd.getDatatyp().equals("Text")) {
			if(value != null) {
				String v = value.toString().trim();
				// Only a value longer than len is trimmed and cut, e.g. len 3 and " abcd " gives
				// "abc"; shorter values are stored untrimmed.
				if(v.length() > ffd.getLen())
					value = v.substring(0,ffd.getLen());
			}
			this.value = value;
		} else if(ffd.getDatatyp().equals("Schalter")) {
			if(value instanceof String) {
				formatter.fromExternalString(value.toString().trim());
				// The Boolean is true exactly when the formatter renders the text as "X", case
				// ignored.
				value = "X".equalsIgnoreCase(formatter.toExternalString());
			}
			this.value = value;
		} else if(ffd.getDatatyp().equals("Datum")) {
			// Turns a yyyyMMdd compare string back into display form, e.g. "20041231" becomes
			// "31.12.2004" or "12.2004" or "2004", depending on the date format.
			if(isCompareValue && value instanceof String) {
				if(ffd.getDateformat().equals("31.12.2004"))
					value = ((String)value).substring(6,8) + "." + ((String)value).substring(4,6) + "." + ((String)value).substring(0,4);
				else if(ffd.getDateformat().equals("12.2004"))
					value = ((String)value).substring(4,6) + "." + ((String)value).substring(0,4);
				else if(ffd.getDateformat().equals("2004"))
					value = ((String)value).substring(0,4);
			}
			this.value = value;
		} else {
			this.value = value;
		}
	}
	
	public String getStringValue() {
		if(formatter != null) {
			try {
				// Typed values go straight into the formatter, and anything else is parsed from
				// its text, so the result comes out in the formatter's display form.
				if(value instanceof BigDecimal && formatter instanceof B2DataElementDecimalItem)
					((B2DataElementDecimalItem)formatter).setContent((BigDecimal)value);
				else if(value instanceof Boolean && formatter instanceof B2DataElementBooleanItem)
					((B2DataElementBooleanItem)formatter).setContent((Boolean)value);
				else formatter.fromExternalString(value == null ? "" : value.toString());
				return formatter.toExternalString().trim();
			} catch(Exception e) {
				if(B2Protocol.getInstance().getLevel().intValue() <= Level.WARNING.intValue()) B2Protocol.getInstance().error(e);
			}
		}
		// Reached when there is no formatter or when formatting failed; BigDecimal uses
		// toPlainString so no exponent form appears.
		if(value == null)
			return "";
		else if(value instanceof BigDecimal)
			return ((BigDecimal)value).toPlainString();
		else
			return value.toString().trim();
	}

	/**
	 * Builds a string that sorts like the value: fixed-width digits for Zahlen and yyyyMMdd for
	 * Datum, with the display string used for all other types.
	 */
	public String getCompareValue() throws FreifeldException {
		if(ffd.getDatatyp().equals("Zahlen")) {
			Object v = value;
			if(v instanceof String) {
				try {
					if(v.toString().isBlank())
						v = BigDecimal.ZERO;
					else
						v = new BigDecimal(v.toString().trim().replaceAll("\\.", "").replaceAll(",", "."));
				} catch(NumberFormatException nfe) {
					throw new FreifeldException(this, nfe);
				}
			} else if(v == null) {
				v = BigDecimal.ZERO;
			}
			if(v instanceof BigDecimal) {
				// Rounds to the defined scale and drops the decimal point, e.g. scale 2 and 12.345
				// give 12.35 and then 1235; without sign and len 6 this gives "001235".
				BigInteger bd = ((BigDecimal)v).setScale(ffd.getScale(), RoundingMode.HALF_UP).unscaledValue();
				if(ffd.getWithsign()) {
					// With a sign the result is 10^len plus the absolute unscaled value, e.g. len
					// 5 and 12.34 give 100000 + 1234 = "101234"; the sign itself is dropped.
					return "" + BigInteger.TEN.pow(ffd.getLen()).add(bd.abs());
				}
				else
					return B2Convert.fillLeft(bd.toString(), ffd.getLen(), '0');
			}
			// A Zahlen value that is neither null, String nor BigDecimal ends here.
			if(v != null)
				throw new RuntimeException("compareValue nicht kompatibel: "+value);
		} else if(ffd.getDatatyp().equals("Datum")) {
			String result = getStringValue();
			
			// Konvertiere in yyyyMMdd
			if(!result.isBlank()) {
				// Works on the display form, e.g. "31.12.2004" becomes "20041231", "12.2004"
				// becomes "20041201" and "2004" becomes "20040101"; strings of unexpected length
				// are returned unchanged.
				if(ffd.getDateformat().equals("31.12.2004")) {
					if(result.length()==10) {
						result = result.substring(6,10)+result.substring(3,5)+result.substring(0,2);
					}
				} else if(ffd.getDateformat().equals("12.2004")) {
					if(result.length()==7) {
						result = result.substring(3,7)+result.substring(0,2)+"01";
					}
				} else if(ffd.getDateformat().equals("2004")) {
					if(result.length()==4) {
						result = result+"0101";
					}
				}
			}
			
			return result;
		}
		
		return getStringValue();
	}

	public boolean isBewegung() {
		return isBewegung;
	}

	public boolean isEqual(Object o) {
		if(o==null && value ==null) return true;
		if(o==null || value==null) return false;
		// Values of the same class use equals, so BigDecimal 1.0 and 1.00 differ here; mixed
		// classes are compared through their display strings.
		if(o.getClass() == value.getClass())
			return value.equals(o);
		else {
			String s1 = getStringValue();
			
			if(o instanceof Freifeld) {
				return s1.equals(((Freifeld)o).getStringValue());
			} else {
				// The other object is run through this field's formatter so both sides use the
				// same format before the text comparison.
				if(formatter != null) {
					if(o instanceof BigDecimal && formatter instanceof B2DataElementDecimalItem)
						((B2DataElementDecimalItem)formatter).setContent((BigDecimal)o);
					else try {
						formatter.fromExternalString(o == null ? "" : o.toString());
					} catch(Exception e) {
						if(B2Protocol.getInstance().getLevel().intValue() <= Level.WARNING.intValue()) B2Protocol.getInstance().error(e);
					}
					return s1.equals(formatter.toExternalString().trim());
				} else {
					return s1.equals(o == null ? "" : o.toString().trim());
				}
			}
		}
	
	}

	public boolean isEmpty() {
		if(value==null) return true;
		// For a BigDecimal this only loads the formatter and then falls through to the signum
		// check; other values are judged by the formatter's isContentEmpty.
		if(formatter != null) {
			if(value instanceof BigDecimal && formatter instanceof B2DataElementDecimalItem)
				((B2DataElementDecimalItem)formatter).setContent((BigDecimal)value);
			else try {
				formatter.fromExternalString(value == null ? "" : value.toString());
				return formatter.isContentEmpty();
			} catch(Exception e) {
				if(B2Protocol.getInstance().getLevel().intValue() <= Level.WARNING.intValue()) B2Protocol.getInstance().error(e);
			}
		}
		if(value instanceof BigDecimal)
			return ((BigDecimal)value).signum() == 0;
		// Without a formatter, or after a formatter error, blank text counts as empty.
		return value.toString().isBlank();
	}

	public FreifeldDef getFreifeldDef() {
		return ffd;
	}

	public Object getWerte() {
		return werte;
	}

	public void setWerte(Object werte) {
		if(werte instanceof String) {
			if(formatter != null)
				this.werte = Stream.of(werte.toString().split(";", -1)).map(s->{
					formatter.fromExternalString(s);
					return formatter.toExternalString();
				}).toArray(String[]::new);
			else
				this.werte = werte.toString().split(";", -1);
		} else if(werte instanceof Map) {
			if(formatter != null) {
				// LinkedHashMap keeps the input order; keys that format to the same text collapse,
				// and the last value wins.
				Map<Object,Object> _werte = new LinkedHashMap<>();
				((Map<?,?>)werte).entrySet().forEach(e->{
					formatter.fromExternalString(e.getKey() == null ? "" : e.getKey().toString());
					_werte.put(formatter.toExternalString().trim(), e.getValue());
				});
				this.werte = _werte;
			} else {
				this.werte = werte;
			}
		} else {
			this.werte = werte;
		}
	}
	
	/**
	 * Returns the text between the first <ffName> and the first </ffName>, e.g. "5" from
	 * "<X>5</X>" for ffName X; it returns null when both tags are missing or the input is empty,
	 * and throws when only one tag is present.
	 */
	public static String extractDataFromXmlString(String ffName, String xmlString) {
		if(xmlString.length() > 0) {
			StringBuffer start = new StringBuffer(); 
			StringBuffer end = new StringBuffer();
			start.append("<").append(ffName).append(">");
			end.append("</").append(ffName).append(">");
			int startIdx = xmlString.indexOf(start.toString());
			int endIdx = xmlString.indexOf(end.toString());
			if(startIdx != -1 && endIdx != -1) {
				startIdx += start.length();
				return xmlString.substring(startIdx, endIdx);
			} else if(startIdx == -1 && endIdx == -1) {
				return null; // Freifeld ist unbekannt
			} else {
				throw new RuntimeException("extractDataFromXmlString: " + "XML-Daten fehlerhaft: "+ffName);
			}
		} else {
			return null;
		}
	}
	
	public static String toXMLString(Collection<Freifeld> freifeldList) {
		if(!freifeldList.isEmpty()) {
			// Daten
			StringBuffer xmlString = new StringBuffer();
			// Bewegung fields and empty fields are left out, so reading the result back with
			// extractDataFromXmlString gives null for them.
			freifeldList.stream()
					.filter(ff -> !ff.isBewegung())
					.filter(ff -> !ff.isEmpty())
					.forEach(ff -> {
				xmlString.append("<").append(ff.getName()).append(">");
				xmlString.append(ff.getStringValue());
				xmlString.append("</").append(ff.getName()).append(">");
			});
			
			return compress(xmlString.toString());
		} else {
			return "";
		}
	}
	
	public static String compress(String xmlString) {
		String result = B2Utils.compress(xmlString);
		// The limit applies to the compressed length, not to the raw XML.
		if(result.length() > 64000)
			throw new RuntimeException("Limit für Freifelddaten überschritten ("+result.length()+">64000).");
		
		return result;
	}
	
}
