package de.ixnovo.Kai.utils.comparator;

import de.ixnovo.Kai.data.DtaEtiPos;

import java.util.Comparator;

/**
 * Sortiert die Positionen eines Etiketts zeilenweise: nach y, dann nach x. Gleich sind zwei
 * Positionen mit derselben Stelle.
 */
public class DtaEtiPosComparator implements Comparator<DtaEtiPos> {

	private static DtaEtiPosComparator instance;

	private DtaEtiPosComparator() {
	}

	public static synchronized DtaEtiPosComparator getInstance() {
		if (instance == null)
			instance = new DtaEtiPosComparator();
		return instance;
	}

	@Override
	public int compare(DtaEtiPos o1, DtaEtiPos o2) {
		// Comparing y before x keeps all positions of one row together, ordered by x within the
		// row.
		int result = o1.pKey.ypos.toCompareString().compareTo(o2.pKey.ypos.toCompareString());
		if (result == 0)
			result = o1.pKey.xpos.toCompareString().compareTo(o2.pKey.xpos.toCompareString());
		return result;
	}
}
