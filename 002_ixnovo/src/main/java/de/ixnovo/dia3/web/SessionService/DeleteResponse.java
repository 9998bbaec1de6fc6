package de.ixnovo.dia3.web.SessionService;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The boolean result together with the messages the service returns.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "deleteResult",
    "messages"
})
@XmlRootElement(name = "DeleteResponse")
public class DeleteResponse {

    // Primitive, so false is the default when the element is missing.
    @XmlElement(name = "DeleteResult")
    protected boolean deleteResult;
    protected ArrayOfMessage messages;

    /**
     * Gets the value of the deleteResult property.
     * 
     */
    public boolean isDeleteResult() {
        return deleteResult;
    }

    /**
     * Sets the value of the deleteResult property.
     * 
     */
    public void setDeleteResult(boolean value) {
        this.deleteResult = value;
    }

    /**
     * Gets the value of the messages property.
     * 
     * @return
     *     possible object is
     *     {@link ArrayOfMessage }
     *     
     */
    public ArrayOfMessage getMessages() {
        return messages;
    }

    /**
     * Sets the value of the messages property.
     * 
     * @param value
     *     allowed object is
     *     {@link ArrayOfMessage }
     *     
     */
    public void setMessages(ArrayOfMessage value) {
        this.messages = value;
    }

}
