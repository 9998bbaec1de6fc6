/*
 * JAXB-bound record with key, code and name, written in that element order. Field access means the
 * annotated fields, not the getters, are read and written during marshalling.
 */
package de.ixnovo.info.web19.Anlagenstandort;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java-Klasse für complexType Anlagenstandort: Schlüssel des Satzes und die Felder aus AnlagenstandortFields.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Anlagenstandort", propOrder = { "key", "code", "name" })
public class Anlagenstandort {

	// Each field stays null when its element is absent, since none is marked required.
	@XmlElement(name = "Key")
	protected String key;
	@XmlElement(name = "Code")
	protected String code;
	@XmlElement(name = "Name")
	protected String name;

	public String getKey() {
		return key;
	}

	public void setKey(String value) {
		this.key = value;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String value) {
		this.code = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}

}
