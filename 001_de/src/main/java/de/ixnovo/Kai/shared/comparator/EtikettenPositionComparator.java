/*
 * Orders label positions by Mandant, Buchungskreis, label type and layout, then by row and column
 * within the layout, with id last. Null objects and null fields come first, and getInstance hands
 * out one lazily created shared instance.
 */
package de.ixnovo.Kai.shared.comparator;

import de.ixnovo.Kai.pojo.EtikettenPosition;

import java.util.Comparator;

/**
 * Sortiert Etikettenpositionen nach Mandant, Buchungskreis, Typ, Layout und Position (Zeile, dann Spalte).
 */
public class EtikettenPositionComparator implements Comparator<EtikettenPosition> {

    private static EtikettenPositionComparator instance = null;

    private EtikettenPositionComparator() {
    }

    @Override
    public int compare(EtikettenPosition o1, EtikettenPosition o2) {
        if (o1 == o2) return 0;
        if (o1 == null) return -1;
        if (o2 == null) return 1;
        int result = 0;
        if (result == 0) result = cmp(o1.getMandant(), o2.getMandant());
        if (result == 0) result = cmp(o1.getBuckr(), o2.getBuckr());
        if (result == 0) result = cmp(o1.getEtityp(), o2.getEtityp());
        if (result == 0) result = cmp(o1.getEtilay(), o2.getEtilay());
        // Comparing ypos before xpos gives reading order: positions (x,y) = (2,1), (1,2) and (1,1)
        // sort as (1,1), (2,1), (1,2).
        if (result == 0) result = cmp(o1.getYpos(), o2.getYpos());
        if (result == 0) result = cmp(o1.getXpos(), o2.getXpos());
        if (result == 0) result = cmp(o1.getId(), o2.getId());
        return result;
    }

    private static <C extends Comparable<C>> int cmp(C c1, C c2) {
        // null steht vor jedem Wert
        if (c1 == null) return c2 == null ? 0 : -1;
        if (c2 == null) return 1;
        return c1.compareTo(c2);
    }

    public synchronized static EtikettenPositionComparator getInstance() {
        if (instance == null)
            instance = new EtikettenPositionComparator();
        return instance;
    }
}
