package de.ixnovo.Kai.server.batch.muster;

import de.ixnovo.Kai.server.KaiSSEPublisher;
import de.ixnovo.Kai.server.batch.inventare.InventarReorgJobPrepareTasklet;
import de.ixnovo.Kai.server.services.ServiceProvider;

import org.springframework.batch.core.JobParameters;
import org.springframework.util.function.ThrowingFunction;

/**
 * First step of the pattern reorg job; patterns are inventories with search type M, so it works
 * like the inventory reorg.
 */
public class MusterReorgJobPrepareTasklet extends InventarReorgJobPrepareTasklet {

    /**
     * totalRecordCount maps the job parameters to an Integer and may throw; it is passed unchanged
     * to InventarReorgJobPrepareTasklet.
     */
    public MusterReorgJobPrepareTasklet(ServiceProvider serviceProvider, KaiSSEPublisher kaiSSEPublisher,
                                        ThrowingFunction<JobParameters, Integer> totalRecordCount) {
        super(serviceProvider, kaiSSEPublisher, totalRecordCount);
    }
}
