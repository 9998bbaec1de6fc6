package de.ixnovo.dia3.web.AssetService;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java-Klasse für ArrayOfAddedField complex type.
 * <p>
 * <p>Das folgende Schemafragment gibt den erwarteten Content an, der in dieser Klasse enthalten ist.
 * <p>
 * <pre>
 * &lt;complexType name="ArrayOfAddedField">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="AddedField" type="{http://schemas.datacontract.org/2004/07/dia3Srv.BAL.BOS}AddedField" maxOccurs="unbounded" minOccurs="0" nillable="true"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfAddedField", propOrder = {
        "addedField"
})
public class ArrayOfAddedField {

    // nillable means the list may hold null entries, which are written as nil elements; an empty
    // list writes no elements at all.
    @XmlElement(name = "AddedField", nillable = true)
    protected List<AddedField> addedField;

    /**
     * Gets the value of the addedField property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the addedField property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getAddedField().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link AddedField }
     */
    public List<AddedField> getAddedField() {
        // Created on first access, so this getter never returns null and a document without
        // entries reads as an empty list.
        if (addedField == null) {
            addedField = new ArrayList<AddedField>();
        }
        return this.addedField;
    }

}
