/*
 * Sorts result-list entries by standort1, standort2, standort3 and then nummer, each with null
 * first. Id is the last key, so entries with equal location and number still get a fixed order.
 * getInstance hands out one shared instance.
 */
package de.ixnovo.Kai.shared.comparator;

import de.ixnovo.Kai.pojo.Ergebnisliste;

import java.util.Comparator;

/**
 * Sortiert die Ergebnisliste eines Gangs nach Standort 1 bis 3 und Inventarnummer.
 */
public class ErgebnislisteComparator implements Comparator<Ergebnisliste> {

    private static ErgebnislisteComparator instance = null;

    private ErgebnislisteComparator() {
    }

    @Override
    public int compare(Ergebnisliste o1, Ergebnisliste o2) {
        // Identical references, including two nulls, are equal, and a null entry sorts before any
        // non-null one.
        if (o1 == o2) return 0;
        if (o1 == null) return -1;
        if (o2 == null) return 1;
        int result = 0;
        if (result == 0) result = cmp(o1.getStandort1(), o2.getStandort1());
        if (result == 0) result = cmp(o1.getStandort2(), o2.getStandort2());
        if (result == 0) result = cmp(o1.getStandort3(), o2.getStandort3());
        if (result == 0) result = cmp(o1.getNummer(), o2.getNummer());
        if (result == 0) result = cmp(o1.getId(), o2.getId());
        return result;
    }

    /**
     * Example: standort1 values null and "B" give -1 without calling compareTo, so entries without
     * a location come first.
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
    public synchronized static ErgebnislisteComparator getInstance() {
        if (instance == null)
            instance = new ErgebnislisteComparator();
        return instance;
    }
}
