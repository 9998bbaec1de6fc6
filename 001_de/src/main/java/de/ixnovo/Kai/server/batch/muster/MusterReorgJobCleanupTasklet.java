package de.ixnovo.Kai.server.batch.muster;

import de.ixnovo.Kai.server.batch.inventare.InventarReorgJobCleanupTasklet;
import de.ixnovo.Kai.server.services.ServiceProvider;

/**
 * Final step of the pattern reorg job; patterns are inventories with search type M, so it works
 * like the inventory reorg.
 */
public class MusterReorgJobCleanupTasklet extends InventarReorgJobCleanupTasklet {

    /**
     * This only passes the ServiceProvider on; all behaviour comes from
     * InventarReorgJobCleanupTasklet.
     */
    public MusterReorgJobCleanupTasklet(ServiceProvider serviceProvider) {
        super(serviceProvider);
    }
}
