/*
 * JAXB type for one named extra field of a record. Type, bound as the string form of the ValueType
 * enum, tells what kind of value it holds, while separate typed slots (string, integer, decimal,
 * date-time) and a free Text element can carry the data. Every slot is a nullable object, so an
 * unset one is simply omitted when marshalled.
 */
package de.ixnovo.dia3.web.SessionService;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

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

    @XmlElement(name = "Name")
    protected String name;
    @XmlElement(name = "Type")
    @XmlSchemaType(name = "string")
    protected ValueType type;
    @XmlElement(name = "StringValue")
    protected String stringValue;
    @XmlElement(name = "IntValue")
    protected Integer intValue;
    @XmlElement(name = "DecimalValue")
    protected BigDecimal decimalValue;
    @XmlElement(name = "DateTimeValue")
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar dateTimeValue;
    @XmlElement(name = "Text")
    protected String text;

    
    public String getName() {
        return name;
    }

    
    public void setName(String value) {
        this.name = value;
    }

    
    public ValueType getType() {
        return type;
    }

    
    // No setter checks Type against which value slot is filled, so keeping the two consistent is
    // left to the caller.
    public void setType(ValueType value) {
        this.type = value;
    }

    
    public String getStringValue() {
        return stringValue;
    }

    
    public void setStringValue(String value) {
        this.stringValue = value;
    }

    
    public Integer getIntValue() {
        return intValue;
    }

    
    public void setIntValue(Integer value) {
        this.intValue = value;
    }

    
    public BigDecimal getDecimalValue() {
        return decimalValue;
    }

    
    public void setDecimalValue(BigDecimal value) {
        this.decimalValue = value;
    }

    
    public XMLGregorianCalendar getDateTimeValue() {
        return dateTimeValue;
    }

    
    public void setDateTimeValue(XMLGregorianCalendar value) {
        this.dateTimeValue = value;
    }

    
    public String getText() {
        return text;
    }

    
    public void setText(String value) {
        this.text = value;
    }

}
