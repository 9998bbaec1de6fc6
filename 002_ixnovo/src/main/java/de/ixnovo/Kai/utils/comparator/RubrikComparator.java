package de.ixnovo.Kai.utils.comparator;

import de.ixnovo.Kai.data.DtaRubrik;

import java.util.Comparator;

/**
 * Sortiert Rubriken: mit "Position" nach ihrer Position, sonst nach der Rubrik; gleich sind nur
 * Rubriken mit demselben Schlüssel.
 */
public class RubrikComparator implements Comparator<DtaRubrik> {

	private final boolean nachPosition;

	public RubrikComparator(String sortierung) {
		// Any other value, including null, sorts by Rubrik alone.
		nachPosition = "Position".equalsIgnoreCase(sortierung);
	}

	@Override
	public int compare(DtaRubrik o1, DtaRubrik o2) {
		int result = 0;
		if (nachPosition)
			result = Integer.compare(o1.data.pos.getContent(), o2.data.pos.getContent());
		if (result == 0)
			result = o1.pKey.rubrik.toCompareString().compareTo(o2.pKey.rubrik.toCompareString());
		// manHH is the final tie-breaker, so Rubriken from different Mandanten or Buchungskreise
		// never compare equal.
		if (result == 0)
			result = o1.pKey.manHH.toString().compareTo(o2.pKey.manHH.toString());
		return result;
	}
}
