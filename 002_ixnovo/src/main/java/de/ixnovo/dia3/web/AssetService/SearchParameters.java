package de.ixnovo.dia3.web.AssetService;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for SearchParameters complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="SearchParameters">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="SearchFields" type="{http://diamant-software/webservices/}ServiceDataUsedFields" minOccurs="0"/>
 *         &lt;element name="Sorting" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="MaxLines" type="{http://www.w3.org/2001/XMLSchema}int" minOccurs="0"/>
 *         &lt;element name="KeyGreaterThan" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SearchParameters", propOrder = { "searchFields", "sorting", "maxLines", "keyGreaterThan" })
public class SearchParameters {

	// All four elements are optional and capitalised on the wire. Each annotation carries the
	// exact name, and propOrder fixes their sequence.
	@XmlElement(name = "SearchFields")
	protected ServiceDataUsedFields searchFields;
	@XmlElement(name = "Sorting")
	protected String sorting;
	// Boxed so that an absent MaxLines stays null and is omitted on output, instead of being sent
	// as 0.
	@XmlElement(name = "MaxLines")
	protected Integer maxLines;
	// Holds a key string only. Any comparison or paging built on it happens outside this class.
	@XmlElement(name = "KeyGreaterThan")
	protected String keyGreaterThan;

	/**
	 * Gets the value of the searchFields property.
	 * 
	 * @return possible object is {@link ServiceDataUsedFields }
	 * 
	 */
	public ServiceDataUsedFields getSearchFields() {
		return searchFields;
	}

	/**
	 * Sets the value of the searchFields property.
	 * 
	 * @param value
	 *            allowed object is {@link ServiceDataUsedFields }
	 * 
	 */
	public void setSearchFields(ServiceDataUsedFields value) {
		this.searchFields = value;
	}

	/**
	 * Gets the value of the sorting property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getSorting() {
		return sorting;
	}

	/**
	 * Sets the value of the sorting property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setSorting(String value) {
		this.sorting = value;
	}

	/**
	 * Gets the value of the maxLines property.
	 * 
	 * @return possible object is {@link Integer }
	 * 
	 */
	public Integer getMaxLines() {
		// May return null. Unboxing it straight into an int throws a NullPointerException.
		return maxLines;
	}

	/**
	 * Sets the value of the maxLines property.
	 * 
	 * @param value
	 *            allowed object is {@link Integer }
	 * 
	 */
	public void setMaxLines(Integer value) {
		this.maxLines = value;
	}

	/**
	 * Gets the value of the keyGreaterThan property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getKeyGreaterThan() {
		return keyGreaterThan;
	}

	/**
	 * Sets the value of the keyGreaterThan property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setKeyGreaterThan(String value) {
		this.keyGreaterThan = value;
	}

}
