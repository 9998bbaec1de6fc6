package de.ixnovo.dia3.web.AssetService;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java-Klasse für ArrayOfAssetPreview complex type.
 * <p>
 * <p>Das folgende Schemafragment gibt den erwarteten Content an, der in dieser Klasse enthalten ist.
 * <p>
 * <pre>
 * &lt;complexType name="ArrayOfAssetPreview">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="AssetPreview" type="{http://schemas.datacontract.org/2004/07/dia3Srv.BAL.BOS}AssetPreview" maxOccurs="unbounded" minOccurs="0" nillable="true"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfAssetPreview", propOrder = {
        "assetPreview"
})
public class ArrayOfAssetPreview {

    // Entries may be null because the element is nillable; order in the list follows order in the
    // XML.
    @XmlElement(name = "AssetPreview", nillable = true)
    protected List<AssetPreview> assetPreview;

    /**
     * Gets the value of the assetPreview property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the assetPreview property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getAssetPreview().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link AssetPreview }
     */
    public List<AssetPreview> getAssetPreview() {
        // Created on first access, so callers can add to it directly and never need a null check
        // on the list itself.
        if (assetPreview == null) {
            assetPreview = new ArrayList<AssetPreview>();
        }
        return this.assetPreview;
    }

}
