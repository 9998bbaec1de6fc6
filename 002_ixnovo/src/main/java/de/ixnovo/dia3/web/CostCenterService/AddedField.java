package de.ixnovo.dia3.web.CostCenterService;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>
 * Java class for AddedField complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="AddedField">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="Name" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="Type" type="{http://diamant-software/webservices/}ValueType" minOccurs="0"/>
 *         &lt;element name="StringValue" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="IntValue" type="{http://www.w3.org/2001/XMLSchema}int" minOccurs="0"/>
 *         &lt;element name="DecimalValue" type="{http://www.w3.org/2001/XMLSchema}decimal" minOccurs="0"/>
 *         &lt;element name="DateTimeValue" type="{http://www.w3.org/2001/XMLSchema}dateTime" minOccurs="0"/>
 *         &lt;element name="Text" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AddedField", propOrder = { "name", "type", "stringValue", "intValue", "decimalValue", "dateTimeValue",
		"text" })
public class AddedField {

	// Each property is optional, so any of them may be null after unmarshalling. Which value field
	// is filled is not checked against Type here.
	@XmlElement(name = "Name")
	protected String name;
	// The enum is written as a schema string. An unknown string in incoming XML does not map to
	// any ValueType constant.
	@XmlElement(name = "Type")
	@XmlSchemaType(name = "string")
	protected ValueType type;
	@XmlElement(name = "StringValue")
	protected String stringValue;
	// Boxed so that an absent IntValue stays null instead of reading as 0.
	@XmlElement(name = "IntValue")
	protected Integer intValue;
	// BigDecimal keeps the exact decimal digits of xs:decimal, with no rounding through floating
	// point.
	@XmlElement(name = "DecimalValue")
	protected BigDecimal decimalValue;
	// Maps to xs:dateTime. A timezone is kept only if the calendar carries one, and an undefined
	// timezone is written without an offset.
	@XmlElement(name = "DateTimeValue")
	@XmlSchemaType(name = "dateTime")
	protected XMLGregorianCalendar dateTimeValue;
	@XmlElement(name = "Text")
	protected String text;

	/**
	 * Gets the value of the name property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the value of the name property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setName(String value) {
		this.name = value;
	}

	/**
	 * Gets the value of the type property.
	 * 
	 * @return possible object is {@link ValueType }
	 * 
	 */
	public ValueType getType() {
		// Null when no Type element was sent.
		return type;
	}

	/**
	 * Sets the value of the type property.
	 * 
	 * @param value
	 *            allowed object is {@link ValueType }
	 * 
	 */
	public void setType(ValueType value) {
		this.type = value;
	}

	/**
	 * Gets the value of the stringValue property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getStringValue() {
		return stringValue;
	}

	/**
	 * Sets the value of the stringValue property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setStringValue(String value) {
		this.stringValue = value;
	}

	/**
	 * Gets the value of the intValue property.
	 * 
	 * @return possible object is {@link Integer }
	 * 
	 */
	public Integer getIntValue() {
		return intValue;
	}

	/**
	 * Sets the value of the intValue property.
	 * 
	 * @param value
	 *            allowed object is {@link Integer }
	 * 
	 */
	public void setIntValue(Integer value) {
		this.intValue = value;
	}

	/**
	 * Gets the value of the decimalValue property.
	 * 
	 * @return possible object is {@link BigDecimal }
	 * 
	 */
	public BigDecimal getDecimalValue() {
		return decimalValue;
	}

	/**
	 * Sets the value of the decimalValue property.
	 * 
	 * @param value
	 *            allowed object is {@link BigDecimal }
	 * 
	 */
	public void setDecimalValue(BigDecimal value) {
		this.decimalValue = value;
	}

	/**
	 * Gets the value of the dateTimeValue property.
	 * 
	 * @return possible object is {@link XMLGregorianCalendar }
	 * 
	 */
	public XMLGregorianCalendar getDateTimeValue() {
		// Returns the stored calendar object itself, so changes to it alter this field.
		return dateTimeValue;
	}

	/**
	 * Sets the value of the dateTimeValue property.
	 * 
	 * @param value
	 *            allowed object is {@link XMLGregorianCalendar }
	 * 
	 */
	public void setDateTimeValue(XMLGregorianCalendar value) {
		this.dateTimeValue = value;
	}

	/**
	 * Gets the value of the text property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getText() {
		return text;
	}

	/**
	 * Sets the value of the text property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setText(String value) {
		this.text = value;
	}

}
