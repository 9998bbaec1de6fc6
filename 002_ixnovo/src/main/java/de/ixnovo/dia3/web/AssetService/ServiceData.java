package de.ixnovo.dia3.web.AssetService;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for ServiceData complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="ServiceData">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="Key" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="AddedFieldTab" type="{http://diamant-software/webservices/}ArrayOfAddedField" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ServiceData", propOrder = { "key", "addedFieldTab" })
@XmlSeeAlso({ Asset.class, Movement.class, AssetPreview.class, AssetCCe.class, AssetDeprType.class,
		InvestTaxCredit.class, MovementDeprType.class })
public abstract class ServiceData {

	// Abstract base for the types listed in XmlSeeAlso. JAXB needs that list to resolve subclasses
	// when unmarshalling, so a new subclass must be added there.
	@XmlElement(name = "Key")
	protected String key;
	// The added-field list is wrapped in its own element. Null means the wrapper element was
	// absent.
	@XmlElement(name = "AddedFieldTab")
	protected ArrayOfAddedField addedFieldTab;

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
	 * @return possible object is {@link ArrayOfAddedField }
	 * 
	 */
	public ArrayOfAddedField getAddedFieldTab() {
		// Returns the wrapper object itself, or null. It never creates an empty wrapper.
		return addedFieldTab;
	}

	/**
	 * Sets the value of the addedFieldTab property.
	 * 
	 * @param value
	 *            allowed object is {@link ArrayOfAddedField }
	 * 
	 */
	public void setAddedFieldTab(ArrayOfAddedField value) {
		this.addedFieldTab = value;
	}

}
