package de.ixnovo.dia3.web.SessionService;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Returns the loaded Session together with the messages.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "loadResult",
    "messages"
})
@XmlRootElement(name = "LoadResponse")
public class LoadResponse {

    // Null when the response carries no LoadResult element.
    @XmlElement(name = "LoadResult")
    protected Session loadResult;
    protected ArrayOfMessage messages;

    /**
     * Gets the value of the loadResult property.
     * 
     * @return
     *     possible object is
     *     {@link Session }
     *     
     */
    public Session getLoadResult() {
        return loadResult;
    }

    /**
     * Sets the value of the loadResult property.
     * 
     * @param value
     *     allowed object is
     *     {@link Session }
     *     
     */
    public void setLoadResult(Session value) {
        this.loadResult = value;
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
