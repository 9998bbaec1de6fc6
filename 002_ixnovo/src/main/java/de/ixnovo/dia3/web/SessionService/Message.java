/*
 * JAXB type for one message record: text, title, optional object index and message number, an
 * error flag and a key string. Every field is a String or a boxed type, so each may be null and is
 * then omitted when marshalled.
 */
package de.ixnovo.dia3.web.SessionService;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Message", propOrder = {
    "text",
    "title",
    "objectIndex",
    "messageNumber",
    "isError",
    "keyString"
})
public class Message {

    @XmlElement(name = "Text")
    protected String text;
    @XmlElement(name = "Title")
    protected String title;
    @XmlElement(name = "ObjectIndex")
    protected Integer objectIndex;
    @XmlElement(name = "MessageNumber")
    protected Integer messageNumber;
    // Boxed Boolean allows three states: true, false and absent (null).
    @XmlElement(name = "IsError")
    protected Boolean isError;
    @XmlElement(name = "KeyString")
    protected String keyString;

    public String getText() {
        return text;
    }

    public void setText(String value) {
        this.text = value;
    }

    
    public String getTitle() {
        return title;
    }

    
    public void setTitle(String value) {
        this.title = value;
    }

    
    public Integer getObjectIndex() {
        return objectIndex;
    }

    
    public void setObjectIndex(Integer value) {
        this.objectIndex = value;
    }

    
    public Integer getMessageNumber() {
        return messageNumber;
    }

    
    public void setMessageNumber(Integer value) {
        this.messageNumber = value;
    }

    
    // Named isIsError because the JavaBeans is-prefix is added to a field already called isError;
    // it returns null, not false, when the flag was absent, so unboxing the result directly can
    // throw NullPointerException.
    public Boolean isIsError() {
        return isError;
    }

    
    public void setIsError(Boolean value) {
        this.isError = value;
    }

    
    public String getKeyString() {
        return keyString;
    }

    
    public void setKeyString(String value) {
        this.keyString = value;
    }

}
