/*
 * Prepare step of the inventory reorg job. It writes a REORG/RINV journal entry for the job's
 * Mandant and Buchungskreis and then returns the result of ImportJobPrepareTasklet.execute. The
 * text of the entry depends on the search type in the Suchkriterium job parameter. The total
 * record count function is passed to the superclass unchanged.
 */
package de.ixnovo.Kai.server.batch.inventare;

import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Suchkriterium;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.KaiSSEPublisher;
import de.ixnovo.Kai.server.batch.ImportJobPrepareTasklet;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.shared.enumeration.SuchArt;

import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.repeat.RepeatStatus;
import org.springframework.util.function.ThrowingFunction;

/**
 * First step of the inventory reorg job: journals the start and prepares the job like an import
 * (total record count, error file, protocol).
 */
public class InventarReorgJobPrepareTasklet extends ImportJobPrepareTasklet {
    /**
     * Kept here because the superclass constructor receives only the publisher and the count
     * function.
     */
    private final ServiceProvider serviceProvider;

    public InventarReorgJobPrepareTasklet(ServiceProvider serviceProvider, KaiSSEPublisher kaiSSEPublisher,
                                          ThrowingFunction<JobParameters, Integer> totalRecordCount) {
        super(kaiSSEPublisher, totalRecordCount);
        this.serviceProvider = serviceProvider;
    }

    @Override
    public RepeatStatus execute(StepContribution contribution, ChunkContext chunkContext) throws Exception {
        JobParameters jobParameters = contribution.getStepExecution().getJobParameters();
        Buchungskreis buckr = (Buchungskreis) jobParameters.getParameter("buckr").getValue();
        User user = (User) jobParameters.getParameter("user").getValue();
        // If the suchkriterium parameter is missing, getParameter returns null and getValue throws
        // before anything is journalled.
        Suchkriterium suchkriterium = (Suchkriterium) jobParameters.getParameter("suchkriterium").getValue();

        // Journalled the same way as the end in InventarReorgJobCleanupTasklet.
        if (suchkriterium.getSuchart() == SuchArt.M) {
            // SuchArt.M gets the Muster text; any other value, null included, gets the inventory
            // text.
            serviceProvider.getJournalService().log("REORG", "RINV", buckr.getMandant(), buckr.getBuckr(), user, null, null, 0,
                    "Reorganisation der Muster gestartet.");
        } else {
            serviceProvider.getJournalService().log("REORG", "RINV", buckr.getMandant(), buckr.getBuckr(), user, null, null, 0,
                    "Reorganisation der Inventarg\u00fcter gestartet.");
        }

        // Journalling comes first, so the start is recorded even when the preparation then fails.
        return super.execute(contribution, chunkContext);
    }
}
