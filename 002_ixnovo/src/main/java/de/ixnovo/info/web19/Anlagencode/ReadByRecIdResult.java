package de.ixnovo.info.web19.Anlagencode;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Wrapper for the ReadByRecId reply. If the reply holds no Anlagencode element, the field stays
 * null, so callers must check before using it.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "anlagencode"
})
@XmlRootElement(name = "ReadByRecId_Result")
public class ReadByRecIdResult {

    // The element name must match the reply exactly, or the value is silently left null.
    @XmlElement(name = "Anlagencode")
    protected Anlagencode anlagencode;

    /**
     * Gets the value of the anlagencode property.
     * 
     * @return
     *     possible object is
     *     {@link Anlagencode }
     *     
     */
    public Anlagencode getAnlagencode() {
        return anlagencode;
    }

    /**
     * Sets the value of the anlagencode property.
     * 
     * @param value
     *     allowed object is
     *     {@link Anlagencode }
     *     
     */
    public void setAnlagencode(Anlagencode value) {
        this.anlagencode = value;
    }

}
