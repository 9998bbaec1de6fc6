package de.ixnovo.info.web19.Anlagenklasse;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * One filter condition: a field to test and the criteria text for it. The propOrder sends Field
 * before Criteria.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Anlagenklasse_Filter", propOrder = {
    "field",
    "criteria"
})
public class AnlagenklasseFilter {

    // Marshalled as its XmlEnumValue string, so only the values in AnlagenklasseFields can be
    // sent. A null is left out despite the required flag.
    @XmlElement(name = "Field", required = true)
    @XmlSchemaType(name = "string")
    protected AnlagenklasseFields field;
    // The criteria text is passed to the service unchanged; nothing here parses or checks it.
    @XmlElement(name = "Criteria", required = true)
    protected String criteria;

    /**
     * Gets the value of the field property.
     * 
     * @return
     *     possible object is
     *     {@link AnlagenklasseFields }
     *     
     */
    public AnlagenklasseFields getField() {
        return field;
    }

    /**
     * Sets the value of the field property.
     * 
     * @param value
     *     allowed object is
     *     {@link AnlagenklasseFields }
     *     
     */
    public void setField(AnlagenklasseFields value) {
        this.field = value;
    }

    /**
     * Gets the value of the criteria property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCriteria() {
        return criteria;
    }

    /**
     * Sets the value of the criteria property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCriteria(String value) {
        this.criteria = value;
    }

}
