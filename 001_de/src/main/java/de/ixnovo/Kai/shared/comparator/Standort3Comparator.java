/*
 * Orders Standort3 objects by getMandant, getBuckr, getStandort1, getStandort2, getStandort3 and
 * finally getId. Each key is compared only while all earlier keys were equal, and cmp puts null
 * values before any value. A null object sorts before any object, and getInstance returns one
 * shared instance created on first call.
 */
package de.ixnovo.Kai.shared.comparator;

import de.ixnovo.Kai.pojo.Standort3;

import java.util.Comparator;

/**
 * Sortiert Räume nach Mandant, Buchungskreis und Standort 1 bis 3.
 */
public class Standort3Comparator implements Comparator<Standort3> {

    private static Standort3Comparator instance = null;

    private Standort3Comparator() {
    }

    @Override
    public int compare(Standort3 o1, Standort3 o2) {
        if (o1 == o2) return 0;
        if (o1 == null) return -1;
        if (o2 == null) return 1;
        // result starts at 0, so the first key is always compared. Example: two rooms with equal
        // getMandant and getBuckr but different getStandort1 get a nonzero result at the third
        // step, and the remaining steps are skipped.
        int result = 0;
        if (result == 0) result = cmp(o1.getMandant(), o2.getMandant());
        if (result == 0) result = cmp(o1.getBuckr(), o2.getBuckr());
        if (result == 0) result = cmp(o1.getStandort1(), o2.getStandort1());
        if (result == 0) result = cmp(o1.getStandort2(), o2.getStandort2());
        if (result == 0) result = cmp(o1.getStandort3(), o2.getStandort3());
        if (result == 0) result = cmp(o1.getId(), o2.getId());
        return result;
    }

    private static <C extends Comparable<C>> int cmp(C c1, C c2) {
        // null steht vor jedem Wert
        if (c1 == null) return c2 == null ? 0 : -1;
        if (c2 == null) return 1;
        return c1.compareTo(c2);
    }

    /**
     * The method is synchronized, so concurrent first calls still create only one comparator.
     */
    public synchronized static Standort3Comparator getInstance() {
        if (instance == null)
            instance = new Standort3Comparator();
        return instance;
    }
}
