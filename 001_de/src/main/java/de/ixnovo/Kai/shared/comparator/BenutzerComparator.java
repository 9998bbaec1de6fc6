/*
 * Orders users by Mandant, then user id, then id, with null users and null fields sorted first.
 * getInstance hands out a single shared instance.
 */
package de.ixnovo.Kai.shared.comparator;

import de.ixnovo.Kai.pojo.User;

import java.util.Comparator;

/**
 * Sortiert Benutzer nach Mandant und Kennung.
 */
public class BenutzerComparator implements Comparator<User> {

    /**
     * Created lazily on the first getInstance call; the synchronized getter keeps it to one
     * instance across threads.
     */
    private static BenutzerComparator instance = null;

    private BenutzerComparator() {
    }

    @Override
    public int compare(User o1, User o2) {
        // The same reference, including two nulls, compares equal before any field is read.
        if (o1 == o2) return 0;
        if (o1 == null) return -1;
        if (o2 == null) return 1;
        int result = 0;
        if (result == 0) result = cmp(o1.getMandant(), o2.getMandant());
        if (result == 0) result = cmp(o1.getUserid(), o2.getUserid());
        if (result == 0) result = cmp(o1.getId(), o2.getId());
        return result;
    }

    private static <C extends Comparable<C>> int cmp(C c1, C c2) {
        // null steht vor jedem Wert
        if (c1 == null) return c2 == null ? 0 : -1;
        if (c2 == null) return 1;
        return c1.compareTo(c2);
    }

    public synchronized static BenutzerComparator getInstance() {
        if (instance == null)
            instance = new BenutzerComparator();
        return instance;
    }
}
