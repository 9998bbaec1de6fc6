/*
 * Orders free fields by their integer search-field number and breaks ties with the text of the
 * whole primary key; one instance is created lazily and shared.
 */
package de.ixnovo.Kai.utils.comparator;

import de.ixnovo.Kai.data.DtaFreeItem;

import java.util.Comparator;

/**
 * Sortiert Freifelder nach ihrer Suchfeldnummer, bei gleicher Nummer nach Typ und Name.
 */
public class DtaFreeItemSuchfeldNrComparator implements Comparator<DtaFreeItem> {

	private static DtaFreeItemSuchfeldNrComparator instance;

	private DtaFreeItemSuchfeldNrComparator() {
	}

	public static synchronized DtaFreeItemSuchfeldNrComparator getInstance() {
		if (instance == null)
			instance = new DtaFreeItemSuchfeldNrComparator();
		return instance;
	}

	@Override
	public int compare(DtaFreeItem o1, DtaFreeItem o2) {
		// Integer.compare avoids the overflow that subtracting the two numbers could cause, e.g.
		// Integer.MIN_VALUE minus 1.
		int result = Integer.compare(o1.data.suchfeldnr.getContent(), o2.data.suchfeldnr.getContent());
		if (result == 0)
			result = o1.pKey.toString().compareTo(o2.pKey.toString());
		return result;
	}
}
