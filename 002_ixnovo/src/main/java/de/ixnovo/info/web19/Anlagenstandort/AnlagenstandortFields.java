package de.ixnovo.info.web19.Anlagenstandort;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java-Klasse für Anlagenstandort_Fields.
 * 
 * <p>Das folgende Schemafragment gibt den erwarteten Content an, der in dieser Klasse enthalten ist.
 * <pre>
 * &lt;simpleType name="Anlagenstandort_Fields">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="Code"/>
 *     &lt;enumeration value="Name"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "Anlagenstandort_Fields")
@XmlEnum
public enum AnlagenstandortFields {


    /**
     * Anlagenstandort Code
     * 
     */
    @XmlEnumValue("Code")
    CODE("Code"),

    /**
     * Anlagenstandort Bezeichnung
     * 
     */
    @XmlEnumValue("Name")
    NAME("Name");
    private final String value;

    AnlagenstandortFields(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * The match is exact and case-sensitive. "code" or null matches nothing and throws
     * IllegalArgumentException, with the given text (or null) as the message.
     */
    public static AnlagenstandortFields fromValue(String v) {
        for (AnlagenstandortFields c: AnlagenstandortFields.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
