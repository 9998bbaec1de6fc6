package de.ixnovo.info.web19.Investition;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java-Klasse für Investitionsart.
 * 
 * <p>
 * Das folgende Schemafragment gibt den erwarteten Content an, der in dieser
 * Klasse enthalten ist.
 * <p>
 * 
 * <pre>
 * &lt;simpleType name="Investitionsart">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="Investition"/>
 *     &lt;enumeration value="Überschrift"/>
 *     &lt;enumeration value="Summe"/>
 *     &lt;enumeration value="Von_Summe"/>
 *     &lt;enumeration value="Bis_Summe"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "Investitionsart")
@XmlEnum
public enum Investitionsart {

	/**
	 * The schema strings contain an umlaut and underscores, for example VON_SUMME maps to
	 * "Von_Summe"; use value() on the wire.
	 */
	@XmlEnumValue("Investition")
	INVESTITION("Investition"), @XmlEnumValue("Überschrift")
	ÜBERSCHRIFT("Überschrift"), @XmlEnumValue("Summe")
	SUMME("Summe"), @XmlEnumValue("Von_Summe")
	VON_SUMME("Von_Summe"), @XmlEnumValue("Bis_Summe")
	BIS_SUMME("Bis_Summe");
	private final String value;

	Investitionsart(String v) {
		value = v;
	}

	public String value() {
		return value;
	}

	/**
	 * Exact, case-sensitive match; any unlisted string or null throws IllegalArgumentException.
	 */
	public static Investitionsart fromValue(String v) {
		for (Investitionsart c : Investitionsart.values()) {
			if (c.value.equals(v)) {
				return c;
			}
		}
		throw new IllegalArgumentException(v);
	}

}
