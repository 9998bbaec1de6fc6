/*
 * Orders Bereich objects by mandant, then orgeinheit, then bereich, then buckr, then id, each step
 * reached only when all earlier fields compare equal; one lazily created instance is shared
 * through the synchronized getInstance.
 */
package de.ixnovo.Kai.shared.comparator;

import de.ixnovo.Kai.pojo.Bereich;

import java.util.Comparator;

public class BereichComparator implements Comparator<Bereich> {
    
    private static BereichComparator instance = null;

    private BereichComparator() {
    }

    
    @Override
    public int compare(Bereich o1, Bereich o2) {
        // A null first argument sorts first even when the second is also null, so compare(null,
        // null) returns -1.
        if(o1 == null) return -1;
        if(o2 == null) return 1;
        int result = o1.getMandant().compareTo(o2.getMandant());
        if(result == 0) {
            result = o1.getOrgeinheit().compareTo(o2.getOrgeinheit());
            if(result == 0) {
                result = o1.getBereich().compareTo(o2.getBereich());
                if(result == 0) {
                    result = o1.getBuckr().compareTo(o2.getBuckr());
                    if(result == 0) {
                        result = o1.getId().compareTo(o2.getId());
                    }
                }
            }
        }
        return result;
    }

    
    public synchronized static BereichComparator getInstance() {
        if(instance == null) {
            instance = new BereichComparator();
        }
        return instance;
    }

}
