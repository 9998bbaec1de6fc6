/*
 * Orders connections by the compare string of their key name to sort the connection list;
 * getInstance lazily creates one shared instance under a lock.
 */
package de.ixnovo.Kai.client.verbindungen;

import de.ixnovo.Kai.data.DtaConnection;

import java.util.Comparator;

public class DtaConnectionComparator implements Comparator<DtaConnection> {
    private DtaConnectionComparator() {
    }

    private static DtaConnectionComparator instance;

    @Override
    public int compare(DtaConnection o1, DtaConnection o2) {
        // A null connection sorts first.
        if(o1==null)
            return -1;
        if(o2==null)
            return 1;
        return o1.pKey.name.toCompareString().compareTo(o2.pKey.name.toCompareString());
    }

    public static synchronized DtaConnectionComparator getInstance() {
        if(instance == null)
            instance = new DtaConnectionComparator();
        return instance;
    }
}
