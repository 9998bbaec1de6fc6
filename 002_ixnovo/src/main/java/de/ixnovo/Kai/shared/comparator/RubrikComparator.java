/*
 * A singleton comparator that orders Rubrik by pos, then by rubrik. Null objects and null field
 * values sort first.
 */
package de.ixnovo.Kai.shared.comparator;

import de.ixnovo.Kai.pojo.Rubrik;

import java.util.Comparator;

/**
 * Sortiert Rubriken nach Position und Rubrik.
 */
public class RubrikComparator implements Comparator<Rubrik> {

    private static RubrikComparator instance = null;

    private RubrikComparator() {
    }

    @Override
    public int compare(Rubrik o1, Rubrik o2) {
        if (o1 == o2) return 0;
        if (o1 == null) return -1;
        if (o2 == null) return 1;
        int result = 0;
        // Position decides first, and rubrik only breaks ties: pos 1 comes before pos 2 whatever
        // the rubrik is.
        if (result == 0) result = cmp(o1.getPos(), o2.getPos());
        if (result == 0) result = cmp(o1.getRubrik(), o2.getRubrik());
        return result;
    }

    /**
     * Both values must share one Comparable type. Two nulls are equal, and a single null comes
     * first.
     */
    private static <C extends Comparable<C>> int cmp(C c1, C c2) {
        // null steht vor jedem Wert
        if (c1 == null) return c2 == null ? 0 : -1;
        if (c2 == null) return 1;
        return c1.compareTo(c2);
    }

    public synchronized static RubrikComparator getInstance() {
        if (instance == null)
            instance = new RubrikComparator();
        return instance;
    }
}
