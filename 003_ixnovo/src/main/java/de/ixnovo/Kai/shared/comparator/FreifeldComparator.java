/*
 * Orders free fields by rubrikpos, rubrik, pos and name, each compared by its natural order with
 * null first; the first field that differs decides. getInstance hands out one shared instance.
 */
package de.ixnovo.Kai.shared.comparator;

import de.ixnovo.Kai.pojo.Freifeld;

import java.util.Comparator;

/**
 * Sortiert Freifelder nach Rubrikposition, Rubrik, Feldposition und Name.
 */
public class FreifeldComparator implements Comparator<Freifeld> {

    private static FreifeldComparator instance = null;

    private FreifeldComparator() {
    }

    @Override
    public int compare(Freifeld o1, Freifeld o2) {
        // Identical references, including two nulls, are equal, and a null field sorts before any
        // non-null one.
        if (o1 == o2) return 0;
        if (o1 == null) return -1;
        if (o2 == null) return 1;
        int result = 0;
        if (result == 0) result = cmp(o1.getRubrikpos(), o2.getRubrikpos());
        if (result == 0) result = cmp(o1.getRubrik(), o2.getRubrik());
        if (result == 0) result = cmp(o1.getPos(), o2.getPos());
        if (result == 0) result = cmp(o1.getName(), o2.getName());
        return result;
    }

    /**
     * Example: rubrikpos null against 3 gives -1, so fields without a position come first.
     */
    private static <C extends Comparable<C>> int cmp(C c1, C c2) {
        // null steht vor jedem Wert
        if (c1 == null) return c2 == null ? 0 : -1;
        if (c2 == null) return 1;
        return c1.compareTo(c2);
    }

    /**
     * synchronized ensures the lazy creation happens only once, even when the first calls arrive
     * concurrently.
     */
    public synchronized static FreifeldComparator getInstance() {
        if (instance == null)
            instance = new FreifeldComparator();
        return instance;
    }
}
