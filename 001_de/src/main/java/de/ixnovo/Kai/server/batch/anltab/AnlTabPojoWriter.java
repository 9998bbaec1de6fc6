/*
 * Applies imported field definitions to one table. The constructor loads the table's current
 * definitions once into a map keyed by field name. Each written item is then checked against the
 * table's application ID and mode and completed from the matching stored definition. It is then
 * inserted, updated or deleted according to the import mode.
 */
package de.ixnovo.Kai.server.batch.anltab;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.AnlTab;
import de.ixnovo.Kai.pojo.AnlTabFeldDef;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.batch.PojoWriter;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.shared.enumeration.ImportMode;

import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * PojoWriter für Anlagentableau-Felder
 *
 */
public class AnlTabPojoWriter extends PojoWriter<AnlTabFeldDef> {

    private final AnlTab anlTab;
    /**
     * Sorted by field name, and on duplicate names the first definition wins. It is filled once in
     * the constructor and never changed, so definitions saved during the run are not found in it.
     */
    private final Map<String, AnlTabFeldDef> atfMap;

    public AnlTabPojoWriter(
            String name,
            ServiceProvider serviceProvider,
            User user, Buchungskreis buckr,
            AnlTab anlTab,
            ImportMode mode) throws ServiceException {
        super(name, serviceProvider, user, buckr, mode);
        this.anlTab = anlTab;
        this.atfMap = serviceProvider.getAnlagenTableauService().getAnlTabFeldDefs(user, buckr, anlTab, "//feld", true).stream()
                .collect(Collectors.toMap(AnlTabFeldDef::getFieldname, v -> v, (k1, k2) -> k1, TreeMap::new));
    }

    @Override
    public void writeItem(AnlTabFeldDef value) throws Exception {
        // The table name is always taken from the table, whatever the row held, so that the lookup
        // and the saves below target this table.
        value.setTabname(anlTab.getTabname());
        validateAnlTabFeldDef(value);

        if (value.getFieldname() != null) {
            // fill remaining fields from template, if available
            AnlTabFeldDef template = atfMap.get(value.getFieldname());
            if ((value.getFieldname().startsWith("A") || value.getFieldname().startsWith("I")) && template == null) {
                throw new ServiceException("Anlagentableau-Feld " + value.getFieldname() + " nicht vorhanden.");
            }
            if (template != null) {
                // For a known field, the stored description and format attributes replace whatever
                // the row carried.
                value.setBezeichnung(template.getBezeichnung());
                value.setDatatyp(template.getDatatyp());
                value.setLen(template.getLen());
                value.setScale(template.getScale());
                value.setWiththousandseparator(template.getWiththousandseparator());
                value.setWithleadingzeroes(template.getWithleadingzeroes());
                value.setBlankwhenzeroes(template.getBlankwhenzeroes());
                value.setWithsign(template.getWithsign());
                value.setKeyformat(template.getKeyformat());
                value.setFillchar(template.getFillchar());
                value.setAlignment(template.getAlignment());
                value.setDateformat(template.getDateformat());
            }
        }
        // let mode decide what to do
        if (mode == ImportMode.INSERT) {
            serviceProvider.getAnlagenTableauService().saveAnlTabFeldDef(user, value);
        } else {
            AnlTabFeldDef origValue = serviceProvider.getAnlagenTableauService().getAnlTabFeldDef(user, buckr, value.getTabname(), value.getFieldname());
            // Copies the stored definition's id onto the item, or clears it to null when no
            // definition with this table and field name is stored.
            value.setId(origValue == null ? null : origValue.getId());
            if (mode == ImportMode.INSUPD) {
                serviceProvider.getAnlagenTableauService().saveAnlTabFeldDef(user, value);
            } else {
                // UPDATE and DELETE require a stored definition. A mode other than INSERT, INSUPD,
                // UPDATE or DELETE passes this check and writes nothing.
                if (value.getId() == null) {
                    throw new ServiceException("Anlagentableau-Feld " + value.getFieldname() + " nicht vorhanden.");
                }
                if (mode == ImportMode.UPDATE) {
                    serviceProvider.getAnlagenTableauService().saveAnlTabFeldDef(user, value);
                } else if (mode == ImportMode.DELETE) {
                    serviceProvider.getAnlagenTableauService().deleteAnlTabFeldDef(user, value);
                }
            }
        }
    }

    /**
     * Rejects a row with a blank application ID, a missing mode, or an ID or mode unequal to the
     * table's own. The comparison uses equals on the table's values, so those values must be
     * non-null.
     */
    private void validateAnlTabFeldDef(AnlTabFeldDef value) throws ServiceException {
        if (value.getApplId() == null || value.getApplId().isBlank()) {
            throw new ServiceException("Appl-ID erforderlich.");
        }
        if (value.getApplMode() == null) {
            throw new ServiceException("Modus erforderlich.");
        }
        if (!anlTab.getApplid().equals(value.getApplId())) {
            throw new ServiceException("Appl-ID unterschiedlich (" + value.getApplId() + "<>" + anlTab.getApplid() + ").");
        }
        if (!anlTab.getApplmode().equals(value.getApplMode())) {
            throw new ServiceException("Modus unterschiedlich (" + value.getApplMode() + "<>" + anlTab.getApplmode() + ").");
        }
    }
}
