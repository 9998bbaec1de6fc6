/*
 * Root element ReadMultiple with a required list of filters, an optional bookmark key and a set
 * size, written in that order.
 */
package de.ixnovo.info.web19.Bewirtschaftungsstelle;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java-Klasse für anonymous complex type (Anfrage ReadMultiple: Filter, Fortsetzungsschlüssel
 * und Anzahl der Sätze je Seite).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "filter", "bookmarkKey", "setSize" })
@XmlRootElement(name = "ReadMultiple")
public class ReadMultiple {

	@XmlElement(required = true)
	protected List<BewirtschaftungsstelleFilter> filter;
	protected String bookmarkKey;
	// A primitive, so an unset size is 0 rather than absent.
	protected int setSize;

	// Creates the list on first call and returns the live list, so callers add filters to it
	// directly; there is no setter.
	public List<BewirtschaftungsstelleFilter> getFilter() {
		if (filter == null) {
			filter = new ArrayList<BewirtschaftungsstelleFilter>();
		}
		return this.filter;
	}

	public String getBookmarkKey() {
		return bookmarkKey;
	}

	public void setBookmarkKey(String value) {
		this.bookmarkKey = value;
	}

	public int getSetSize() {
		return setSize;
	}

	public void setSetSize(int value) {
		this.setSize = value;
	}

}
