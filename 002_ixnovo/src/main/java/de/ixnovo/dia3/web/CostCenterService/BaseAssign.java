package de.ixnovo.dia3.web.CostCenterService;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for BaseAssign complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="BaseAssign">
 *   &lt;complexContent>
 *     &lt;extension base="{http://diamant-software/webservices/}ServiceData">
 *       &lt;sequence>
 *         &lt;element name="ObjectType" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="ObjectKey" type="{http://www.w3.org/2001/XMLSchema}int" minOccurs="0"/>
 *         &lt;element name="BaseType" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="BaseFactor" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BaseAssign", propOrder = { "objectType", "objectKey", "baseType", "baseFactor" })
public class BaseAssign extends ServiceData {

	// The inherited Key and AddedFieldTab are written first, then these four in propOrder
	// sequence, as the schema extension requires.
	@XmlElement(name = "ObjectType")
	protected String objectType;
	// Boxed so that an absent ObjectKey stays null, not 0.
	@XmlElement(name = "ObjectKey")
	protected Integer objectKey;
	@XmlElement(name = "BaseType")
	protected String baseType;
	// Held as a string on the wire. Any numeric meaning is not parsed or checked here.
	@XmlElement(name = "BaseFactor")
	protected String baseFactor;

	/**
	 * Gets the value of the objectType property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getObjectType() {
		return objectType;
	}

	/**
	 * Sets the value of the objectType property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setObjectType(String value) {
		this.objectType = value;
	}

	/**
	 * Gets the value of the objectKey property.
	 * 
	 * @return possible object is {@link Integer }
	 * 
	 */
	public Integer getObjectKey() {
		// May return null. Auto-unboxing it throws a NullPointerException.
		return objectKey;
	}

	/**
	 * Sets the value of the objectKey property.
	 * 
	 * @param value
	 *            allowed object is {@link Integer }
	 * 
	 */
	public void setObjectKey(Integer value) {
		this.objectKey = value;
	}

	/**
	 * Gets the value of the baseType property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getBaseType() {
		return baseType;
	}

	/**
	 * Sets the value of the baseType property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setBaseType(String value) {
		this.baseType = value;
	}

	/**
	 * Gets the value of the baseFactor property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getBaseFactor() {
		return baseFactor;
	}

	/**
	 * Sets the value of the baseFactor property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setBaseFactor(String value) {
		this.baseFactor = value;
	}

}
