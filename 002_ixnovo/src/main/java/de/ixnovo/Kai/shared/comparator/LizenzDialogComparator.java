/*
 * Orders license dialog nodes (mandants, their versions and the versions' features) by building a
 * fixed 1024-byte signature string per node and comparing those strings. Each level writes its
 * fields at fixed offsets and leaves the other bytes zero, so a node sorts directly before its own
 * children.
 */
package de.ixnovo.Kai.shared.comparator;

import de.ixnovo.Kai.pojo.LizenzFeature;
import de.ixnovo.Kai.pojo.LizenzMandant;
import de.ixnovo.Kai.pojo.LizenzVersion;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.Comparator;

public class LizenzDialogComparator implements Comparator<Serializable> {

    private static LizenzDialogComparator instance = null;

    private LizenzDialogComparator() {
        super();
    }

    /**
     * Pads ids to at least two digits, so ids 7 and 12 become "07" and "12" and compare in numeric
     * order up to 99.
     */
    private static DecimalFormat df = new DecimalFormat("00");

    private String createSignature(Object o) {
        byte[] result = new byte[1024];

        // Layout: name bytes from offset 0, bezeichnung from offset 4 (overwriting the name from
        // its fifth byte on), version id at 104, feature id at 120.
        if (o instanceof LizenzMandant) {
            LizenzMandant m = (LizenzMandant) o;

            byte[] b1 = m.getName().getBytes();
            System.arraycopy(b1, 0, result, 0, b1.length);
            byte[] b2 = m.getBezeichnung().getBytes();
            System.arraycopy(b2, 0, result, 4, b2.length);

        } else if (o instanceof LizenzVersion) {
            LizenzVersion v = (LizenzVersion) o;

            byte[] b1 = v.getParent().getName().getBytes();
            System.arraycopy(b1, 0, result, 0, b1.length);
            byte[] b2 = v.getParent().getBezeichnung().getBytes();
            System.arraycopy(b2, 0, result, 4, b2.length);
            // A version of mandant M fills M's bytes plus its id at 104, where M itself has zero
            // bytes, so M's signature is the smaller one.
            byte[] b3 = df.format(v.getId()).getBytes();
            System.arraycopy(b3, 0, result, 104, b3.length);

        } else if (o instanceof LizenzFeature) {
            LizenzFeature f = (LizenzFeature) o;

            byte[] b1 = f.getParent().getParent().getName().getBytes();
            System.arraycopy(b1, 0, result, 0, b1.length);
            byte[] b2 = f.getParent().getParent().getBezeichnung().getBytes();
            System.arraycopy(b2, 0, result, 4, b2.length);
            byte[] b3 = df.format(f.getParent().getId()).getBytes();
            System.arraycopy(b3, 0, result, 104, b3.length);
            byte[] b4 = df.format(f.getId()).getBytes();
            System.arraycopy(b4, 0, result, 120, b4.length);
        }

        // Unwritten positions stay zero and become NUL characters, which sort below any digit or
        // letter.
        return new String(result);
    }

    @Override
    public int compare(Serializable o1, Serializable o2) {
        if (o1 == null)
            return -1;
        if (o2 == null)
            return 1;

        return createSignature(o1).compareTo(createSignature(o2));
    }

    public synchronized static LizenzDialogComparator getInstance() {
        if (instance == null) {
            instance = new LizenzDialogComparator();
        }
        return instance;
    }

}
