package de.ixnovo.info.web19.Anlagenklasse;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Holds the records of a ReadMultiple reply. There is no setter, so callers change contents
 * through the live list.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Anlagenklasse_List", propOrder = {
    "anlagenklasse"
})
public class AnlagenklasseList {

    @XmlElement(name = "Anlagenklasse", required = true)
    protected List<Anlagenklasse> anlagenklasse;

    /**
     * Gets the value of the anlagenklasse property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the anlagenklasse property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getAnlagenklasse().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Anlagenklasse }
     * 
     * 
     */
    public List<Anlagenklasse> getAnlagenklasse() {
        // The list is created on first access, so this getter never returns null. A reply with no
        // records gives an empty list.
        if (anlagenklasse == null) {
            anlagenklasse = new ArrayList<Anlagenklasse>();
        }
        return this.anlagenklasse;
    }

}
