package de.ixnovo.Kai.utils.comparator;

import de.ixnovo.Kai.data.DtaGebaeude;

import java.util.Comparator;

/**
 * Sortiert Gebäude nach ihrem Schlüssel (Gebäude); in der erweiterten Sicht, in der dieselben
 * Schlüssel aus dem Buchungskreis und aus "0000" vorkommen, danach nach dem Buchungskreis.
 */
public class DtaGebaeudeComparator implements Comparator<DtaGebaeude> {

	private static DtaGebaeudeComparator instance;
	private static DtaGebaeudeComparator instanceExtended;

	private final boolean extended;

	private DtaGebaeudeComparator(boolean extended) {
		this.extended = extended;
	}

	public static synchronized DtaGebaeudeComparator getInstance(boolean extended) {
		if (extended) {
			if (instanceExtended == null)
				instanceExtended = new DtaGebaeudeComparator(true);
			return instanceExtended;
		}
		if (instance == null)
			instance = new DtaGebaeudeComparator(false);
		return instance;
	}

	@Override
	public int compare(DtaGebaeude o1, DtaGebaeude o2) {
		int result = o1.pKey.gebaeude.toCompareString().compareTo(o2.pKey.gebaeude.toCompareString());
		// Without extended, the same Gebäude from the Buchungskreis and from "0000" compares
		// equal. Sorted sets and maps would then merge the two.
		if (result == 0 && extended)
			result = o1.pKey.manHH.haushalt.toCompareString().compareTo(o2.pKey.manHH.haushalt.toCompareString());
		return result;
	}
}
