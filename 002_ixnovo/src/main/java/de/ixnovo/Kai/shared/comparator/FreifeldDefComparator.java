/*
 * A singleton comparator that orders FreifeldDef by pos, then by name. Null objects and null field
 * values sort before any value.
 */
package de.ixnovo.Kai.shared.comparator;

import de.ixnovo.Kai.pojo.FreifeldDef;

import java.util.Comparator;

/**
 * Sortiert Freifelddefinitionen nach Position und Name; gleiche Namen an gleicher Position gelten als gleich.
 */
public class FreifeldDefComparator implements Comparator<FreifeldDef> {

    private static FreifeldDefComparator instance = null;

    private FreifeldDefComparator() {
    }

    @Override
    public int compare(FreifeldDef o1, FreifeldDef o2) {
        if (o1 == o2) return 0;
        if (o1 == null) return -1;
        if (o2 == null) return 1;
        int result = 0;
        // Position decides first, and the name only breaks ties: pos 1 "Z" comes before pos 2 "A".
        if (result == 0) result = cmp(o1.getPos(), o2.getPos());
        if (result == 0) result = cmp(o1.getName(), o2.getName());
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

    /**
     * Creation is synchronized, so threads calling at the same moment still share one instance.
     */
    public synchronized static FreifeldDefComparator getInstance() {
        if (instance == null)
            instance = new FreifeldDefComparator();
        return instance;
    }
}
