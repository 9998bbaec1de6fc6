package de.ixnovo.dia3.web.AssetService;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java-Klasse für ArrayOfAssetCCe complex type.
 * <p>
 * <p>Das folgende Schemafragment gibt den erwarteten Content an, der in dieser Klasse enthalten ist.
 * <p>
 * <pre>
 * &lt;complexType name="ArrayOfAssetCCe">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="AssetCCe" type="{http://schemas.datacontract.org/2004/07/dia3Srv.BAL.BOS}AssetCCe" maxOccurs="unbounded" minOccurs="0" nillable="true"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfAssetCCe", propOrder = {
        "assetCCe"
})
public class ArrayOfAssetCCe {

    // Entries may be null because the element is nillable; callers iterating the list must allow
    // for that.
    @XmlElement(name = "AssetCCe", nillable = true)
    protected List<AssetCCe> assetCCe;

    /**
     * Gets the value of the assetCCe property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the assetCCe property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getAssetCCe().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link AssetCCe }
     */
    public List<AssetCCe> getAssetCCe() {
        // Lazy creation means an object built in code has no list until this getter is called; an
        // empty list writes no elements.
        if (assetCCe == null) {
            assetCCe = new ArrayList<AssetCCe>();
        }
        return this.assetCCe;
    }

}
