/*
 * JAXB root element for the reply to CreateGuiSessionId, carrying a success flag, a key string and
 * a message list.
 */
package de.ixnovo.dia3.web.SessionService;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "createGuiSessionIdResult",
    "key",
    "messages"
})
@XmlRootElement(name = "CreateGuiSessionIdResponse")
public class CreateGuiSessionIdResponse {

    // Primitive boolean, so an absent element reads as false.
    @XmlElement(name = "CreateGuiSessionIdResult")
    protected boolean createGuiSessionIdResult;
    // Without @XmlElement, key and messages keep their lowercase field names as element names,
    // unlike the capitalised result element.
    protected String key;
    protected ArrayOfMessage messages;

    
    public boolean isCreateGuiSessionIdResult() {
        return createGuiSessionIdResult;
    }

    
    public void setCreateGuiSessionIdResult(boolean value) {
        this.createGuiSessionIdResult = value;
    }

    
    public String getKey() {
        return key;
    }

    
    public void setKey(String value) {
        this.key = value;
    }

    
    public ArrayOfMessage getMessages() {
        return messages;
    }

    
    public void setMessages(ArrayOfMessage value) {
        this.messages = value;
    }

}
