/*
 * Orders Buchungskreise by Mandant, then Buchungskreis code, then id, with null objects and null
 * fields first. getInstance lazily creates the one shared instance under the class lock.
 */
package de.ixnovo.Kai.shared.comparator;

import de.ixnovo.Kai.pojo.Buchungskreis;

import java.util.Comparator;

/**
 * Sortiert Buchungskreise nach Mandant und Buchungskreis.
 */
public class BuckrComparator implements Comparator<Buchungskreis> {

    private static BuckrComparator instance = null;

    private BuckrComparator() {
    }

    @Override
    public int compare(Buchungskreis o1, Buchungskreis o2) {
        if (o1 == o2) return 0;
        if (o1 == null) return -1;
        if (o2 == null) return 1;
        int result = 0;
        if (result == 0) result = cmp(o1.getMandant(), o2.getMandant());
        if (result == 0) result = cmp(o1.getBuckr(), o2.getBuckr());
        // The id is the last tie-breaker, so two records with equal Mandant and code still get an
        // order unless their ids are equal or both null.
        if (result == 0) result = cmp(o1.getId(), o2.getId());
        return result;
    }

    private static <C extends Comparable<C>> int cmp(C c1, C c2) {
        // null steht vor jedem Wert
        if (c1 == null) return c2 == null ? 0 : -1;
        if (c2 == null) return 1;
        return c1.compareTo(c2);
    }

    public synchronized static BuckrComparator getInstance() {
        if (instance == null)
            instance = new BuckrComparator();
        return instance;
    }
}
