package de.ixnovo.Kai.utils.comparator;

import de.ixnovo.Kai.data.DtaInv;

import java.util.Comparator;

/**
 * Sortiert Inventargüter nach der Inventarnummer, bei gleicher Nummer nach Mandant und
 * Buchungskreis.
 */
public class InvComparator implements Comparator<DtaInv> {

	@Override
	public int compare(DtaInv o1, DtaInv o2) {
		int result = o1.pKey.nummer.toCompareString().compareTo(o2.pKey.nummer.toCompareString());
		// Ties are broken by manHH.toString(), so their order follows that text.
		if (result == 0)
			result = o1.pKey.manHH.toString().compareTo(o2.pKey.manHH.toString());
		return result;
	}
}
