package de.ixnovo.dia3.web.AssetService;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for ServiceDataUsedFields complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="ServiceDataUsedFields">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="Key" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="AddedFieldTab" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ServiceDataUsedFields", propOrder = { "key", "addedFieldTab" })
@XmlSeeAlso({ AssetUsedFields.class })
public class ServiceDataUsedFields {

	// Unlike ServiceData, AddedFieldTab here is a plain string, not a list, although the element
	// names match.
	@XmlElement(name = "Key")
	protected String key;
	// Only AssetUsedFields is registered as a subclass in XmlSeeAlso, so other subclasses would
	// not be resolved on unmarshal.
	@XmlElement(name = "AddedFieldTab")
	protected String addedFieldTab;

	/**
	 * Gets the value of the key property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getKey() {
		return key;
	}

	/**
	 * Sets the value of the key property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setKey(String value) {
		this.key = value;
	}

	/**
	 * Gets the value of the addedFieldTab property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getAddedFieldTab() {
		// A single string, null when the element is absent.
		return addedFieldTab;
	}

	/**
	 * Sets the value of the addedFieldTab property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setAddedFieldTab(String value) {
		this.addedFieldTab = value;
	}

}
