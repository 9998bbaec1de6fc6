/*
 * A singleton comparator that orders strings by their trimmed text, ignoring case, and breaks ties
 * by exact comparison. Null sorts first.
 */
package de.ixnovo.Kai.shared.comparator;

import java.util.Comparator;

/**
 * Sortiert Buchungskreis-Schlüssel (Texte) ohne Beachtung von Leerzeichen am Rand und
 * Groß-/Kleinschreibung.
 */
public class BuckrStringComparator implements Comparator<String> {

    private static BuckrStringComparator instance = null;

    private BuckrStringComparator() {
    }

    @Override
    public int compare(String o1, String o2) {
        if (o1 == o2) return 0;
        if (o1 == null) return -1;
        if (o2 == null) return 1;
        int result = o1.trim().compareToIgnoreCase(o2.trim());
        // " A" and "a" tie after trimming and ignoring case, so compareTo on the raw strings
        // decides. Only identical strings compare as 0.
        if (result == 0)
            result = o1.compareTo(o2);
        return result;
    }

    public synchronized static BuckrStringComparator getInstance() {
        if (instance == null)
            instance = new BuckrStringComparator();
        return instance;
    }
}
