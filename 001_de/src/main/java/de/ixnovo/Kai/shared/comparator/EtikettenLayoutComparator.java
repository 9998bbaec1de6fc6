/*
 * Orders EtikettenLayout objects by mandant, then etityp, then etilay, then buckr, then id, moving
 * to the next key only when all earlier ones tie. A null object sorts before a non-null one.
 * Because the constructor is private, getInstance hands out the one shared comparator.
 */
package de.ixnovo.Kai.shared.comparator;

import de.ixnovo.Kai.pojo.EtikettenLayout;

import java.util.Comparator;

public class EtikettenLayoutComparator implements Comparator<EtikettenLayout> {

  private static EtikettenLayoutComparator instance = null;

  private EtikettenLayoutComparator() {
    super();
  }

  public int compare(EtikettenLayout o1, EtikettenLayout o2) {
    if (o1 == null)
      return -1;
    if (o2 == null)
      return 1;

    int result = o1.getMandant().compareTo(o2.getMandant());
    if (result == 0) {
      result = o1.getEtityp().compareTo(o2.getEtityp());
      if (result == 0) {
        result = o1.getEtilay().compareTo(o2.getEtilay());
        if ((result == 0)) {
          // A missing buckr sorts ahead of a set one. The id comparison after it keeps two layouts
          // with equal keys from comparing as 0.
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
    }
    return result;
  }

  public synchronized static EtikettenLayoutComparator getInstance() {
    if (instance == null)
      instance = new EtikettenLayoutComparator();
    return instance;
  }

}
