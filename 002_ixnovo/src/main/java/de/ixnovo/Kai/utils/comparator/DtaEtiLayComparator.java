/*
 * Orders label layouts by type key, then layout key, then the haushalt key of the type's manHH,
 * comparing the toCompareString texts as strings; one shared instance is created on first request.
 */
package de.ixnovo.Kai.utils.comparator;

import de.ixnovo.Kai.data.DtaEtiLay;

import java.util.Comparator;

/**
 * Sortiert Etikettenlayouts nach Typ, Layout und Buchungskreis.
 */
public class DtaEtiLayComparator implements Comparator<DtaEtiLay> {

	private static DtaEtiLayComparator instance;

	private DtaEtiLayComparator() {
	}

	/**
	 * Synchronized so that two threads asking at the same time cannot each create their own
	 * instance.
	 */
	public static synchronized DtaEtiLayComparator getInstance() {
		if (instance == null)
			instance = new DtaEtiLayComparator();
		return instance;
	}

	@Override
	public int compare(DtaEtiLay o1, DtaEtiLay o2) {
		int result = o1.pKey.etiTypPKey.etityp.toCompareString().compareTo(o2.pKey.etiTypPKey.etityp.toCompareString());
		// Each later key is consulted only when all earlier ones are equal.
		if (result == 0)
			result = o1.pKey.etilay.toCompareString().compareTo(o2.pKey.etilay.toCompareString());
		if (result == 0)
			result = o1.pKey.etiTypPKey.manHH.haushalt.toCompareString().compareTo(o2.pKey.etiTypPKey.manHH.haushalt.toCompareString());
		return result;
	}
}
