package de.ixnovo.dia3.web.CostCenterService;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for CCeCObAssociatedSBU complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="CCeCObAssociatedSBU">
 *   &lt;complexContent>
 *     &lt;extension base="{http://diamant-software/webservices/}ServiceData">
 *       &lt;sequence>
 *         &lt;element name="CCeCOb" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="FromPeriod" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="AssociatedSBU1" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="AssociatedSBU2" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CCeCObAssociatedSBU", propOrder = { "cCeCOb", "fromPeriod", "associatedSBU1", "associatedSBU2" })
public class CCeCObAssociatedSBU extends ServiceData {

	// The field name begins with a lower-case "c" and then upper case. The explicit element name,
	// together with the matching propOrder entry, is what keeps the mapping correct.
	@XmlElement(name = "CCeCOb")
	protected String cCeCOb;
	// Kept as a free string. No period format is checked in this class.
	@XmlElement(name = "FromPeriod")
	protected String fromPeriod;
	// These elements follow the inherited ServiceData elements in the output, in the order given
	// by propOrder.
	@XmlElement(name = "AssociatedSBU1")
	protected String associatedSBU1;
	@XmlElement(name = "AssociatedSBU2")
	protected String associatedSBU2;

	/**
	 * Gets the value of the cCeCOb property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getCCeCOb() {
		// Null when the CCeCOb element is absent.
		return cCeCOb;
	}

	/**
	 * Sets the value of the cCeCOb property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setCCeCOb(String value) {
		this.cCeCOb = value;
	}

	/**
	 * Gets the value of the fromPeriod property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getFromPeriod() {
		return fromPeriod;
	}

	/**
	 * Sets the value of the fromPeriod property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setFromPeriod(String value) {
		this.fromPeriod = value;
	}

	/**
	 * Gets the value of the associatedSBU1 property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getAssociatedSBU1() {
		return associatedSBU1;
	}

	/**
	 * Sets the value of the associatedSBU1 property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setAssociatedSBU1(String value) {
		this.associatedSBU1 = value;
	}

	/**
	 * Gets the value of the associatedSBU2 property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getAssociatedSBU2() {
		return associatedSBU2;
	}

	/**
	 * Sets the value of the associatedSBU2 property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setAssociatedSBU2(String value) {
		this.associatedSBU2 = value;
	}

}
