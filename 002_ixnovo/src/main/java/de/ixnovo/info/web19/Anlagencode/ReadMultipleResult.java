package de.ixnovo.info.web19.Anlagencode;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Wrapper for the ReadMultiple reply. The root and its child element are both named
 * ReadMultiple_Result, and the child holds the list type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "readMultipleResult"
})
@XmlRootElement(name = "ReadMultiple_Result")
public class ReadMultipleResult {

    // This field is null when the reply carries no child element. It is not an empty list, so
    // callers need a null check.
    @XmlElement(name = "ReadMultiple_Result")
    protected AnlagencodeList readMultipleResult;

    /**
     * Gets the value of the readMultipleResult property.
     * 
     * @return
     *     possible object is
     *     {@link AnlagencodeList }
     *     
     */
    public AnlagencodeList getReadMultipleResult() {
        return readMultipleResult;
    }

    /**
     * Sets the value of the readMultipleResult property.
     * 
     * @param value
     *     allowed object is
     *     {@link AnlagencodeList }
     *     
     */
    public void setReadMultipleResult(AnlagencodeList value) {
        this.readMultipleResult = value;
    }

}
