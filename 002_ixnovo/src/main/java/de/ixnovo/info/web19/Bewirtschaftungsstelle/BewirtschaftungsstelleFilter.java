package de.ixnovo.info.web19.Bewirtschaftungsstelle;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * Field and Criteria are written in this order because propOrder fixes the element sequence the
 * service expects.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Bewirtschaftungsstelle_Filter", propOrder = {
    "field",
    "criteria"
})
public class BewirtschaftungsstelleFilter {

    // Required in the schema, but nothing here stops a null field from being sent.
    @XmlElement(name = "Field", required = true)
    @XmlSchemaType(name = "string")
    protected BewirtschaftungsstelleFields field;
    // Criteria is sent as plain text; its filter syntax is interpreted by the service, not by this
    // class.
    @XmlElement(name = "Criteria", required = true)
    protected String criteria;

    /**
     * Ruft den Wert der field-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link BewirtschaftungsstelleFields }
     *     
     */
    public BewirtschaftungsstelleFields getField() {
        return field;
    }

    /**
     * Legt den Wert der field-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link BewirtschaftungsstelleFields }
     *     
     */
    public void setField(BewirtschaftungsstelleFields value) {
        this.field = value;
    }

    /**
     * Ruft den Wert der criteria-Eigenschaft ab.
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
     * Legt den Wert der criteria-Eigenschaft fest.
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
