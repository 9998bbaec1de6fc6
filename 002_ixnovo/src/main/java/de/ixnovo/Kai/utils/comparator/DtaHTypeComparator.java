package de.ixnovo.Kai.utils.comparator;

import de.ixnovo.Kai.data.DtaHType;

import java.util.Comparator;

/**
 * Sortiert Haupttypen nach ihrem Schlüssel (Haupttyp); in der erweiterten Sicht, in der dieselben
 * Schlüssel aus dem Buchungskreis und aus "0000" vorkommen, danach nach dem Buchungskreis.
 */
public class DtaHTypeComparator implements Comparator<DtaHType> {

	private static DtaHTypeComparator instance;
	private static DtaHTypeComparator instanceExtended;

	private final boolean extended;

	private DtaHTypeComparator(boolean extended) {
		this.extended = extended;
	}

	public static synchronized DtaHTypeComparator getInstance(boolean extended) {
		if (extended) {
			if (instanceExtended == null)
				instanceExtended = new DtaHTypeComparator(true);
			return instanceExtended;
		}
		if (instance == null)
			instance = new DtaHTypeComparator(false);
		return instance;
	}

	@Override
	public int compare(DtaHType o1, DtaHType o2) {
		int result = o1.pKey.haupttyp.toCompareString().compareTo(o2.pKey.haupttyp.toCompareString());
		// Only the extended view separates the same Haupttyp by Buchungskreis. Otherwise the two
		// entries count as equal.
		if (result == 0 && extended)
			result = o1.pKey.manHH.haushalt.toCompareString().compareTo(o2.pKey.manHH.haushalt.toCompareString());
		return result;
	}
}
