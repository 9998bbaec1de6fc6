/*
 * Writes each imported free field definition through FreifeldDefService according to the import
 * mode. INSERT saves at once. Every other mode first looks for a stored definition with the same
 * trimmed name, Haupttyp and Untertyp and puts its id, or null, on the item. INSUPD then saves
 * either way, while UPDATE and DELETE require a match and throw ServiceException when there is
 * none.
 */
package de.ixnovo.Kai.server.batch.freifelddefs;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.FreifeldDef;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.batch.PojoWriter;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.shared.enumeration.ImportMode;

import java.util.Optional;

/**
 * Writes imported free field definitions by mode; a definition is identified by its name together
 * with Haupttyp and Untertyp within the Buchungskreis.
 */
public class FreifelddefWriter extends PojoWriter<FreifeldDef> {

    public FreifelddefWriter(String name, ServiceProvider serviceProvider, User user, Buchungskreis buckr, ImportMode mode) {
        super(name, serviceProvider, user, buckr, mode);
    }

    @Override
    public void writeItem(FreifeldDef value) throws Exception {
        if (mode == ImportMode.INSERT) {
            // INSERT does no lookup; the item keeps whatever id it was read with.
            serviceProvider.getFreifeldDefService().saveFreifeldDef(user, value, true);
        } else {
            // The stored id makes UPDATE and INSUPD overwrite the existing definition.
            FreifeldDef origValue = serviceProvider.getFreifeldDefService().getAllFreifeldDef(user, buckr, false).stream()
                    .filter(ffd -> trim(ffd.getName()).equals(trim(value.getName()))
                            && trim(ffd.getHaupttyp()).equals(trim(value.getHaupttyp()))
                            && trim(ffd.getUntertyp()).equals(trim(value.getUntertyp())))
                    .findFirst()
                    .orElse(null);
            // The imported id is always overwritten: with a match it becomes the stored id,
            // otherwise null. The stored definitions are loaded again for each item.
            value.setId(origValue != null ? origValue.getId() : null);
            if (mode == ImportMode.INSUPD) {
                serviceProvider.getFreifeldDefService().saveFreifeldDef(user, value, true);
            } else {
                // Only UPDATE and DELETE reach this check.
                if (value.getId() == null)
                    throw new ServiceException("Freifeld " + value.getName() + " nicht vorhanden.");
                if (mode == ImportMode.UPDATE) {
                    serviceProvider.getFreifeldDefService().saveFreifeldDef(user, value, true);
                } else if (mode == ImportMode.DELETE) {
                    serviceProvider.getFreifeldDefService().deleteFreifeldDef(user, value, true, true);
                }
            }
        }
    }

    /**
     * Makes null and surrounding whitespace compare equal: null, "" and " " all become "".
     */
    private static String trim(String s) {
        return Optional.ofNullable(s).orElse("").trim();
    }
}
