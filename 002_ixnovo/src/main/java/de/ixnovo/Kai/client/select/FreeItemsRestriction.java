package de.ixnovo.Kai.client.select;

import de.ixnovo.Kai.data.DtaFreeItem;
import de.ixnovo.Kai.freeItems.FreeItem;

import java.util.Collections;
import java.util.List;

/**
 * Eine Bedingung der Suche ueber ein Freifeld (freie Suchfelder, Bewegungsdaten): das Feld, die
 * Bedingung ("=", "von", "bis") mit ihrem Wert und, bei "von", die Bis-Bedingung mit Wert.
 */
public class FreeItemsRestriction {

	public DtaFreeItem dtaFreeItem;
	public String restriction;
	public String restriction2;
	public FreeItem value1;
	public FreeItem value2;

	/** Die Bedingung selbst, wenn ein Feld gewaehlt ist (Anzeige der Bedingung und der Werte). */
	public List<FreeItemsRestriction> getGewaehlt() {
		// Zero or one element, so a bound list shows the condition only once a field and a first
		// value exist.
		return dtaFreeItem != null && value1 != null ? Collections.singletonList(this) : Collections.<FreeItemsRestriction> emptyList();
	}

	/** Ist ein Bis-Wert einzugeben? */
	public boolean isBisWert() {
		// Only a "von" condition needs the bis value in value2.
		return dtaFreeItem != null && value1 != null && "von".equals(restriction);
	}

	public String getWert1() {
		return value1 == null ? "" : value1.getDataItem().toExternalString();
	}

	/**
	 * Ignored while no value exists, so input typed before a field is chosen is lost.
	 */
	public void setWert1(String wert) {
		if (value1 != null)
			value1.getDataItem().fromExternalString(wert);
	}

	public String getWert2() {
		return value2 == null ? "" : value2.getDataItem().toExternalString();
	}

	/**
	 * Ignored while no value2 exists.
	 */
	public void setWert2(String wert) {
		if (value2 != null)
			value2.getDataItem().fromExternalString(wert);
	}

	/** Die Bezeichnung des Felds einer Bedingung (fuer die Anzeige der Suchkriterien). */
	public String getBezeichnung(FreeItem value) {
		// The value's own Bezeichnung comes first, then the field's. Without a field the result is
		// empty.
		if (value != null && value.getBezeichnung() != null)
			return value.getBezeichnung().trim();
		return dtaFreeItem == null ? "" : dtaFreeItem.data.bezeichnung.toString().trim();
	}
}
