package de.ixnovo.dia3.web.AssetService;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for anonymous complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="session" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="dataTab" type="{http://diamant-software/webservices/}ArrayOfAsset" minOccurs="0"/>
 *         &lt;element name="flags" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *         &lt;element name="fields_to_save" type="{http://diamant-software/webservices/}AssetUsedFields" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "session", "dataTab", "flags", "fieldsToSave" })
@XmlRootElement(name = "SaveTab")
public class SaveTab {

	// Field order on the wire follows propOrder, not declaration order. Reordering these fields
	// alone changes nothing, but editing propOrder changes the XML sequence the service expects.
	protected String session;
	protected ArrayOfAsset dataTab;
	// This is a required int in the schema, so it is always serialised, and an unset value goes
	// out as 0.
	protected int flags;
	// The XML name uses an underscore that the Java name drops. Without this annotation the
	// element would be written as "fieldsToSave" and the service would not see it.
	@XmlElement(name = "fields_to_save")
	protected AssetUsedFields fieldsToSave;

	/**
	 * Gets the value of the session property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getSession() {
		return session;
	}

	/**
	 * Sets the value of the session property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setSession(String value) {
		this.session = value;
	}

	/**
	 * Gets the value of the dataTab property.
	 * 
	 * @return possible object is {@link ArrayOfAsset }
	 * 
	 */
	public ArrayOfAsset getDataTab() {
		return dataTab;
	}

	/**
	 * Sets the value of the dataTab property.
	 * 
	 * @param value
	 *            allowed object is {@link ArrayOfAsset }
	 * 
	 */
	public void setDataTab(ArrayOfAsset value) {
		this.dataTab = value;
	}

	/**
	 * Gets the value of the flags property.
	 * 
	 */
	public int getFlags() {
		// Returns 0 when the flags were never set, because the primitive has no absent state.
		return flags;
	}

	/**
	 * Sets the value of the flags property.
	 * 
	 */
	public void setFlags(int value) {
		this.flags = value;
	}

	/**
	 * Gets the value of the fieldsToSave property.
	 * 
	 * @return possible object is {@link AssetUsedFields }
	 * 
	 */
	public AssetUsedFields getFieldsToSave() {
		return fieldsToSave;
	}

	/**
	 * Sets the value of the fieldsToSave property.
	 * 
	 * @param value
	 *            allowed object is {@link AssetUsedFields }
	 * 
	 */
	public void setFieldsToSave(AssetUsedFields value) {
		this.fieldsToSave = value;
	}

}
