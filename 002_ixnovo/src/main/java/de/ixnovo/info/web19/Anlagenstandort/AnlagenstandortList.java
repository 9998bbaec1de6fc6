package de.ixnovo.info.web19.Anlagenstandort;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java-Klasse für Anlagenstandort_List complex type.
 * 
 * <p>Das folgende Schemafragment gibt den erwarteten Content an, der in dieser Klasse enthalten ist.
 * 
 * <pre>
 * &lt;complexType name="Anlagenstandort_List">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="Anlagenstandort" type="{urn:microsoft-dynamics-schemas/page/anlagenstandort}Anlagenstandort" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Anlagenstandort_List", propOrder = {
    "anlagenstandort"
})
public class AnlagenstandortList {

    // Stays null until the getter is first called. There is no setter, so callers fill the list
    // through the live list the getter returns.
    @XmlElement(name = "Anlagenstandort", required = true)
    protected List<Anlagenstandort> anlagenstandort;

    /**
     * Anlagenstandort List.
     * 
     * Gets the value of the anlagenstandort property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the anlagenstandort property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getAnlagenstandort().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Anlagenstandort }
     * 
     * 
     */
    public List<Anlagenstandort> getAnlagenstandort() {
        // Created lazily so callers never get null. A list that was never touched and an empty
        // list therefore look the same. The schema asks for at least one entry, which this class
        // does not enforce.
        if (anlagenstandort == null) {
            anlagenstandort = new ArrayList<Anlagenstandort>();
        }
        return this.anlagenstandort;
    }

}
