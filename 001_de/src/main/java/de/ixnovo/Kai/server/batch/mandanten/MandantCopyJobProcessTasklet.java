/*
 * Copies one Mandant in a single tasklet run. The JSON batch parameter supplies the source id, the
 * target key and description, a delete flag and a list of copy flags. From these the tasklet
 * builds an id-less clone of the source and passes it to the Mandant service. During the copy the
 * service calls a progress listener. The listener checks for cancellation on each call and, when a
 * guid was given, pushes a PROGRESS/COUNT event through the SSE publisher.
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
import de.ixnovo.Kai.shared.enumeration.ManCopyFlags;
import de.ixnovo.spring.PojoHelper;

import java.util.ArrayList;
import java.util.Map;

import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.repeat.RepeatStatus;

/**
 * Dieser Tasklet führt den Kopiervorgang durch.
 *
 */
public class MandantCopyJobProcessTasklet implements Tasklet {
    private final ServiceProvider serviceProvider;
    private final KaiSSEPublisher kaiSSEPublisher;
    private final ObjectMapper objectMapper;

    public MandantCopyJobProcessTasklet(ServiceProvider serviceProvider, KaiSSEPublisher kaiSSEPublisher, ObjectMapper objectMapper) {
        this.serviceProvider = serviceProvider;
        this.kaiSSEPublisher = kaiSSEPublisher;
        this.objectMapper = objectMapper;
    }

    @Override
    @SuppressWarnings("unchecked")
    public RepeatStatus execute(StepContribution contribution, ChunkContext chunkContext) throws Exception {
        JobParameters jobParameters = contribution.getStepExecution().getJobParameters();
        User user = (User) (jobParameters.getParameter("user").getValue());
        Map<String, Object> parameter = JobConfiguration.convertBatchParameter(objectMapper, jobParameters.getString("parameter", null));
        String guid = jobParameters.getString("guid");
        // Final so that the anonymous listener below can use the execution id for its cancel
        // checks and events.
        final Long jeid = contribution.getStepExecution().getJobExecutionId();
        // JSON numbers in the parameter map arrive as Integer, so the id is widened to Long here.
        Long svid = Long.valueOf(((Integer) parameter.get("svid")).intValue());

        Mandant sourceMandant = serviceProvider.getMandantenService().getMandantById(user, svid);
        // Clearing the id makes the clone a new record instead of the source; its key and
        // description are then taken from the parameter.
        Mandant targetMandant = PojoHelper.createPojoClone(sourceMandant);
        targetMandant.setId(null);
        targetMandant.setMandant((String) parameter.get("targetMandant"));
        targetMandant.setBezeichnung((String) parameter.get("targetBezeichnung"));
        Boolean deleteAnlbuVerbindung = (Boolean) parameter.get("deleteAnlbuVerbindung");
        ArrayList<Integer> copyFlagList = (ArrayList<Integer>) parameter.get("copyFlags");
        ManCopyFlags[] copyFlags = new ManCopyFlags[copyFlagList.size()];

        for (int i = 0; i < copyFlagList.size(); i++) {
            // Each integer is an ordinal into ManCopyFlags. For example, [0, 2] selects the first
            // and third constants, and an ordinal outside the enum's range throws
            // ArrayIndexOutOfBoundsException.
            copyFlags[i] = ManCopyFlags.values()[copyFlagList.get(i)];
        }

        if (copyFlags != null) {
            serviceProvider.getMandantenService().copyMandant(user, sourceMandant, targetMandant, deleteAnlbuVerbindung, copyFlags, new ProgressListener() {
                @Override
                public void onProgress(String message, int processedRecordCount, int totalRecordCount) {
                    // Throwing inside the callback aborts the copy within the service, so a
                    // cancellation takes effect at the next progress report.
                    if (serviceProvider.getBatchService().isBatchJobCancelled(jeid)) {
                        throw new JobCancelledException("Vorgang abgebrochen.");
                    }

                    if (guid != null) {
                        // Payload order is execution id, processed count, a fixed 0, total count
                        // and message.
                        kaiSSEPublisher.publishEvent(guid, null, null, "PROGRESS", "COUNT", new Object[]{jeid, processedRecordCount, 0, totalRecordCount, message});
                    }
                }
            });
        }

        return null;
    }
}
