/*
 * Sorts PrintOptions by doccat, then by name, and shares one lazily created instance.
 */
package de.ixnovo.Kai.shared.comparator;

import de.ixnovo.Kai.pojo.PrintOptions;

import java.util.Comparator;

public class PrintOptionsComparator implements Comparator<PrintOptions> {

    private static PrintOptionsComparator instance = null;

    private PrintOptionsComparator() {
        super();
    }

    @Override
    public int compare(PrintOptions o1, PrintOptions o2) {
        if(o1 == null) return -1;
        if(o2 == null) return 1;
        // String.valueOf turns a null doccat into "null", which is then compared as ordinary text
        // instead of failing.
        int doccatCmp = String.valueOf(o1.getDoccat()).compareTo(String.valueOf(o2.getDoccat()));
        if(doccatCmp != 0) return doccatCmp;
        return o1.getName().compareTo(o2.getName());
    }

    public synchronized static PrintOptionsComparator getInstance() {
        if(instance == null) {
            instance = new PrintOptionsComparator();
        }
        return instance;
    }

}
