package de.ixnovo.dia3.web.CostCenterService;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for ArrayOfCostCenter complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="ArrayOfCostCenter">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="CostCenter" type="{http://diamant-software/webservices/}CostCenter" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfCostCenter", propOrder = { "costCenter" })
public class ArrayOfCostCenter {

	// nillable lets individual list entries be null.
	@XmlElement(name = "CostCenter", nillable = true)
	protected List<CostCenter> costCenter;

	/**
	 * Gets the value of the costCenter property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object. This is why there is not a
	 * <CODE>set</CODE> method for the costCenter property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getCostCenter().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link CostCenter }
	 * 
	 * 
	 */
	public List<CostCenter> getCostCenter() {
		// Lazily creates the list, so callers add items directly to the returned live list.
		if (costCenter == null) {
			costCenter = new ArrayList<CostCenter>();
		}
		return this.costCenter;
	}

}
