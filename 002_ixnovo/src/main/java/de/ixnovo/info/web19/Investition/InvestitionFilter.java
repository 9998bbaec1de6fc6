package de.ixnovo.info.web19.Investition;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java-Klasse für Investition_Filter complex type.
 * 
 * <p>
 * Das folgende Schemafragment gibt den erwarteten Content an, der in dieser
 * Klasse enthalten ist.
 * 
 * <pre>
 * &lt;complexType name="Investition_Filter">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="Field" type="{urn:microsoft-dynamics-schemas/page/investition}Investition_Fields"/>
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
@XmlType(name = "Investition_Filter", propOrder = { "field", "criteria" })
public class InvestitionFilter {

	// Both elements are required by the schema, so a filter sent with a null field or criteria
	// does not meet the schema.
	@XmlElement(name = "Field", required = true)
	@XmlSchemaType(name = "string")
	protected InvestitionFields field;
	// The criteria is passed as free text and is interpreted by the server, not checked here.
	@XmlElement(name = "Criteria", required = true)
	protected String criteria;

	/**
	 * Ruft den Wert der field-Eigenschaft ab.
	 * 
	 * @return possible object is {@link InvestitionFields }
	 * 
	 */
	public InvestitionFields getField() {
		return field;
	}

	/**
	 * Legt den Wert der field-Eigenschaft fest.
	 * 
	 * @param value allowed object is {@link InvestitionFields }
	 * 
	 */
	public void setField(InvestitionFields value) {
		this.field = value;
	}

	/**
	 * Ruft den Wert der criteria-Eigenschaft ab.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getCriteria() {
		return criteria;
	}

	/**
	 * Legt den Wert der criteria-Eigenschaft fest.
	 * 
	 * @param value allowed object is {@link String }
	 * 
	 */
	public void setCriteria(String value) {
		this.criteria = value;
	}

}
