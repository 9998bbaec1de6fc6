package de.ixnovo.dia3.web.CostCenterService;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for ArrayOfCCeCObAssociatedSBU complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="ArrayOfCCeCObAssociatedSBU">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="CCeCObAssociatedSBU" type="{http://diamant-software/webservices/}CCeCObAssociatedSBU" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfCCeCObAssociatedSBU", propOrder = { "cCeCObAssociatedSBU" })
public class ArrayOfCCeCObAssociatedSBU {

	// The field begins with a lower-case "c" before upper case, so JAXB property naming differs
	// from the getter. The explicit name and propOrder entry keep them aligned.
	@XmlElement(name = "CCeCObAssociatedSBU", nillable = true)
	protected List<CCeCObAssociatedSBU> cCeCObAssociatedSBU;

	/**
	 * Gets the value of the cCeCObAssociatedSBU property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object. This is why there is not a
	 * <CODE>set</CODE> method for the cCeCObAssociatedSBU property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getCCeCObAssociatedSBU().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link CCeCObAssociatedSBU }
	 * 
	 * 
	 */
	public List<CCeCObAssociatedSBU> getCCeCObAssociatedSBU() {
		// Lazily creates the list so this getter never yields null. Entries may still be null
		// because the element is nillable.
		if (cCeCObAssociatedSBU == null) {
			cCeCObAssociatedSBU = new ArrayList<CCeCObAssociatedSBU>();
		}
		return this.cCeCObAssociatedSBU;
	}

}
