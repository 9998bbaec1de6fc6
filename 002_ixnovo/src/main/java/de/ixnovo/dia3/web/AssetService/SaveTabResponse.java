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
 *         &lt;element name="SaveTabResult" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         &lt;element name="keyTab" type="{http://diamant-software/webservices/}ArrayOfString" minOccurs="0"/>
 *         &lt;element name="messages" type="{http://diamant-software/webservices/}ArrayOfMessage" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "saveTabResult", "keyTab", "messages" })
@XmlRootElement(name = "SaveTabResponse")
public class SaveTabResponse {

	// The capitalised element name is mapped explicitly. Removing it would leave the boolean at
	// its default of false on every unmarshal.
	@XmlElement(name = "SaveTabResult")
	protected boolean saveTabResult;
	// Null when the element is absent. No count or order relation to the saved assets is enforced
	// here.
	protected ArrayOfString keyTab;
	protected ArrayOfMessage messages;

	/**
	 * Gets the value of the saveTabResult property.
	 * 
	 */
	public boolean isSaveTabResult() {
		// A missing element and an explicit false both read as false.
		return saveTabResult;
	}

	/**
	 * Sets the value of the saveTabResult property.
	 * 
	 */
	public void setSaveTabResult(boolean value) {
		this.saveTabResult = value;
	}

	/**
	 * Gets the value of the keyTab property.
	 * 
	 * @return possible object is {@link ArrayOfString }
	 * 
	 */
	public ArrayOfString getKeyTab() {
		return keyTab;
	}

	/**
	 * Sets the value of the keyTab property.
	 * 
	 * @param value
	 *            allowed object is {@link ArrayOfString }
	 * 
	 */
	public void setKeyTab(ArrayOfString value) {
		this.keyTab = value;
	}

	/**
	 * Gets the value of the messages property.
	 * 
	 * @return possible object is {@link ArrayOfMessage }
	 * 
	 */
	public ArrayOfMessage getMessages() {
		return messages;
	}

	/**
	 * Sets the value of the messages property.
	 * 
	 * @param value
	 *            allowed object is {@link ArrayOfMessage }
	 * 
	 */
	public void setMessages(ArrayOfMessage value) {
		this.messages = value;
	}

}
