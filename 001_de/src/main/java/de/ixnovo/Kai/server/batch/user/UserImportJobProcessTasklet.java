/*
 * Runs an entire user import in one tasklet call. It reads the job parameters, resolves the target
 * mandant, loads the uploaded file into memory and hands it to the user service's excelImport
 * together with a progress listener. The listener keeps the step's write count in line with the
 * reported progress, stops the import once the batch job is marked cancelled and, when a guid was
 * given, pushes progress events to the client.
 */
package de.ixnovo.Kai.server.batch.user;

import de.ixnovo.Basics.ProgressListener;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.Const;
import de.ixnovo.Kai.exception.JobCancelledException;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.KaiSSEPublisher;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.shared.enumeration.ImportMode;

import java.io.File;
import java.nio.file.Files;

import org.springframework.batch.core.JobParameter;
import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.repeat.RepeatStatus;

public class UserImportJobProcessTasklet implements Tasklet {
    private final ServiceProvider serviceProvider;
    private final KaiSSEPublisher kaiSSEPublisher;

    public UserImportJobProcessTasklet(ServiceProvider serviceProvider, KaiSSEPublisher kaiSSEPublisher) {
        this.serviceProvider = serviceProvider;
        this.kaiSSEPublisher = kaiSSEPublisher;
    }

    @Override
    public RepeatStatus execute(StepContribution contribution, ChunkContext chunkContext) throws Exception {
        JobParameters jobParameters = contribution.getStepExecution().getJobParameters();
        // The user and mode parameters are required: if either is missing, getParameter returns
        // null and the getValue call fails.
        User user = (User) jobParameters.getParameter("user").getValue();
        String importTempFileName = jobParameters.getString("importTempFileName");
        ImportMode importMode = (ImportMode) jobParameters.getParameter("mode").getValue();

        // svid is optional here; without it no mandant is selected, so the import is not tied to a
        // single mandant (the transient Mandant with an empty code).
        Long[] svid = {Const.BASE_TEMPID};
        JobParameter svidParameter = jobParameters.getParameter("svid");
        if(svidParameter != null) {
            svid = (Long[]) svidParameter.getValue();
        }

        String guid = jobParameters.getString("guid");
        Long jeid = contribution.getStepExecution().getJobExecutionId();

        // With the default svid this resolves to the in-memory Mandant with an empty code, never
        // null.
        Mandant mandant = getSelectedMandant(user, svid);

        // The whole file is read into a byte array, so memory use grows with the file size.
        serviceProvider.getUserService().excelImport(
                user,
                mandant,
                Files.readAllBytes(new File(importTempFileName).toPath()),
                importMode,
                new ProgressListener() {
                    @Override
                    public void onProgress(String message, int processedRecordCount, int totalRecordCount) {
                        // incrementWriteCount only adds, so the difference to the current count is
                        // added. Example: a write count of 10 and 25 processed records give a
                        // delta of 15, bringing the count to 25.
                        long delta = processedRecordCount - contribution.getWriteCount();
                        contribution.incrementWriteCount(delta);

                        // The cancellation check runs on every progress callback, so a cancel
                        // takes effect at the next reported progress, by throwing from inside the
                        // listener.
                        if(serviceProvider.getBatchService().isBatchJobCancelled(jeid)) {
                            throw new JobCancelledException("Vorgang abgebrochen.");
                        }

                        // Without a guid no events are published, but the import and the write
                        // count still proceed.
                        if(guid != null) {
                            // The payload order is the job execution id, the processed count, a
                            // fixed 0, the total count and the message.
                            kaiSSEPublisher.publishEvent(
                                    guid,
                                    null,
                                    null,
                                    "PROGRESS",
                                    "COUNT",
                                    new Object[] {jeid, processedRecordCount, 0, totalRecordCount, message}
                            );
                        }
                    }
                }
        );

        // FINISHED makes Spring Batch call this tasklet only once per step execution.
        return RepeatStatus.FINISHED;
    }

    /**
     * Same mapping as in the export configuration: null for a null or empty svid, a service lookup
     * for ids below Const.BASE_TEMPID, and otherwise a new Mandant with that id and an empty code.
     */
    private Mandant getSelectedMandant(User user, Long[] svid) throws ServiceException {
        Mandant selectedMandant = null;
        if(svid != null && svid.length > 0) {
            if(svid[0] < Const.BASE_TEMPID) {
                selectedMandant = serviceProvider.getMandantenService().getMandantById(user, svid[0]);
            } else {
                selectedMandant = new Mandant();
                selectedMandant.setId(svid[0]);
                selectedMandant.setMandant("");
            }
        }
        return selectedMandant;
    }
}
