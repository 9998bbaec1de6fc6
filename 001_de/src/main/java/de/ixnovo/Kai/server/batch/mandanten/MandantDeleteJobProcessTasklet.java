/*
 * Deletes one Mandant in a single tasklet run. The id comes from the JSON batch parameter, and the
 * Mandant is loaded and then handed to the Mandant service's delete. Progress callbacks from the
 * service check for cancellation and, if a guid was given, publish PROGRESS/COUNT events through
 * the SSE publisher.
 */
package de.ixnovo.Kai.server.batch.mandanten;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.ixnovo.Basics.ProgressListener;
import de.ixnovo.Kai.exception.JobCancelledException;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.KaiSSEPublisher;
import de.ixnovo.Kai.server.batch.JobConfiguration;
import de.ixnovo.Kai.server.services.ServiceProvider;

import java.util.Map;

import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.repeat.RepeatStatus;

/**
 * Dieser Tasklet löscht den Mandanten.
 *
 */
public class MandantDeleteJobProcessTasklet implements Tasklet {
    private final ServiceProvider serviceProvider;
    private final KaiSSEPublisher kaiSSEPublisher;
    private final ObjectMapper objectMapper;

    public MandantDeleteJobProcessTasklet(ServiceProvider serviceProvider, KaiSSEPublisher kaiSSEPublisher, ObjectMapper objectMapper) {
        this.serviceProvider = serviceProvider;
        this.kaiSSEPublisher = kaiSSEPublisher;
        this.objectMapper = objectMapper;
    }

    @Override
    public RepeatStatus execute(StepContribution contribution, ChunkContext chunkContext) throws Exception {
        JobParameters jobParameters = contribution.getStepExecution().getJobParameters();
        User user = (User) (jobParameters.getParameter("user").getValue());
        Map<String, Object> parameter = JobConfiguration.convertBatchParameter(objectMapper, jobParameters.getString("parameter", null));
        String guid = jobParameters.getString("guid");
        final Long jeid = contribution.getStepExecution().getJobExecutionId();
        // The parsed JSON gives the id as an Integer, which is widened to the Long that
        // getMandantById takes.
        Long svid = Long.valueOf(((Integer) parameter.get("svid")).intValue());
        Mandant mandant = serviceProvider.getMandantenService().getMandantById(user, svid);

        // Both boolean options are always passed as true; this job offers no way to turn them off.
        serviceProvider.getMandantenService().deleteMandant(user, mandant, true, true, new ProgressListener() {
            @Override
            public void onProgress(String message, int processedRecordCount, int totalRecordCount) {
                // The exception thrown here breaks out of deleteMandant, so cancellation is
                // noticed at the next progress report.
                if (serviceProvider.getBatchService().isBatchJobCancelled(jeid)) {
                    throw new JobCancelledException("Vorgang abgebrochen.");
                }

                if (guid != null) {
                    // Payload order is execution id, processed count, a fixed 0, total count and
                    // message.
                    kaiSSEPublisher.publishEvent(guid, null, null, "PROGRESS", "COUNT", new Object[]{jeid, processedRecordCount, 0, totalRecordCount, message});
                }
            }
        });

        return null;
    }
}
