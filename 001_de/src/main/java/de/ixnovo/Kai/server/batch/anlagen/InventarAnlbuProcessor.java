/*
 * Turns each inventory item into a sorted map of asset table field values for a batch step. The
 * constructor picks the export or dialog table by mode and loads its key and data field
 * definitions once. For each item, process builds fresh field objects from those definitions and
 * overlays the item's free field values. It then copies "source" links, runs the formulas and
 * returns the table fields together with the item's number and id. An item whose field A0001 is
 * not "J" yields null, which Spring Batch treats as filtering the item out.
 */
package de.ixnovo.Kai.server.batch.anlagen;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.PojoConverter;
import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.Kai.freeItems.AnlTabField;
import de.ixnovo.Kai.freeItems.FormelFunctions;
import de.ixnovo.Kai.freeItems.FormelParser;
import de.ixnovo.Kai.freeItems.FreeItem;
import de.ixnovo.Kai.freeItems.FreeItemException;
import de.ixnovo.Kai.pojo.AnlTab;
import de.ixnovo.Kai.pojo.AnlTabFeldDef;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Inventar;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.springframework.batch.item.ItemProcessor;

public class InventarAnlbuProcessor
        implements ItemProcessor<Inventar, Map<String, Object>> {
    private final ServiceProvider serviceProvider;
    private final User user;
    private final Buchungskreis buckr;
    private final List<AnlTabFeldDef> atfdList;

    /**
     * Only "Export" and "Dialog" select a table. Any other mode, or a lookup that returns null,
     * ends in a ServiceException, so a processor never exists without field definitions.
     */
    public InventarAnlbuProcessor(ServiceProvider serviceProvider, User user, Buchungskreis buckr, String applmode)
            throws ServiceException {
        this.serviceProvider = serviceProvider;
        this.user = user;
        this.buckr = buckr;
        // eventuell existiert ein Export- oder Dialog-Tableau
        AnlTab anlTab = null;
        if ("Export".equals(applmode))
            anlTab = serviceProvider.getAnlagenTableauService().getAnlTab(user, buckr, buckr.getExporttab());
        else if ("Dialog".equals(applmode))
            anlTab = serviceProvider.getAnlagenTableauService().getAnlTab(user, buckr, buckr.getDialogtab());
        if (anlTab != null)
            atfdList = serviceProvider.getAnlagenTableauService().getAnlTabFeldDefs(user, buckr, anlTab, "//feld[@isPKey='X'] | //feld[@isData='X']", true);
        else
            throw new ServiceException("Zum Abgleich ist ein " + applmode + "-Tableau erforderlich.");
    }

    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Object> process(Inventar item) throws Exception {
        // A TreeMap keeps the output keys sorted; "nummer" and "invid" sit in the same key space
        // as the field names.
        Map<String, Object> result = new TreeMap<>();
        result.put("nummer", item.getNummer());
        result.put("invid", item.getId());

        // PublicMiddleKeys mit dem Buckr verheiraten
        if (item.getMandant() == null)
            item.setMandant(buckr.getMandant());
        if (item.getBuckr() == null)
            item.setBuckr(buckr.getBuckr());

        // das Tableau ist massgebend, nicht das Inventar
        Map<String, FreeItem> fiMap = atfdList.stream()
                .collect(Collectors.toMap(AnlTabFeldDef::getFieldname, v -> {
                    try {
                        return new AnlTabField(v);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }, (k1, k2) -> k1, TreeMap::new));

        // jetzt die ermittelten Daten mit denen im Inventar überschreiben
        serviceProvider.getInventarService().getFreifelder(user, item, false, false).forEach(ff1 -> {
            // Inventory free fields pass their value to table fields that share a name; other
            // free fields are added as plain FreeItems, which the output loop below skips.
            try {
                FreeItem fi1 = new FreeItem(ff1);
                fi1.setStringValue(ff1.getStringValue());
                FreeItem existing = fiMap.get(fi1.getName());
                if (existing instanceof AnlTabField)
                    existing.setStringValue(ff1.getStringValue());
                else
                    fiMap.put(fi1.getName(), fi1);
            } catch (Exception e1) {
                throw new RuntimeException(e1);
            }
        });

        // eventuell vorhandene Verknüpfungen "feld.source" zu bestehenden AnlTabFields übertragen
        // Unterstützt allerdings nicht "ft.tf.source"
        for (FreeItem fi : fiMap.values())
        {
            // Only fields of category "Werte" or "Werte2" copy from their source, and a source
            // name missing from the map leaves the value as it is. Because this runs after the
            // overlay, the copy sees inventory values.
            if (fi instanceof AnlTabField && (fi.getKategorie().equals("Werte") || fi.getKategorie().equals("Werte2")))
            {
                if (!((AnlTabField) fi).getSource().isEmpty())
                {
                    FreeItem sourceFi = fiMap.get(((AnlTabField) fi).getSource());
                    if (sourceFi != null)
                        fi.setStringValue(sourceFi.getStringValue());
                }
            }
        }

        // The formula functions are given the item converted to a DtaInv data group.
        // computeAllFormeln works on the same map, so computed fields overwrite the values set
        // above.
        FormelParser fp = new FormelParser();
        FormelFunctions ff = new FormelFunctions(serviceProvider, user, buckr,
                PojoConverter.convertToDataGroup(item, DtaInv.class));

        try {
            fp.init(fiMap, ff);
            fp.computeAllFormeln(false);
        } catch (FreeItemException e) {
            // Formula errors surface as ServiceException and fail the item.
            throw new ServiceException(e);
        }

        // Only AnlTabField entries are written out; plain inventory free fields are left out of
        // the result.
        for (FreeItem fi : fiMap.values()) {
            if (fi instanceof AnlTabField atf) {

                // Import/Export-Kennzeichen prüfen
                if (atf.getName().equals("A0001") && !atf.getStringValue().trim().equalsIgnoreCase("J")) {
                    return null;
                }

                // The map value is the AnlTabField object itself, not its string value.
                result.put(atf.getName(), atf);
            }
        }

        return result;
    }
}
