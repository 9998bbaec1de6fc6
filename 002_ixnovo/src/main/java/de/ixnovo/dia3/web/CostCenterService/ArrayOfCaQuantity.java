package de.ixnovo.dia3.web.CostCenterService;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for ArrayOfCaQuantity complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="ArrayOfCaQuantity">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="CaQuantity" type="{http://diamant-software/webservices/}CaQuantity" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfCaQuantity", propOrder = { "caQuantity" })
public class ArrayOfCaQuantity {

	// nillable means a list item may be null.
	@XmlElement(name = "CaQuantity", nillable = true)
	protected List<CaQuantity> caQuantity;

	/**
	 * Gets the value of the caQuantity property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object. This is why there is not a
	 * <CODE>set</CODE> method for the caQuantity property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getCaQuantity().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link CaQuantity }
	 * 
	 * 
	 */
	public List<CaQuantity> getCaQuantity() {
		// A null field and an empty list serialise the same way, with no child elements.
		if (caQuantity == null) {
			caQuantity = new ArrayList<CaQuantity>();
		}
		return this.caQuantity;
	}

}
