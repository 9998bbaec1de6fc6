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
 *         &lt;element name="SaveResult" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         &lt;element name="key" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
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
@XmlType(name = "", propOrder = { "saveResult", "key", "messages" })
@XmlRootElement(name = "SaveResponse")
public class SaveResponse {

	// The element name is capitalised on the wire while the field is lower case, so this
	// annotation is what maps the two. Without it JAXB would look for "saveResult" and the flag
	// would stay false.
	@XmlElement(name = "SaveResult")
	protected boolean saveResult;
	// Optional in the schema, so this is null when the element is absent. Callers should not rely
	// on it being set when saveResult is false.
	protected String key;
	// Null when the response carries no messages element at all, which differs from an empty
	// message list.
	protected ArrayOfMessage messages;

	/**
	 * Gets the value of the saveResult property.
	 * 
	 */
	public boolean isSaveResult() {
		// A primitive cannot tell a missing element from an explicit false; both read as false
		// here.
		return saveResult;
	}

	/**
	 * Sets the value of the saveResult property.
	 * 
	 */
	public void setSaveResult(boolean value) {
		this.saveResult = value;
	}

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
