package de.ixnovo.dia3.web.AssetService;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java-Klasse für ArrayOfMovement complex type.
 * <p>
 * <p>Das folgende Schemafragment gibt den erwarteten Content an, der in dieser Klasse enthalten ist.
 * <p>
 * <pre>
 * &lt;complexType name="ArrayOfMovement">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="Movement" type="{http://schemas.datacontract.org/2004/07/dia3Srv.BAL.BOS}Movement" maxOccurs="unbounded" minOccurs="0" nillable="true"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfMovement", propOrder = {
        "movement"
})
public class ArrayOfMovement {

    // Entries may be null because the element is nillable; order in the list follows order in the
    // XML.
    @XmlElement(name = "Movement", nillable = true)
    protected List<Movement> movement;

    /**
     * Gets the value of the movement property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the movement property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getMovement().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Movement }
     */
    public List<Movement> getMovement() {
        // Created on first access, so the getter never returns null; changes to the returned list
        // change this object directly.
        if (movement == null) {
            movement = new ArrayList<Movement>();
        }
        return this.movement;
    }

}
