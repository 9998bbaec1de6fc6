package de.ixnovo.info.web19.Anlagenstandort;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java-Klasse für anonymous complex type.
 * 
 * <p>Das folgende Schemafragment gibt den erwarteten Content an, der in dieser Klasse enthalten ist.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="Anlagenstandort" type="{urn:microsoft-dynamics-schemas/page/anlagenstandort}Anlagenstandort" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "anlagenstandort"
})
@XmlRootElement(name = "ReadByRecId_Result")
public class ReadByRecIdResult {

    // Optional in the schema, so this stays null when the response carries no record. Callers of
    // readByRecId need to handle null.
    @XmlElement(name = "Anlagenstandort")
    protected Anlagenstandort anlagenstandort;

    /**
     * Ruft den Wert der anlagenstandort-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link Anlagenstandort }
     *     
     */
    public Anlagenstandort getAnlagenstandort() {
        return anlagenstandort;
    }

    /**
     * Legt den Wert der anlagenstandort-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link Anlagenstandort }
     *     
     */
    public void setAnlagenstandort(Anlagenstandort value) {
        this.anlagenstandort = value;
    }

}
