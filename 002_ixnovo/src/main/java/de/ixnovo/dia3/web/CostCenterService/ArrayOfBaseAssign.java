package de.ixnovo.dia3.web.CostCenterService;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for ArrayOfBaseAssign complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="ArrayOfBaseAssign">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="BaseAssign" type="{http://diamant-software/webservices/}BaseAssign" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfBaseAssign", propOrder = { "baseAssign" })
public class ArrayOfBaseAssign {

	// nillable lets nil entries come through as null list items.
	@XmlElement(name = "BaseAssign", nillable = true)
	protected List<BaseAssign> baseAssign;

	/**
	 * Gets the value of the baseAssign property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object. This is why there is not a
	 * <CODE>set</CODE> method for the baseAssign property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getBaseAssign().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link BaseAssign }
	 * 
	 * 
	 */
	public List<BaseAssign> getBaseAssign() {
		// Lazily creates the list on first access. After that the same live list is returned every
		// time.
		if (baseAssign == null) {
			baseAssign = new ArrayList<BaseAssign>();
		}
		return this.baseAssign;
	}

}
