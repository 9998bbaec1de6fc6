package de.ixnovo.dia3.web.SessionService;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Fields without XmlElement bind under their own names, aKey and aLoginBy.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "aKey",
    "aLoginBy"
})
@XmlRootElement(name = "CloneSession")
public class CloneSession {

    protected String aKey;
    // Primitive int, so an absent element reads as 0.
    protected int aLoginBy;

    /**
     * Gets the value of the aKey property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getAKey() {
        return aKey;
    }

    /**
     * Sets the value of the aKey property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setAKey(String value) {
        this.aKey = value;
    }

    /**
     * Gets the value of the aLoginBy property.
     * 
     */
    public int getALoginBy() {
        return aLoginBy;
    }

    /**
     * Sets the value of the aLoginBy property.
     * 
     */
    public void setALoginBy(int value) {
        this.aLoginBy = value;
    }

}
