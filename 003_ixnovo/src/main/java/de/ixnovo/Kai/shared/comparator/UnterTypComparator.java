/*
 * Orders UnterTyp objects by mandant, then buckr, untertyp, haupttyp and finally id; each later
 * key is only consulted when all earlier ones tie. A null first argument sorts before the other,
 * and a null second argument after it. getInstance hands out one shared instance.
 */
package de.ixnovo.Kai.shared.comparator;

import de.ixnovo.Kai.pojo.UnterTyp;

import java.util.Comparator;

/**
 * Sortierung von {@link de.ixnovo.Kai.pojo.UnterTyp}
 */
public class UnterTypComparator implements Comparator<UnterTyp> {

    private static UnterTypComparator instance = null;

    private UnterTypComparator() {}

    @Override
    public int compare(UnterTyp o1, UnterTyp o2) {
        if(o1 == null) return -1;
        if(o2 == null) return 1;
        int result = o1.getMandant().compareTo(o2.getMandant());
        if(result == 0) {
            result = o1.getBuckr().compareTo(o2.getBuckr());
            if(result == 0) {
                result = o1.getUntertyp().compareTo(o2.getUntertyp());
                if(result == 0) {
                    result = o1.getHaupttyp().compareTo(o2.getHaupttyp());
                    if (result == 0) {
                        result = o1.getId().compareTo(o2.getId());
                    }
                }
            }
        }
        return result;
    }

    /**
     * Lazy creation under synchronized, so concurrent first calls still get the same instance.
     */
    public synchronized static UnterTypComparator getInstance() {
        if(instance == null) {
            instance = new UnterTypComparator();
        }
        return instance;
    }

}
