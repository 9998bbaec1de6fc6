package de.ixnovo.dia3.web.AssetService;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java-Klasse für ArrayOfAssetDeprType complex type.
 * <p>
 * <p>Das folgende Schemafragment gibt den erwarteten Content an, der in dieser Klasse enthalten ist.
 * <p>
 * <pre>
 * &lt;complexType name="ArrayOfAssetDeprType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="AssetDeprType" type="{http://schemas.datacontract.org/2004/07/dia3Srv.BAL.BOS}AssetDeprType" maxOccurs="unbounded" minOccurs="0" nillable="true"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfAssetDeprType", propOrder = {
        "assetDeprType"
})
public class ArrayOfAssetDeprType {

    // Entries may be null because the element is nillable; each nil element in the XML becomes a
    // null in the list.
    @XmlElement(name = "AssetDeprType", nillable = true)
    protected List<AssetDeprType> assetDeprType;

    /**
     * Gets the value of the assetDeprType property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the assetDeprType property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getAssetDeprType().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link AssetDeprType }
     */
    public List<AssetDeprType> getAssetDeprType() {
        // Created on first access, so the getter never returns null; the returned list is live and
        // changes go straight into the object.
        if (assetDeprType == null) {
            assetDeprType = new ArrayList<AssetDeprType>();
        }
        return this.assetDeprType;
    }

}
