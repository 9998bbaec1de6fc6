/*
 * Orders EtikettenTyp objects by mandant, then etityp, then buckr, then id, moving to the next key
 * only on a tie, and sorts a null object first. With a private constructor, getInstance is the
 * only source of the comparator; it is synchronized, so concurrent first calls still create one
 * instance.
 */
package de.ixnovo.Kai.shared.comparator;

import de.ixnovo.Kai.pojo.EtikettenTyp;

import java.util.Comparator;

public class EtikettenTypComparator implements Comparator<EtikettenTyp> {

  private static EtikettenTypComparator instance = null;

  private EtikettenTypComparator() {
    super();
  }

  public int compare(EtikettenTyp o1, EtikettenTyp o2) {
    if (o1 == null)
      return -1;
    if (o2 == null)
      return 1;

    int result = o1.getMandant().compareTo(o2.getMandant());
    if (result == 0) {
      result = o1.getEtityp().compareTo(o2.getEtityp());
      if ((result == 0)) {
        // A null buckr sorts ahead of a set one.
        if ((o1.getBuckr() == null) && (o2.getBuckr() != null))
          return -1;
        else if ((o2.getBuckr() == null) && (o1.getBuckr() != null))
          return 1;
        else if ((o2.getBuckr() != null) && (o2.getBuckr() != null))
          result = o1.getBuckr().compareTo(o2.getBuckr());
        if (result == 0)
          result = o1.getId().compareTo(o2.getId());
      }
    }
    return result;
  }

  public synchronized static EtikettenTypComparator getInstance() {
    if (instance == null)
      instance = new EtikettenTypComparator();
    return instance;
  }

}
