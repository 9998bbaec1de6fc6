package de.ixnovo.info.web19.Bewirtschaftungsstelle;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response wrapper for ReadMultiple; the list sits inside an element of the same name as the root.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "readMultipleResult"
})
@XmlRootElement(name = "ReadMultiple_Result")
public class ReadMultipleResult {

    // Can be null when the element is absent, whereas an empty list read through
    // getBewirtschaftungsstelle is never null.
    @XmlElement(name = "ReadMultiple_Result")
    protected BewirtschaftungsstelleList readMultipleResult;

    /**
     * Ruft den Wert der readMultipleResult-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link BewirtschaftungsstelleList }
     *     
     */
    public BewirtschaftungsstelleList getReadMultipleResult() {
        return readMultipleResult;
    }

    /**
     * Legt den Wert der readMultipleResult-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link BewirtschaftungsstelleList }
     *     
     */
    public void setReadMultipleResult(BewirtschaftungsstelleList value) {
        this.readMultipleResult = value;
    }

}
