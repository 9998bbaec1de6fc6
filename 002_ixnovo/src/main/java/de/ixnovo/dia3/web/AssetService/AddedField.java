package de.ixnovo.dia3.web.AssetService;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>Java-Klasse für AddedField complex type.
 * <p>
 * <p>Das folgende Schemafragment gibt den erwarteten Content an, der in dieser Klasse enthalten ist.
 * <p>
 * <pre>
 * &lt;complexType name="AddedField">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="Name" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="Type" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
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
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AddedField", propOrder = {
        "name",
        "type",
        "stringValue",
        "intValue",
        "decimalValue",
        "dateTimeValue",
        "text"
})
public class AddedField {

    // All elements may be absent in the XML, so every field can be null after reading.
    @XmlElement(name = "Name")
    protected String name;
    // The type is written as a plain XML string and read back into ValueType.
    @XmlElement(name = "Type")
    @XmlSchemaType(name = "string")
    protected ValueType type;
    // The value fields appear to be alternatives; the shown code does not check that only the one
    // matching type is set.
    @XmlElement(name = "StringValue")
    protected String stringValue;
    @XmlElement(name = "IntValue")
    protected Integer intValue;
    @XmlElement(name = "DecimalValue")
    protected BigDecimal decimalValue;
    // Kept as XMLGregorianCalendar so time zone and precision of the XML value are preserved.
    @XmlElement(name = "DateTimeValue")
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar dateTimeValue;
    @XmlElement(name = "Text")
    protected String text;

    /**
     * Ruft den Wert der name-Eigenschaft ab.
     *
     * @return possible object is
     * {@link String }
     */
    public String getName() {
        // Returns null if the element was absent.
        return name;
    }

    /**
     * Legt den Wert der name-Eigenschaft fest.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * Ruft den Wert der type-Eigenschaft ab.
     *
     * @return possible object is
     * {@link ValueType }
     */
    public ValueType getType() {
        return type;
    }

    /**
     * Legt den Wert der type-Eigenschaft fest.
     *
     * @param value allowed object is
     *              {@link ValueType }
     */
    public void setType(ValueType value) {
        this.type = value;
    }

    /**
     * Ruft den Wert der stringValue-Eigenschaft ab.
     *
     * @return possible object is
     * {@link String }
     */
    public String getStringValue() {
        return stringValue;
    }

    /**
     * Legt den Wert der stringValue-Eigenschaft fest.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setStringValue(String value) {
        this.stringValue = value;
    }

    /**
     * Ruft den Wert der intValue-Eigenschaft ab.
     *
     * @return possible object is
     * {@link Integer }
     */
    public Integer getIntValue() {
        return intValue;
    }

    /**
     * Legt den Wert der intValue-Eigenschaft fest.
     *
     * @param value allowed object is
     *              {@link Integer }
     */
    public void setIntValue(Integer value) {
        this.intValue = value;
    }

    /**
     * Ruft den Wert der decimalValue-Eigenschaft ab.
     *
     * @return possible object is
     * {@link BigDecimal }
     */
    public BigDecimal getDecimalValue() {
        return decimalValue;
    }

    /**
     * Legt den Wert der decimalValue-Eigenschaft fest.
     *
     * @param value allowed object is
     *              {@link BigDecimal }
     */
    public void setDecimalValue(BigDecimal value) {
        this.decimalValue = value;
    }

    /**
     * Ruft den Wert der dateTimeValue-Eigenschaft ab.
     *
     * @return possible object is
     * {@link XMLGregorianCalendar }
     */
    public XMLGregorianCalendar getDateTimeValue() {
        return dateTimeValue;
    }

    /**
     * Legt den Wert der dateTimeValue-Eigenschaft fest.
     *
     * @param value allowed object is
     *              {@link XMLGregorianCalendar }
     */
    public void setDateTimeValue(XMLGregorianCalendar value) {
        this.dateTimeValue = value;
    }

    /**
     * Ruft den Wert der text-Eigenschaft ab.
     *
     * @return possible object is
     * {@link String }
     */
    public String getText() {
        return text;
    }

    /**
     * Legt den Wert der text-Eigenschaft fest.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setText(String value) {
        this.text = value;
    }

}
