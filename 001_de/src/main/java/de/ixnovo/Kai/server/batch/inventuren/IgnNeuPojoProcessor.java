package de.ixnovo.Kai.server.batch.inventuren;

import de.ixnovo.Kai.pojo.Inventar;
import de.ixnovo.Kai.pojo.InventarTmp;
import de.ixnovo.spring.PojoHelper;

import org.springframework.batch.item.ItemProcessor;

/**
 * Turns an ignored new capture into an Inventar with the same values for the Excel export.
 */
public class IgnNeuPojoProcessor implements ItemProcessor<InventarTmp, Inventar> {

    /**
     * Copies through JSON rather than casting, since InventarTmp and Inventar are separate
     * classes.
     */
    @Override
    public Inventar process(InventarTmp item) throws Exception {
        return PojoHelper.json2pojo(Inventar.class, PojoHelper.pojo2json(item));
    }
}
