package de.ixnovo.dia3.web.AssetService;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java-Klasse für ArrayOfInvestTaxCredit complex type.
 * <p>
 * <p>Das folgende Schemafragment gibt den erwarteten Content an, der in dieser Klasse enthalten ist.
 * <p>
 * <pre>
 * &lt;complexType name="ArrayOfInvestTaxCredit">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="InvestTaxCredit" type="{http://schemas.datacontract.org/2004/07/dia3Srv.BAL.BOS}InvestTaxCredit" maxOccurs="unbounded" minOccurs="0" nillable="true"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfInvestTaxCredit", propOrder = {
        "investTaxCredit"
})
public class ArrayOfInvestTaxCredit {

    // Entries may be null because the element is nillable; each nil element becomes a null list
    // entry.
    @XmlElement(name = "InvestTaxCredit", nillable = true)
    protected List<InvestTaxCredit> investTaxCredit;

    /**
     * Gets the value of the investTaxCredit property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the investTaxCredit property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getInvestTaxCredit().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link InvestTaxCredit }
     */
    public List<InvestTaxCredit> getInvestTaxCredit() {
        // Created on first access, so the getter never returns null; an untouched empty list is
        // written as no elements at all.
        if (investTaxCredit == null) {
            investTaxCredit = new ArrayList<InvestTaxCredit>();
        }
        return this.investTaxCredit;
    }

}
