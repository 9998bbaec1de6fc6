/*
 * Root element GetRecIdFromKey wrapping one Key element marked required. JAXB reads and writes the
 * field directly, so the getter and setter serve only Java callers.
 */
package de.ixnovo.info.web19.Anlagenstandort;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java-Klasse für anonymous complex type (Anfrage GetRecIdFromKey mit dem Schlüssel "Key").
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "key" })
@XmlRootElement(name = "GetRecIdFromKey")
public class GetRecIdFromKey {

	@XmlElement(name = "Key", required = true)
	protected String key;

	public String getKey() {
		return key;
	}

	public void setKey(String value) {
		this.key = value;
	}

}
