package de.ixnovo.dia3.web.CostCenterService;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for ArrayOfAddedField complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="ArrayOfAddedField">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="AddedField" type="{http://diamant-software/webservices/}AddedField" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfAddedField", propOrder = { "addedField" })
public class ArrayOfAddedField {

	// nillable allows xsi:nil entries, so the list may contain null elements and iteration must
	// handle them.
	@XmlElement(name = "AddedField", nillable = true)
	protected List<AddedField> addedField;

	/**
	 * Gets the value of the addedField property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object. This is why there is not a
	 * <CODE>set</CODE> method for the addedField property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getAddedField().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link AddedField }
	 * 
	 * 
	 */
	public List<AddedField> getAddedField() {
		// The list is created lazily, so this getter never returns null. An absent element and an
		// empty list both marshal as no child elements.
		if (addedField == null) {
			addedField = new ArrayList<AddedField>();
		}
		return this.addedField;
	}

}
