package de.ixnovo.info.web19.Bewirtschaftungsstelle;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response wrapper for ReadByRecId; the single record is carried in the Bewirtschaftungsstelle
 * element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "bewirtschaftungsstelle"
})
@XmlRootElement(name = "ReadByRecId_Result")
public class ReadByRecIdResult {

    // Not required, so a response without the element leaves this null; callers should check.
    @XmlElement(name = "Bewirtschaftungsstelle")
    protected Bewirtschaftungsstelle bewirtschaftungsstelle;

    /**
     * Ruft den Wert der bewirtschaftungsstelle-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link Bewirtschaftungsstelle }
     *     
     */
    public Bewirtschaftungsstelle getBewirtschaftungsstelle() {
        return bewirtschaftungsstelle;
    }

    /**
     * Legt den Wert der bewirtschaftungsstelle-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link Bewirtschaftungsstelle }
     *     
     */
    public void setBewirtschaftungsstelle(Bewirtschaftungsstelle value) {
        this.bewirtschaftungsstelle = value;
    }

}
