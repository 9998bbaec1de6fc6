/*
 * Writes chunks of asset field maps by creating one asset per item and, when the item names an
 * inventory number, linking that inventory to the new asset. The constructor resolves the client,
 * the dialog tableau's application id and its key field definitions once. write then uses these to
 * turn each returned asset key into a key map for the link.
 */
package de.ixnovo.Kai.server.batch.anlagen;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.freeItems.AnlTabField;
import de.ixnovo.Kai.freeItems.FreeItemException;
import de.ixnovo.Kai.pojo.AnlTab;
import de.ixnovo.Kai.pojo.AnlTabFeldDef;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Inventar;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.springframework.batch.item.Chunk;
import org.springframework.batch.item.support.AbstractItemStreamItemWriter;

/**
 * ItemWriter, der Anlagen anlegt.
 */
public class AnlagenAnlbuWriter extends AbstractItemStreamItemWriter<Map<String, Object>> {
    private final ServiceProvider serviceProvider;
    private final User user;
    private final Buchungskreis buckr;
    private final Mandant mandant;
    private final String applid;
    private final Map<String, AnlTabField> atfPKeyMap;

    public AnlagenAnlbuWriter(String name, ServiceProvider serviceProvider, User user, Buchungskreis buckr) throws ServiceException {
        setName(name);
        this.serviceProvider = serviceProvider;
        this.user = user;
        this.buckr = buckr;
        this.mandant = serviceProvider.getMandantenService().getMandant(user, buckr.getMandant());

        AnlTab anlTab = serviceProvider.getAnlagenTableauService().getDialogTableau(user, buckr);
        this.applid = anlTab.getApplid();

        // Only primary-key fields are loaded, sorted by field name. When two definitions share a
        // name, the first one is kept.
        List<AnlTabFeldDef> atfPKeyList = serviceProvider.getAnlagenTableauService().getAnlTabFeldDefs(user, buckr, anlTab,
                "//feld[@isPKey='X']", false);
        atfPKeyMap = atfPKeyList.stream()
                .collect(Collectors.toMap(AnlTabFeldDef::getFieldname, v -> {
                    try {
                        return new AnlTabField(v);
                    } catch (FreeItemException e) {
                        throw new RuntimeException(e);
                    }
                }, (k1, k2) -> k1, TreeMap::new));
    }

    @Override
    public void write(Chunk<? extends Map<String, Object>> chunk) throws Exception {
        for (Map<String, Object> value : chunk.getItems()) {
            String invNum = (String) value.get("nummer");
            // Items without "nummer" only create the asset; with one, the inventory must exist or
            // the chunk fails before the asset is created.
            Inventar inv = invNum == null ? null : serviceProvider.getInventarService().getInventar(user, buckr.getMandant(), buckr.getBuckr(), invNum);
            if (invNum != null && inv == null) throw new ServiceException("Inventar " + buckr.getBuckr() + "/" + invNum + " nicht vorhanden.");

            // createAnlage returns the new asset's key as a string, which is converted into a
            // sorted map using the key field definitions.
            String anlKey = serviceProvider.getAnlagenService().createAnlage(user, buckr, value);
            Map<String, Object> anlPKey = new TreeMap<>(Methods.key2Map(anlKey, atfPKeyMap));

            // The inventory is linked to the new asset under the tableau's application id and the
            // client. Assets created without an inventory number stay unlinked.
            if (inv != null) {
                serviceProvider.getInventarService()
                        .setAnlbuZuo(user, mandant, false, applid, anlPKey, List.of(inv.getId()), null, null);
            }
        }
    }
}
