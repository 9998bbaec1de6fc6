/*
 * Resets, through setAnlbuZuo with false, the assignment of each inventory selected by a
 * Suchkriterium from the job parameters. It counts the selection first and fails with
 * NoDataException when it is empty. It then loads the Mandant of the Buchungskreis and walks the
 * inventories sorted by "nummer", updating one record per call. Every 100 records it checks for
 * cancellation through the batch service and sends progress as server-sent events keyed by the
 * guid.
 */
package de.ixnovo.Kai.server.batch.anlagen;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.ixnovo.Kai.exception.JobCancelledException;
import de.ixnovo.Kai.exception.NoDataException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Inventar;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.Suchkriterium;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.KaiSSEPublisher;
import de.ixnovo.Kai.server.batch.JobConfiguration;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.server.services.inventarService.InventarIterator;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.repeat.RepeatStatus;

public class ZuruecksetzenProcessTasklet implements Tasklet {
    private final ServiceProvider serviceProvider;
    private final KaiSSEPublisher kaiSSEPublisher;
    private final ObjectMapper objectMapper;

    public ZuruecksetzenProcessTasklet(ServiceProvider serviceProvider, KaiSSEPublisher kaiSSEPublisher, ObjectMapper objectMapper) {
        this.serviceProvider = serviceProvider;
        this.kaiSSEPublisher = kaiSSEPublisher;
        this.objectMapper = objectMapper;
    }

    @Override
    public RepeatStatus execute(StepContribution contribution, ChunkContext chunkContext) throws Exception {
        JobParameters jobParameters = contribution.getStepExecution().getJobParameters();
        Buchungskreis buckr = (Buchungskreis) jobParameters.getParameter("buckr").getValue();
        User user = (User) jobParameters.getParameter("user").getValue();
        Map<String, Object> parameter = JobConfiguration.convertBatchParameter(objectMapper, jobParameters.getString("parameter", null));
        String guid = jobParameters.getString("guid");
        Long jeid = contribution.getStepExecution().getJobExecutionId();

        // Read from the parameter map under the class name as key; the count and the iteration use
        // this same object, so totalInvCount is the expected record count.
        Suchkriterium suchkriterium = (Suchkriterium) parameter.get("de.ixnovo.Kai.pojo.Suchkriterium.class");
        //----------
        // count
        kaiSSEPublisher.publishEvent(guid, null, null, "PROGRESS", "COUNT", new Object []{jeid, 0, 0, 0, "Anzahl Inventare ermitteln."});
        int totalInvCount = serviceProvider.getInventarService().getInventarCount(user, buckr, suchkriterium);
        // Zero matches abort the step before the Mandant is loaded or any record is changed.
        if(totalInvCount == 0) {
            throw new NoDataException("Keine Daten vorhanden.");
        }
        // Loaded once and reused for every setAnlbuZuo call.
        Mandant mandant = serviceProvider.getMandantenService().getMandant(user, buckr.getMandant());

        //----------
        // execute
        kaiSSEPublisher.publishEvent(guid, null, null, "PROGRESS", "COUNT", new Object []{jeid, 0, 0, totalInvCount, "Zuordnung zurücksetzen."});
        int invCount = 0;
        Iterator<Inventar> invReader = new InventarIterator(serviceProvider, user, buckr, suchkriterium, List.of("nummer"), 100);
        while (invReader.hasNext()) {
            Inventar inv = invReader.next();
            invCount++;
            // Runs before records 100, 200, 300 and so on are updated, so a cancel takes effect at
            // the next such record. A remainder below 100 sends no final progress event.
            if (invCount % 100 == 0) {
                if (serviceProvider.getBatchService().isBatchJobCancelled(jeid)) {
                    throw new JobCancelledException("Vorgang abgebrochen.");
                }
                kaiSSEPublisher.publishEvent(guid, null, null, "PROGRESS", "COUNT", new Object []{jeid, invCount, 0, totalInvCount, "Zuordnung zurücksetzen."});
            }
            // One call per inventory, using the record's own applid and a one-element id list; the
            // false flag and null arguments are the same for every record.
            serviceProvider.getInventarService().setAnlbuZuo(user, mandant, false,
                    inv.getApplid(), null, List.of(inv.getId()), null, null);
        }
        // A null RepeatStatus counts as FINISHED, so the reset runs in this single call.
        return null;
    }
}
