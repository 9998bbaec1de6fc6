/*
 * Write listener that checks the formulas of a chunk of imported free field definitions before the
 * writer stores them. It loads the stored free fields of the job's Buchungskreis into a map keyed
 * by name and lays the chunk's definitions over it. It then runs FormelParserNG.checkFormel for
 * every definition with a non-blank formula, so a formula may refer to fields of the same chunk.
 * Any failure is rethrown unchecked, which fails the chunk before the write.
 */
package de.ixnovo.Kai.server.batch.freifelddefs;

import de.ixnovo.Kai.freeItems.FormelFunctionsNG;
import de.ixnovo.Kai.freeItems.FormelParserNG;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Freifeld;
import de.ixnovo.Kai.pojo.FreifeldDef;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.shared.enumeration.ImportMode;

import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.springframework.batch.core.ItemWriteListener;
import org.springframework.batch.item.Chunk;

/**
 * Checks the formulas of the imported free field definitions before they are written, against the
 * stored definitions together with those of the chunk.
 */
public class FreifelddefImportWriteListener implements ItemWriteListener<FreifeldDef> {
    private final ServiceProvider serviceProvider;
    private final User user;
    private final Buchungskreis buckr;
    private final ImportMode mode;

    public FreifelddefImportWriteListener(ServiceProvider serviceProvider, User user, Buchungskreis buckr, ImportMode mode) {
        this.serviceProvider = serviceProvider;
        this.user = user;
        this.buckr = buckr;
        this.mode = mode;
    }

    @Override
    public void beforeWrite(Chunk<? extends FreifeldDef> items) {
        // Deleted definitions need no formula check.
        if (mode == ImportMode.DELETE)
            return;
        try {
            // Stored fields that share a name keep the first one found; the TreeMap orders the
            // keys by name.
            Map<String, Freifeld> ffMap = serviceProvider.getFreifeldDefService()
                    .getFreifeldList(user, buckr.getMandant(), buckr.getBuckr(), null, null, null).stream()
                    .collect(Collectors.toMap(Freifeld::getName, v -> v, (k1, k2) -> k1, TreeMap::new));
            // Chunk entries replace stored fields of the same name, so the check sees the imported
            // version; the key is the name alone.
            for (FreifeldDef ffd : items)
                ffMap.put(ffd.getName(), new Freifeld(ffd, null));
            // This second loop starts only after every chunk entry is in the map, so a formula can
            // refer to a field that appears later in the chunk.
            for (FreifeldDef ffd : items) {
                // null and blank formulas are not checked.
                if (!Optional.ofNullable(ffd.getFormel()).orElse("").isBlank()) {
                    FormelParserNG.checkFormel(ffMap.get(ffd.getName()), ffMap, null, new FormelFunctionsNG(serviceProvider, user, buckr));
                }
            }
        } catch (RuntimeException e) {
            // Runtime exceptions pass unchanged; checked ones are wrapped, because beforeWrite
            // declares no checked exceptions.
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
