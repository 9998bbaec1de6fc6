/*
 * Renders a PDF through LayoutZuordnungsListe for the user and Buchungskreis given as job
 * parameters, writing it to the file name read from the job execution context. Pdf.execute drives
 * the layout, and the layout reports progress through the anonymous ProgressListener. Each
 * callback first asks the batch service whether the job was cancelled, then forwards the counts as
 * a server-sent event.
 */
package de.ixnovo.Kai.server.batch.anlagen;

import de.ixnovo.Basics.ProgressListener;
import de.ixnovo.Kai.exception.JobCancelledException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.print.layouts.LayoutZuordnungsListe;
import de.ixnovo.Kai.server.KaiSSEPublisher;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.javaPrint.output.Pdf;

import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.repeat.RepeatStatus;

public class UeberblickPrintJobProcessTasklet implements Tasklet {
    private final ServiceProvider serviceProvider;
    private final KaiSSEPublisher kaiSSEPublisher;

    public UeberblickPrintJobProcessTasklet(ServiceProvider serviceProvider, KaiSSEPublisher kaiSSEPublisher) {
        this.serviceProvider = serviceProvider;
        this.kaiSSEPublisher = kaiSSEPublisher;
    }

    @Override
    public RepeatStatus execute(StepContribution contribution, ChunkContext chunkContext) throws Exception {
        JobParameters jobParameters = contribution.getStepExecution().getJobParameters();
        Buchungskreis buckr = (Buchungskreis) jobParameters.getParameter("buckr").getValue();
        User user = (User) jobParameters.getParameter("user").getValue();
        String guid = jobParameters.getString("guid");
        Long jeid = contribution.getStepExecution().getJobExecutionId();
        // The key must already be in the job execution context; this tasklet only reads it and
        // writes the PDF to that path.
        String exportTempFileName = contribution.getStepExecution().getJobExecution().getExecutionContext().getString("exportTempFileName");

        // PrintJob Processing
        Pdf pdf = new Pdf();
        pdf.execute(exportTempFileName, null, 1, 1, Integer.MAX_VALUE, new LayoutZuordnungsListe(serviceProvider, user, buckr, new ProgressListener() {
            @Override
            public void onProgress(String message, int processedRecordCount, int totalRecordCount) {
                // Checked on every progress callback; throwing JobCancelledException from inside
                // the listener stops the Pdf run mid-render and fails the step.
                if (serviceProvider.getBatchService().isBatchJobCancelled(jeid)) {
                    throw new JobCancelledException("Vorgang abgebrochen.");
                }
                // Without a guid there is no client to notify, so progress is dropped while the
                // cancellation check above still runs. Reaching 250 of 1000 records sends {jeid,
                // 250, 0, 1000, message}.
                if (guid != null) {
                    kaiSSEPublisher.publishEvent(guid, null, null, "PROGRESS", "COUNT", new Object []{jeid, processedRecordCount, 0, totalRecordCount, message});
                }
            }
        }));
        // Spring Batch treats a null RepeatStatus from a tasklet as FINISHED, so execute runs only
        // once.
        return null;
    }
}
