/*
 * Pairs one field definition with a value and with two facts taken from a Rubrik, its position and
 * its isBewegung flag; most getters read through to the definition, and only value can change.
 * toXMLString writes a collection as <name>value</name> text and hands it to compress, which
 * enforces a size limit. extractDataFromXmlString reads one such element back out of a string.
 */
package de.ixnovo.Kai.pojo;

import de.ixnovo.Basics.B2Utils;
import de.ixnovo.spring.PojoHelper;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collection;

public class Freifeld implements Serializable {

	private final FreifeldDef	ffd;
	private final Integer		rubrikPos;
	private final boolean		isBewegung;
	private Object				value;

	/**
	 * A null rubrik gives rubrikPos -1 and isBewegung false; ffd holds whatever
	 * PojoHelper.createPojoClone returns for the given definition.
	 */
	public Freifeld(FreifeldDef ffd, Rubrik rubrik) {
		this.ffd = PojoHelper.createPojoClone(ffd);
		this.rubrikPos = (rubrik == null ? -1 : rubrik.getPos());
		this.isBewegung = (rubrik == null ? false : rubrik.isBewegung());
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

	public void setValue(Object value) {
		this.value = value;
	}

	public void setStringValue(String value) {
		this.value = value;
	}

	/**
	 * BigDecimal goes through toPlainString so no exponent appears: new BigDecimal("1E+3") yields
	 * "1000", not "1E+3".
	 */
	public String getStringValue() {
		if (value == null) {
			return null;
		} else {
			if (value instanceof BigDecimal) {
				return ((BigDecimal) value).toPlainString();
			} else {
				return value.toString();
			}
		}
	}

	public boolean isBewegung() {
		return isBewegung;
	}

	/**
	 * A BigDecimal zero yields "0" and is not empty; only null, or a value whose text is "",
	 * counts as empty.
	 */
	public boolean isEmpty() {
		return value == null || getStringValue().isEmpty();
	}

	public FreifeldDef getFreifeldDef() {
		return ffd;
	}

	/**
	 * xmlString must not be null, and only the first start tag and the first end tag are used.
	 * Example: name "a" in "<a>12</a>" gives startIdx 0+3=3 and endIdx 5, so the result is "12".
	 */
	public static String extractDataFromXmlString(String ffName, String xmlString) {
		if (xmlString.length() > 0) {
			StringBuffer start = new StringBuffer();
			StringBuffer end = new StringBuffer();
			start.append("<").append(ffName).append(">");
			end.append("</").append(ffName).append(">");
			int startIdx = xmlString.indexOf(start.toString());
			int endIdx = xmlString.indexOf(end.toString());
			// Both tags missing means the field is absent and yields "", but finding only one of
			// the two is treated as broken data.
			if (startIdx == -1 || endIdx == -1) {
				if (startIdx == -1 && endIdx == -1) {
					return "";
				} else {
					throw new RuntimeException("extractDataFromXmlString: XML-Daten fehlerhaft: " + ffName);
				}
			} else {
				startIdx = startIdx + start.length();
				return xmlString.substring(startIdx, endIdx);
			}
		} else {
			return "";
		}
	}

	public static String toXMLString(Collection<Freifeld> freifeldList) throws Exception {
		// A list whose entries are all filtered out still reaches compress, with an empty string.
		if (!freifeldList.isEmpty()) {
			StringBuffer xmlString = new StringBuffer();
			freifeldList.stream().filter(ff -> !(ff.isBewegung() || ff.isEmpty())).forEach(ff -> {
				xmlString.append("<").append(ff.getName()).append(">");
				xmlString.append(ff.getStringValue());
				xmlString.append("</").append(ff.getName()).append(">");
			});
			return compress(xmlString.toString());
		} else {
			return "";
		}
	}

	public static String compress(String xmlString) throws IOException {
		String result = B2Utils.compress(xmlString);
		// The limit applies to the string returned by B2Utils.compress, not to the input; exactly
		// 64000 characters still passes.
		if (result.length() > 64000) {
			throw new RuntimeException("Limit für Freifelddaten überschritten (" + result.length() + ">64000).");
		} else {
			return result;
		}
	}

}
