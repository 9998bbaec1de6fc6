/*
 * Root element GetRecIdFromKey_Result whose single required child carries the same element name,
 * so the reply nests an element of that name inside itself. The value is a plain string bound on
 * the field.
 */
package de.ixnovo.info.web19.Investition;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java-Klasse für anonymous complex type (Antwort GetRecIdFromKey_Result).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "getRecIdFromKeyResult" })
@XmlRootElement(name = "GetRecIdFromKey_Result")
public class GetRecIdFromKeyResult {

	@XmlElement(name = "GetRecIdFromKey_Result", required = true)
	protected String getRecIdFromKeyResult;

	public String getGetRecIdFromKeyResult() {
		return getRecIdFromKeyResult;
	}

	public void setGetRecIdFromKeyResult(String value) {
		this.getRecIdFromKeyResult = value;
	}

}
