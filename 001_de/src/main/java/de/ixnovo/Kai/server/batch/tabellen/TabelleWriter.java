/*
 * Applies one imported table entry per call by mode. Outside INSERT, the stored entry is found by
 * loading all tables of the job's Buchungskreis and keeping the first whose Buckr and six keys
 * match after trimming. Its id is then set on the row. INSUPD always saves. UPDATE and DELETE need
 * a match and otherwise raise a ServiceException that names the keys joined with "/".
 */
package de.ixnovo.Kai.server.batch.tabellen;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Tabelle;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.batch.PojoWriter;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.shared.enumeration.ImportMode;

import java.util.Objects;
import java.util.Optional;

/**
 * Writes imported table entries by mode; an entry is identified by its six keys within the
 * Buchungskreis.
 */
public class TabelleWriter extends PojoWriter<Tabelle> {

    public TabelleWriter(String name, ServiceProvider serviceProvider, User user, Buchungskreis buckr, ImportMode mode) {
        super(name, serviceProvider, user, buckr, mode);
    }

    @Override
    public void writeItem(Tabelle value) throws Exception {
        if (mode == ImportMode.INSERT) {
            serviceProvider.getTabellenService().saveTabelle(user, value);
        } else {
            // The stored id makes UPDATE and INSUPD overwrite the existing entry.
            Tabelle origValue = serviceProvider.getTabellenService().getAllTabellen(user, buckr, false).stream()
                    .filter(t -> isSameKey(t, value))
                    .findFirst()
                    .orElse(null);
            // Resets the id to null when nothing matches, so an id from the import row is never
            // kept.
            value.setId(origValue != null ? origValue.getId() : null);
            if (mode == ImportMode.INSUPD) {
                serviceProvider.getTabellenService().saveTabelle(user, value);
            } else {
                // Past this check a stored entry exists; modes other than UPDATE and DELETE then
                // do nothing.
                if (value.getId() == null)
                    throw new ServiceException("Tabelleneintrag " + getKeyString(value) + " nicht vorhanden.");
                if (mode == ImportMode.UPDATE) {
                    serviceProvider.getTabellenService().saveTabelle(user, value);
                } else if (mode == ImportMode.DELETE) {
                    serviceProvider.getTabellenService().deleteTabelle(user, value, true);
                }
            }
        }
    }

    /**
     * Keys are compared trimmed; null and blank count as equal.
     */
    private static boolean isSameKey(Tabelle t1, Tabelle t2) {
        // Buckr takes part in the match as well. Example: key1 " AB " matches "AB", and a null
        // key2 matches "  ".
        return Objects.equals(trim(t1.getBuckr()), trim(t2.getBuckr()))
                && Objects.equals(trim(t1.getKey1()), trim(t2.getKey1()))
                && Objects.equals(trim(t1.getKey2()), trim(t2.getKey2()))
                && Objects.equals(trim(t1.getKey3()), trim(t2.getKey3()))
                && Objects.equals(trim(t1.getKey4()), trim(t2.getKey4()))
                && Objects.equals(trim(t1.getKey5()), trim(t2.getKey5()))
                && Objects.equals(trim(t1.getKey6()), trim(t2.getKey6()));
    }

    private static String trim(String s) {
        // Maps null to "" before trimming, so the result is never null.
        return Optional.ofNullable(s).orElse("").trim();
    }

    private static String getKeyString(Tabelle t) {
        // Key 1 always opens the string, even when it is empty.
        StringBuilder sb = new StringBuilder(trim(t.getKey1()));
        for (String key : new String[]{t.getKey2(), t.getKey3(), t.getKey4(), t.getKey5(), t.getKey6()}) {
            // Blank keys are skipped without leaving a gap. Example: keys "A", null, "C" with the
            // rest blank give "A/C".
            if (!trim(key).isEmpty())
                sb.append("/").append(trim(key));
        }
        return sb.toString();
    }
}
