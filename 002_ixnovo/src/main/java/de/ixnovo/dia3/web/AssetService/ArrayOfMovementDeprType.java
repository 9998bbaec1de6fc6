package de.ixnovo.dia3.web.AssetService;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java-Klasse für ArrayOfMovementDeprType complex type.
 * <p>
 * <p>Das folgende Schemafragment gibt den erwarteten Content an, der in dieser Klasse enthalten ist.
 * <p>
 * <pre>
 * &lt;complexType name="ArrayOfMovementDeprType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="MovementDeprType" type="{http://schemas.datacontract.org/2004/07/dia3Srv.BAL.BOS}MovementDeprType" maxOccurs="unbounded" minOccurs="0" nillable="true"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfMovementDeprType", propOrder = {
        "movementDeprType"
})
public class ArrayOfMovementDeprType {

    // Entries may be null because the element is nillable; each nil element in the XML becomes a
    // null in the list.
    @XmlElement(name = "MovementDeprType", nillable = true)
    protected List<MovementDeprType> movementDeprType;

    /**
     * Gets the value of the movementDeprType property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the movementDeprType property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getMovementDeprType().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link MovementDeprType }
     */
    public List<MovementDeprType> getMovementDeprType() {
        // Created on first access, so callers never need a null check on the list; an empty list
        // writes no MovementDeprType elements.
        if (movementDeprType == null) {
            movementDeprType = new ArrayList<MovementDeprType>();
        }
        return this.movementDeprType;
    }

}
