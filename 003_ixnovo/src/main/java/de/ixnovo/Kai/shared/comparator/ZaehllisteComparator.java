/*
 * Orders count-list entries by nummer, with null first, and uses id as the second key. getInstance
 * hands out one shared instance.
 */
package de.ixnovo.Kai.shared.comparator;

import de.ixnovo.Kai.pojo.Zaehlliste;

import java.util.Comparator;

/**
 * Sortiert die Zählliste eines Raums nach Inventarnummer.
 */
public class ZaehllisteComparator implements Comparator<Zaehlliste> {

    private static ZaehllisteComparator instance = null;

    private ZaehllisteComparator() {
    }

    @Override
    public int compare(Zaehlliste o1, Zaehlliste o2) {
        // Identical references, including two nulls, are equal, and a null entry sorts before any
        // non-null one.
        if (o1 == o2) return 0;
        if (o1 == null) return -1;
        if (o2 == null) return 1;
        int result = 0;
        if (result == 0) result = cmp(o1.getNummer(), o2.getNummer());
        // Id only decides when both numbers are equal or both are null.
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
     * synchronized ensures the lazy creation happens only once, even when the first calls arrive
     * concurrently.
     */
    public synchronized static ZaehllisteComparator getInstance() {
        if (instance == null)
            instance = new ZaehllisteComparator();
        return instance;
    }
}
