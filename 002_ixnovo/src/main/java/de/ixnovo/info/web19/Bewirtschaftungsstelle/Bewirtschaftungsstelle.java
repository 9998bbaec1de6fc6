/*
 * JAXB-bound record with key, code and beschreibung, written in that element order. Field access
 * means the annotated fields, not the getters, are read and written during marshalling.
 */
package de.ixnovo.info.web19.Bewirtschaftungsstelle;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java-Klasse für complexType Bewirtschaftungsstelle: Schlüssel des Satzes und die Felder aus BewirtschaftungsstelleFields.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Bewirtschaftungsstelle", propOrder = { "key", "code", "beschreibung" })
public class Bewirtschaftungsstelle {

	// Each field stays null when its element is absent, since none of the three is marked
	// required.
	@XmlElement(name = "Key")
	protected String key;
	@XmlElement(name = "Code")
	protected String code;
	@XmlElement(name = "Beschreibung")
	protected String beschreibung;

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

	public String getBeschreibung() {
		return beschreibung;
	}

	public void setBeschreibung(String value) {
		this.beschreibung = value;
	}

}
