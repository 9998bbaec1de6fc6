package de.ixnovo.dia3.web.CostCenterService;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for ArrayOfRefValueProportion complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="ArrayOfRefValueProportion">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="RefValueProportion" type="{http://diamant-software/webservices/}RefValueProportion" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfRefValueProportion", propOrder = { "refValueProportion" })
public class ArrayOfRefValueProportion {

	// Each entry may be null, because the element is nillable.
	@XmlElement(name = "RefValueProportion", nillable = true)
	protected List<RefValueProportion> refValueProportion;

	/**
	 * Gets the value of the refValueProportion property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object. This is why there is not a
	 * <CODE>set</CODE> method for the refValueProportion property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getRefValueProportion().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link RefValueProportion }
	 * 
	 * 
	 */
	public List<RefValueProportion> getRefValueProportion() {
		// Lazily creates the list so this getter never returns null. Changes made through the
		// returned list go straight into this object.
		if (refValueProportion == null) {
			refValueProportion = new ArrayList<RefValueProportion>();
		}
		return this.refValueProportion;
	}

}
