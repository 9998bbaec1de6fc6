package de.ixnovo.Kai.utils.comparator;

import de.ixnovo.Kai.data.DtaEtage;

import java.util.Comparator;

/**
 * Sortiert Etagen nach ihrem Schlüssel (Gebäude, Etage); in der erweiterten Sicht, in der dieselben
 * Schlüssel aus dem Buchungskreis und aus "0000" vorkommen, danach nach dem Buchungskreis.
 */
public class DtaEtageComparator implements Comparator<DtaEtage> {

	private static DtaEtageComparator instance;
	private static DtaEtageComparator instanceExtended;

	private final boolean extended;

	private DtaEtageComparator(boolean extended) {
		this.extended = extended;
	}

	/**
	 * There is one shared instance per mode.
	 */
	public static synchronized DtaEtageComparator getInstance(boolean extended) {
		if (extended) {
			if (instanceExtended == null)
				instanceExtended = new DtaEtageComparator(true);
			return instanceExtended;
		}
		if (instance == null)
			instance = new DtaEtageComparator(false);
		return instance;
	}

	@Override
	public int compare(DtaEtage o1, DtaEtage o2) {
		// Gebäude and Etage are joined into one string and compared as a whole.
		int result = (o1.pKey.gebaeudeKey.gebaeude.toCompareString() + o1.pKey.etage.toCompareString()).compareTo(
				o2.pKey.gebaeudeKey.gebaeude.toCompareString() + o2.pKey.etage.toCompareString());
		// Only the extended view separates equal keys by Buchungskreis. In the plain view such
		// entries are equal, so a TreeSet or TreeMap keeps only one of them.
		if (result == 0 && extended)
			result = o1.pKey.gebaeudeKey.manHH.haushalt.toCompareString().compareTo(o2.pKey.gebaeudeKey.manHH.haushalt.toCompareString());
		return result;
	}
}
