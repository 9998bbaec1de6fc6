/*
 * Orders label types by their type key and, on a tie, by the haushalt key, both compared as
 * toCompareString text; one instance is created lazily and shared.
 */
package de.ixnovo.Kai.utils.comparator;

import de.ixnovo.Kai.data.DtaEtiTyp;

import java.util.Comparator;

/**
 * Sortiert Etikettentypen nach Typ und Buchungskreis.
 */
public class DtaEtiTypComparator implements Comparator<DtaEtiTyp> {

	private static DtaEtiTypComparator instance;

	private DtaEtiTypComparator() {
	}

	public static synchronized DtaEtiTypComparator getInstance() {
		if (instance == null)
			instance = new DtaEtiTypComparator();
		return instance;
	}

	@Override
	public int compare(DtaEtiTyp o1, DtaEtiTyp o2) {
		// The comparison is lexicographic on the compare strings, so the order follows their
		// characters.
		int result = o1.pKey.etityp.toCompareString().compareTo(o2.pKey.etityp.toCompareString());
		if (result == 0)
			result = o1.pKey.manHH.haushalt.toCompareString().compareTo(o2.pKey.manHH.haushalt.toCompareString());
		return result;
	}
}
