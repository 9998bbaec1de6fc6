/*
 * Orders Mandant objects for sorting. Identical references are equal and a null object sorts
 * first. After that, getMandant decides and getId breaks ties, each compared through cmp.
 * getInstance hands out one shared comparator that is created on first use.
 */
package de.ixnovo.Kai.shared.comparator;

import de.ixnovo.Kai.pojo.Mandant;

import java.util.Comparator;

/**
 * Sortiert Mandanten nach ihrem Schlüssel.
 */
public class MandantComparator implements Comparator<Mandant> {

    private static MandantComparator instance = null;

    private MandantComparator() {
    }

    @Override
    public int compare(Mandant o1, Mandant o2) {
        // The same reference, including both null, counts as equal before any getter is called.
        if (o1 == o2) return 0;
        if (o1 == null) return -1;
        if (o2 == null) return 1;
        int result = 0;
        if (result == 0) result = cmp(o1.getMandant(), o2.getMandant());
        // getId is compared only when the getMandant values are equal or both null.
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
     * The method is synchronized, so two threads calling it for the first time still create only
     * one instance.
     */
    public synchronized static MandantComparator getInstance() {
        if (instance == null)
            instance = new MandantComparator();
        return instance;
    }
}
