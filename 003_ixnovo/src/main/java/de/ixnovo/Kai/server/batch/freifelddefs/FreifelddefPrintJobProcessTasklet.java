/*
 * Prints the free-field definitions of a Buchungskreis as a PDF into the temporary export file
 * stored in the job execution context. The user, the Buchungskreis, an "extended" flag and the SSE
 * guid come from the job parameters. These are passed to LayoutStammFreifelder, which Pdf renders.
 * The layout's progress callback either aborts on cancellation or forwards progress events.
 */
package de.ixnovo.Kai.server.batch.freifelddefs;

import de.ixnovo.Kai.exception.JobCancelledException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.print.layouts.LayoutListener;
import de.ixnovo.Kai.print.layouts.LayoutStammFreifelder;
import de.ixnovo.Kai.server.KaiSSEPublisher;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.javaPrint.output.Pdf;

import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.repeat.RepeatStatus;

/**
 * Step für den PDF-Druck der Freifelddefinitionen
 */
public class FreifelddefPrintJobProcessTasklet implements Tasklet {
    private final ServiceProvider serviceProvider;
    private final KaiSSEPublisher kaiSSEPublisher;

    public FreifelddefPrintJobProcessTasklet(ServiceProvider serviceProvider, KaiSSEPublisher kaiSSEPublisher) {
        this.serviceProvider = serviceProvider;
        this.kaiSSEPublisher = kaiSSEPublisher;
    }

    @Override
    public RepeatStatus execute(StepContribution contribution, ChunkContext chunkContext) throws Exception {
        JobParameters jobParameters = contribution.getStepExecution().getJobParameters();
        Buchungskreis buckr = (Buchungskreis) jobParameters.getParameter("buckr").getValue();
        User user = (User) jobParameters.getParameter("user").getValue();
        // "extended" is a Long job parameter. A missing value defaults to 0 and gives false, and
        // any non-zero value such as 1 gives true.
        Boolean extended = jobParameters.getLong("extended", 0L) != 0L;
        String guid = jobParameters.getString("guid");
        Long jeid = contribution.getStepExecution().getJobExecutionId();

        // This name must have been placed in the job execution context before this step runs,
        // because the PDF is written to that file.
        String exportTempFileName = contribution.getStepExecution().getJobExecution().getExecutionContext().getString("exportTempFileName");

        new Pdf().execute(exportTempFileName, null, 1, 1, Integer.MAX_VALUE, new LayoutStammFreifelder(serviceProvider, user, buckr, extended, new LayoutListener() {
            @Override
            public void onProgress(String message, int processedRecordCount, int totalRecordCount) {
                // The cancel flag is checked on every progress report, and the exception
                // propagates out of the rendering call.
                if (serviceProvider.getBatchService().isBatchJobCancelled(jeid))
                    throw new JobCancelledException("Vorgang abgebrochen.");

                // The event carries the job execution id, the processed count, a fixed 0, the
                // total count and the message.
                if (guid != null) // Nachrichten für Frontend senden
                    kaiSSEPublisher.publishEvent(guid, null, null, "PROGRESS", "COUNT", new Object[]{jeid, processedRecordCount, 0, totalRecordCount, message});
            }
        }));

        // Returning null ends the tasklet after a single execution.
        return null;
    }
}
