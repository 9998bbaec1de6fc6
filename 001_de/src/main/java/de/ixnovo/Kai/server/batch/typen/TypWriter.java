/*
 * Imports type rows through the type service, following the import mode fixed at construction.
 * Each row arrives as an UnterTyp and writeItem routes it to one of two paths. The Haupttyp path
 * copies the key fields into a new HauptTyp. The Untertyp path first requires the parent Haupttyp
 * to exist and then writes the row object itself. In every mode but INSERT, the stored record is
 * looked up first and its id and Fremdschluessel are copied onto the value to be written.
 */
package de.ixnovo.Kai.server.batch.typen;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.HauptTyp;
import de.ixnovo.Kai.pojo.UnterTyp;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.batch.PojoWriter;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.shared.enumeration.ImportMode;

import java.util.Optional;

/**
 * Writes imported types by mode. A row without Untertyp is a Haupttyp, any other row an Untertyp
 * of its Haupttyp.
 */
public class TypWriter extends PojoWriter<UnterTyp> {

    public TypWriter(String name, ServiceProvider serviceProvider, User user, Buchungskreis buckr, ImportMode mode) {
        super(name, serviceProvider, user, buckr, mode);
    }

    @Override
    public void writeItem(UnterTyp value) throws Exception {
        // Optional maps a null Untertyp to "", so null, "" and whitespace-only values all take the
        // Haupttyp path.
        if (Optional.ofNullable(value.getUntertyp()).orElse("").isBlank()) {
            writeHauptTyp(value);
        } else {
            writeUnterTyp(value);
        }
    }

    private void writeHauptTyp(UnterTyp value) throws Exception {
        HauptTyp ht = new HauptTyp();
        ht.setMandant(value.getMandant());
        ht.setBuckr(value.getBuckr());
        ht.setHaupttyp(value.getHaupttyp());
        ht.setBezeichnung(value.getBezeichnung());
        // INSERT saves without looking up the stored Haupttyp.
        if (mode == ImportMode.INSERT) {
            serviceProvider.getTypService().saveHaupttyp(user, ht);
        } else {
            // The stored id makes UPDATE and INSUPD overwrite the existing Haupttyp.
            HauptTyp origValue = serviceProvider.getTypService().getHaupttyp(user, buckr, ht.getHaupttyp());
            ht.setId(origValue != null ? origValue.getId() : null);
            // The new HauptTyp is built without a Fremdschluessel, so the stored one is carried
            // over to keep the save from dropping it.
            if (origValue != null)
                ht.setFremdschluessel(origValue.getFremdschluessel());
            // INSUPD saves in both cases, so a Haupttyp that is not stored is not an error here.
            if (mode == ImportMode.INSUPD) {
                serviceProvider.getTypService().saveHaupttyp(user, ht);
            } else {
                // UPDATE, DELETE and any other mode reaching this point need a stored record. For
                // example, an UPDATE of a Haupttyp "X" that is not stored throws "Haupttyp X nicht
                // vorhanden."
                if (ht.getId() == null)
                    throw new ServiceException("Haupttyp " + ht.getHaupttyp() + " nicht vorhanden.");
                if (mode == ImportMode.UPDATE) {
                    serviceProvider.getTypService().saveHaupttyp(user, ht);
                } else if (mode == ImportMode.DELETE) {
                    serviceProvider.getTypService().deleteHaupttyp(user, ht, true);
                }
            }
        }
    }

    private void writeUnterTyp(UnterTyp value) throws Exception {
        // The parent is looked up in every mode, INSERT included, so an Untertyp is never written
        // under an unknown Haupttyp. The parent found here is also passed to the Untertyp lookup
        // below.
        HauptTyp ht = serviceProvider.getTypService().getHaupttyp(user, buckr, value.getHaupttyp());
        if (ht == null)
            throw new ServiceException("Haupttyp " + value.getHaupttyp() + " nicht vorhanden.");
        if (mode == ImportMode.INSERT) {
            serviceProvider.getTypService().saveUntertyp(user, value);
        } else {
            // The stored id makes UPDATE and INSUPD overwrite the existing Untertyp.
            UnterTyp origValue = serviceProvider.getTypService().getUntertyp(user, buckr, ht, value.getUntertyp());
            // Unlike the Haupttyp path, this changes the incoming row object itself and then saves
            // it.
            value.setId(origValue != null ? origValue.getId() : null);
            if (origValue != null)
                value.setFremdschluessel(origValue.getFremdschluessel());
            if (mode == ImportMode.INSUPD) {
                serviceProvider.getTypService().saveUntertyp(user, value);
            } else {
                // The message names both keys. For Haupttyp A and Untertyp B it reads "Untertyp
                // A/B nicht vorhanden."
                if (value.getId() == null)
                    throw new ServiceException("Untertyp " + value.getHaupttyp() + "/" + value.getUntertyp() + " nicht vorhanden.");
                if (mode == ImportMode.UPDATE) {
                    serviceProvider.getTypService().saveUntertyp(user, value);
                } else if (mode == ImportMode.DELETE) {
                    serviceProvider.getTypService().deleteUntertyp(user, value);
                }
            }
        }
    }
}
