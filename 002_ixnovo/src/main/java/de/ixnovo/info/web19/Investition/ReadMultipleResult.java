package de.ixnovo.info.web19.Investition;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java-Klasse für anonymous complex type.
 * 
 * <p>
 * Das folgende Schemafragment gibt den erwarteten Content an, der in dieser
 * Klasse enthalten ist.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="ReadMultiple_Result" type="{urn:microsoft-dynamics-schemas/page/investition}Investition_List" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "readMultipleResult" })
@XmlRootElement(name = "ReadMultiple_Result")
public class ReadMultipleResult {

	// Optional in the schema, so this may be null rather than an empty InvestitionList; check
	// before calling getInvestition.
	@XmlElement(name = "ReadMultiple_Result")
	protected InvestitionList readMultipleResult;

	/**
	 * Ruft den Wert der readMultipleResult-Eigenschaft ab.
	 * 
	 * @return possible object is {@link InvestitionList }
	 * 
	 */
	public InvestitionList getReadMultipleResult() {
		return readMultipleResult;
	}

	/**
	 * Legt den Wert der readMultipleResult-Eigenschaft fest.
	 * 
	 * @param value allowed object is {@link InvestitionList }
	 * 
	 */
	public void setReadMultipleResult(InvestitionList value) {
		this.readMultipleResult = value;
	}

}
