/*
 * Orders column infos by two string keys and treats null values as empty, so null keys never make
 * a sort throw.
 */
package de.ixnovo.Annotations;

import java.util.Comparator;

/**
 * Ordnet JTable-Spalten nach dem Spaltenschluessel, bei gleichem Schluessel nach dem Feldnamen.
 */
public class JTablePojoFieldInfoComparator implements Comparator<JTablePojoFieldInfo> {

    /**
     * Shared instance; the comparator holds no state, so one object serves every caller.
     */
    private static final JTablePojoFieldInfoComparator instance = new JTablePojoFieldInfoComparator();

    public static JTablePojoFieldInfoComparator getInstance() {
        return instance;
    }

    @Override
    public int compare(JTablePojoFieldInfo o1, JTablePojoFieldInfo o2) {
        int result = nvl(o1.getSpaltenKey()).compareTo(nvl(o2.getSpaltenKey()));
        if (result == 0) {
            result = nvl(o1.getPojoFieldName()).compareTo(nvl(o2.getPojoFieldName()));
        }
        return result;
    }

    /**
     * Maps null to the empty string, so a null key sorts before any non-empty key and ties with an
     * empty one.
     */
    private static String nvl(String s) {
        return s == null ? "" : s;
    }

}
