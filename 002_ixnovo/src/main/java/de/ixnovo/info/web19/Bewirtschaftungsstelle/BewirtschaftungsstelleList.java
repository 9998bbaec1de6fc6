package de.ixnovo.info.web19.Bewirtschaftungsstelle;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Wraps a sequence of Bewirtschaftungsstelle elements, one XML element per list entry.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Bewirtschaftungsstelle_List", propOrder = {
    "bewirtschaftungsstelle"
})
public class BewirtschaftungsstelleList {

    @XmlElement(name = "Bewirtschaftungsstelle", required = true)
    protected List<Bewirtschaftungsstelle> bewirtschaftungsstelle;

    /**
     * Gets the value of the bewirtschaftungsstelle property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the bewirtschaftungsstelle property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getBewirtschaftungsstelle().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Bewirtschaftungsstelle }
     * 
     * 
     * @return
     *     The value of the bewirtschaftungsstelle property.
     */
    public List<Bewirtschaftungsstelle> getBewirtschaftungsstelle() {
        // Created lazily so callers never see null, even when the response held no entries; an
        // empty result yields an empty list.
        if (bewirtschaftungsstelle == null) {
            bewirtschaftungsstelle = new ArrayList<Bewirtschaftungsstelle>();
        }
        return this.bewirtschaftungsstelle;
    }

}
