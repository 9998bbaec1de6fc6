package de.ixnovo.Kai.utils.comparator;

import de.ixnovo.Kai.data.DtaOrgEinheit;

import java.util.Comparator;

/**
 * Sortiert Organisationseinheiten nach ihrem Schlüssel (Organisationseinheit); in der erweiterten Sicht, in der dieselben
 * Schlüssel aus dem Buchungskreis und aus "0000" vorkommen, danach nach dem Buchungskreis.
 */
public class DtaOrgEinheitComparator implements Comparator<DtaOrgEinheit> {

	private static DtaOrgEinheitComparator instance;
	private static DtaOrgEinheitComparator instanceExtended;

	private final boolean extended;

	private DtaOrgEinheitComparator(boolean extended) {
		this.extended = extended;
	}

	public static synchronized DtaOrgEinheitComparator getInstance(boolean extended) {
		if (extended) {
			if (instanceExtended == null)
				instanceExtended = new DtaOrgEinheitComparator(true);
			return instanceExtended;
		}
		if (instance == null)
			instance = new DtaOrgEinheitComparator(false);
		return instance;
	}

	@Override
	public int compare(DtaOrgEinheit o1, DtaOrgEinheit o2) {
		int result = o1.pKey.orgeinheit.toCompareString().compareTo(o2.pKey.orgeinheit.toCompareString());
		// With extended set, the same Organisationseinheit from the Buchungskreis and from "0000"
		// sorts by Buchungskreis. Without it, the two compare equal.
		if (result == 0 && extended)
			result = o1.pKey.manHH.haushalt.toCompareString().compareTo(o2.pKey.manHH.haushalt.toCompareString());
		return result;
	}
}
