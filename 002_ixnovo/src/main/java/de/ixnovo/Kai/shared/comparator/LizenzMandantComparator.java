/*
 * A singleton comparator that orders LizenzMandant by name. Null objects and null names sort
 * first.
 */
package de.ixnovo.Kai.shared.comparator;

import de.ixnovo.Kai.pojo.LizenzMandant;

import java.util.Comparator;

/**
 * Sortiert die Mandanten einer Lizenz nach Name.
 */
public class LizenzMandantComparator implements Comparator<LizenzMandant> {

    private static LizenzMandantComparator instance = null;

    private LizenzMandantComparator() {
    }

    @Override
    public int compare(LizenzMandant o1, LizenzMandant o2) {
        if (o1 == o2) return 0;
        if (o1 == null) return -1;
        if (o2 == null) return 1;
        int result = 0;
        // Two entries with the same name compare as 0, so a TreeSet or TreeMap using this
        // comparator keeps only one of them.
        if (result == 0) result = cmp(o1.getName(), o2.getName());
        return result;
    }

    private static <C extends Comparable<C>> int cmp(C c1, C c2) {
        // null steht vor jedem Wert
        if (c1 == null) return c2 == null ? 0 : -1;
        if (c2 == null) return 1;
        return c1.compareTo(c2);
    }

    /**
     * Lazy creation under synchronization, so every caller gets the same instance.
     */
    public synchronized static LizenzMandantComparator getInstance() {
        if (instance == null)
            instance = new LizenzMandantComparator();
        return instance;
    }
}
