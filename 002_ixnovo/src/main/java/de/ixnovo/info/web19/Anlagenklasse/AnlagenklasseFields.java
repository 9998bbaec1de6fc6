/*
 * Lists the record fields an Anlagenklasse filter can target and maps each constant to the exact
 * string used in the XML.
 */
package de.ixnovo.info.web19.Anlagenklasse;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "Anlagenklasse_Fields")
@XmlEnum
public enum AnlagenklasseFields {

    @XmlEnumValue("Code")
    CODE("Code"),
    @XmlEnumValue("Name")
    NAME("Name");
    /**
     * This is the XML spelling of the constant, compared case-sensitively in fromValue.
     */
    private final String value;

    AnlagenklasseFields(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Does a linear search over the constants, so "Code" gives CODE, while "code", unknown text or
     * null throws IllegalArgumentException.
     */
    public static AnlagenklasseFields fromValue(String v) {
        for (AnlagenklasseFields c: AnlagenklasseFields.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
