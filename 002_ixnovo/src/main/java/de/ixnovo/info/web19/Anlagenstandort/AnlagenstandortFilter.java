package de.ixnovo.info.web19.Anlagenstandort;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java-Klasse für Anlagenstandort_Filter complex type.
 * 
 * <p>Das folgende Schemafragment gibt den erwarteten Content an, der in dieser Klasse enthalten ist.
 * 
 * <pre>
 * &lt;complexType name="Anlagenstandort_Filter">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="Field" type="{urn:microsoft-dynamics-schemas/page/anlagenstandort}Anlagenstandort_Fields"/>
 *         &lt;element name="Criteria" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Anlagenstandort_Filter", propOrder = {
    "field",
    "criteria"
})
public class AnlagenstandortFilter {

    // Both elements are required and are written in propOrder sequence, Field before Criteria.
    // Reordering propOrder changes the element order in the request.
    @XmlElement(name = "Field", required = true)
    @XmlSchemaType(name = "string")
    protected AnlagenstandortFields field;
    // Criteria is sent as plain text. This class checks no syntax, so the receiving service
    // decides how the value is read.
    @XmlElement(name = "Criteria", required = true)
    protected String criteria;

    /**
     * Ruft den Wert der field-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link AnlagenstandortFields }
     *     
     */
    public AnlagenstandortFields getField() {
        return field;
    }

    /**
     * Legt den Wert der field-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link AnlagenstandortFields }
     *     
     */
    public void setField(AnlagenstandortFields value) {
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
