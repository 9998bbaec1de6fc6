package de.ixnovo.info.web19.Investition;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java-Klasse für Investition_Fields.
 * 
 * <p>
 * Das folgende Schemafragment gibt den erwarteten Content an, der in dieser
 * Klasse enthalten ist.
 * <p>
 * 
 * <pre>
 * &lt;simpleType name="Investition_Fields">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="Nr"/>
 *     &lt;enumeration value="Name"/>
 *     &lt;enumeration value="Investitionsart"/>
 *     &lt;enumeration value="Investionsgruppe"/>
 *     &lt;enumeration value="Gemeindenr"/>
 *     &lt;enumeration value="Kostenstelle"/>
 *     &lt;enumeration value="Kostenträger"/>
 *     &lt;enumeration value="Gültig_ab"/>
 *     &lt;enumeration value="Gültig_Bis"/>
 *     &lt;enumeration value="Inaktiv"/>
 *     &lt;enumeration value="Bauleistung"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "Investition_Fields")
@XmlEnum
public enum InvestitionFields {

	/**
	 * Each constant carries the exact schema string, which differs from the constant name, for
	 * example GÜLTIG_AB maps to "Gültig_ab"; filters send this string, not name().
	 */
	@XmlEnumValue("Nr")
	NR("Nr"), @XmlEnumValue("Name")
	NAME("Name"), @XmlEnumValue("Investitionsart")
	INVESTITIONSART(
			"Investitionsart"), @XmlEnumValue("Investionsgruppe")
			INVESTIONSGRUPPE(
					"Investionsgruppe"), @XmlEnumValue("Gemeindenr")
					GEMEINDENR("Gemeindenr"), @XmlEnumValue("Kostenstelle")
					KOSTENSTELLE(
							"Kostenstelle"), @XmlEnumValue("Kostenträger")
							KOSTENTRÄGER(
									"Kostenträger"), @XmlEnumValue("Gültig_ab")
									GÜLTIG_AB(
											"Gültig_ab"), @XmlEnumValue("Gültig_Bis")
											GÜLTIG_BIS("Gültig_Bis"), @XmlEnumValue("Inaktiv")
											INAKTIV("Inaktiv"), @XmlEnumValue("Bauleistung")
											BAULEISTUNG("Bauleistung");
	private final String value;

	InvestitionFields(String v) {
		value = v;
	}

	public String value() {
		return value;
	}

	/**
	 * Matches the schema string exactly and case-sensitively; an unknown string or null throws
	 * IllegalArgumentException rather than returning null.
	 */
	public static InvestitionFields fromValue(String v) {
		for (InvestitionFields c : InvestitionFields.values()) {
			if (c.value.equals(v)) {
				return c;
			}
		}
		throw new IllegalArgumentException(v);
	}

}
