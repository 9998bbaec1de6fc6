package de.ixnovo.dia3.web.SessionService;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response wrapper holding the single string result of CloneSession.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "cloneSessionResult"
})
@XmlRootElement(name = "CloneSessionResponse")
public class CloneSessionResponse {

    // The element name differs from the field name, so the annotation is required.
    @XmlElement(name = "CloneSessionResult")
    protected String cloneSessionResult;

    /**
     * Gets the value of the cloneSessionResult property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCloneSessionResult() {
        return cloneSessionResult;
    }

    /**
     * Sets the value of the cloneSessionResult property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCloneSessionResult(String value) {
        this.cloneSessionResult = value;
    }

}
