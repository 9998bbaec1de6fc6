/*
 * Maps the two field names a filter can target to the exact strings used in XML, so filters
 * marshal as "Code" or "Beschreibung".
 */
package de.ixnovo.info.web19.Bewirtschaftungsstelle;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "Bewirtschaftungsstelle_Fields")
@XmlEnum
public enum BewirtschaftungsstelleFields {

    @XmlEnumValue("Code")
    CODE("Code"),
    @XmlEnumValue("Beschreibung")
    BESCHREIBUNG("Beschreibung");
    private final String value;

    BewirtschaftungsstelleFields(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Matches case-sensitively on the XML string; an unknown or null value falls through and
     * throws IllegalArgumentException.
     */
    public static BewirtschaftungsstelleFields fromValue(String v) {
        for (BewirtschaftungsstelleFields c: BewirtschaftungsstelleFields.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
