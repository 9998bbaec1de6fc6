package de.ixnovo.dia3.web.SessionService;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Wraps the single string result of GetTransferPath.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "getTransferPathResult"
})
@XmlRootElement(name = "GetTransferPathResponse")
public class GetTransferPathResponse {

    // The field keeps the element name, which gives the doubled accessor name
    // getGetTransferPathResult.
    @XmlElement(name = "GetTransferPathResult")
    protected String getTransferPathResult;

    /**
     * Gets the value of the getTransferPathResult property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getGetTransferPathResult() {
        return getTransferPathResult;
    }

    /**
     * Sets the value of the getTransferPathResult property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setGetTransferPathResult(String value) {
        this.getTransferPathResult = value;
    }

}
