/*
 * A singleton comparator for lists that mix Mandant and Buchungskreis objects. It groups them by
 * mandant key, puts each Mandant before its Buchungskreise and orders those by buckr. Any other
 * element type makes getMandant throw IllegalArgumentException, so such a list cannot be sorted
 * with it.
 */
package de.ixnovo.Kai.shared.comparator;

import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Mandant;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Sortiert Mandanten und Buchungskreise in einer Liste: nach Mandant, der Mandant vor seinen
 * Buchungskreisen, die Buchungskreise nach ihrem Schlüssel.
 */
public class MandantBuckrComparator implements Comparator<Serializable> {

    private static MandantBuckrComparator instance = null;

    private MandantBuckrComparator() {
    }

    @Override
    public int compare(Serializable o1, Serializable o2) {
        if (o1 == o2) return 0;
        if (o1 == null) return -1;
        if (o2 == null) return 1;
        int result = cmp(getMandant(o1), getMandant(o2));
        if (result == 0) {
            // der Mandant steht vor seinen Buchungskreisen
            boolean b1 = o1 instanceof Buchungskreis;
            boolean b2 = o2 instanceof Buchungskreis;
            // Mandant "01" against a Buchungskreis of "01": the keys are equal, b1 is false and b2
            // is true, so the result is -1 and the Mandant comes first.
            if (b1 != b2)
                return b1 ? 1 : -1;
            // Two Buchungskreise compare their buckr with plain compareTo, which keeps case and
            // spaces. Two Mandants with equal keys stay at 0.
            if (b1)
                result = cmp(((Buchungskreis) o1).getBuckr(), ((Buchungskreis) o2).getBuckr());
        }
        return result;
    }

    private static String getMandant(Serializable o) {
        if (o instanceof Mandant)
            return ((Mandant) o).getMandant();
        if (o instanceof Buchungskreis)
            return ((Buchungskreis) o).getMandant();
        throw new IllegalArgumentException("Mandant oder Buchungskreis erwartet: " + o.getClass().getName());
    }

    private static int cmp(String c1, String c2) {
        // Null mandant and buckr values sort before any value.
        if (c1 == null) return c2 == null ? 0 : -1;
        if (c2 == null) return 1;
        return c1.compareTo(c2);
    }

    public synchronized static MandantBuckrComparator getInstance() {
        if (instance == null)
            instance = new MandantBuckrComparator();
        return instance;
    }
}
