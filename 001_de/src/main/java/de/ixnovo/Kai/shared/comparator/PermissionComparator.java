/*
 * Orders Permission objects by mandant, then userid, then buckr, sorts a null object first, and
 * hands out one shared comparator through getInstance.
 */
package de.ixnovo.Kai.shared.comparator;

import de.ixnovo.Kai.pojo.Permission;

import java.util.Comparator;
import java.util.Optional;

public class PermissionComparator implements Comparator<Permission>
{
    private static PermissionComparator instance = null;

    private PermissionComparator() { super(); }

    @Override
    public int compare(Permission o1, Permission o2) {
        if(o1==null)
            return -1;
        if(o2==null)
            return 1;

        // Optional.ofNullable(...).orElse("") turns a null field into the empty string, so null
        // and "" compare equal and both sort before any other text.
        int result = Optional.ofNullable(o1.getMandant()).orElse("").compareTo(Optional.ofNullable(o2.getMandant()).orElse(""));
        if(result==0)
            result = Optional.ofNullable(o1.getUserid()).orElse("").compareTo(Optional.ofNullable(o2.getUserid()).orElse(""));
        if(result==0)
            result = Optional.ofNullable(o1.getBuckr()).orElse("").compareTo(Optional.ofNullable(o2.getBuckr()).orElse(""));

        // No id tiebreak follows, so permissions equal in all three fields compare as 0, and a
        // sorted set keeps only one of them.
        return result;
    }

    public synchronized static PermissionComparator getInstance() {
        if(instance==null)
            instance = new PermissionComparator();
        return instance;
    }
}
