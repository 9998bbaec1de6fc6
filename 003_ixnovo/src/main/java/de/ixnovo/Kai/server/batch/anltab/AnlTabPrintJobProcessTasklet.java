/*
 * Renders AnlTab field data as a PDF into the temporary export file named in the job execution
 * context. Job parameters supply the user, the Buchungskreis, an optional AnlTab id and the SSE
 * guid. Pdf drives a LayoutAnlTabFields, which reports each stage to the listener. The listener
 * aborts the run if the batch job has been cancelled, and otherwise forwards progress to the
 * client.
 */
package de.ixnovo.Kai.server.batch.anltab;

import de.ixnovo.Kai.exception.JobCancelledException;
import de.ixnovo.Kai.pojo.AnlTab;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.print.layouts.LayoutAnlTabFields;
import de.ixnovo.Kai.print.layouts.LayoutListener;
import de.ixnovo.Kai.server.KaiSSEPublisher;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.javaPrint.output.Pdf;

import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.repeat.RepeatStatus;

public class AnlTabPrintJobProcessTasklet implements Tasklet {
    private final ServiceProvider serviceProvider;
    private final KaiSSEPublisher kaiSSEPublisher;

    public AnlTabPrintJobProcessTasklet(ServiceProvider serviceProvider, KaiSSEPublisher kaiSSEPublisher) {
        this.serviceProvider = serviceProvider;
        this.kaiSSEPublisher = kaiSSEPublisher;
    }

    @Override
    public RepeatStatus execute(StepContribution contribution, ChunkContext chunkContext) throws Exception {
        JobParameters jobParameters = contribution.getStepExecution().getJobParameters();
        Buchungskreis buckr = (Buchungskreis) jobParameters.getParameter("buckr").getValue();
        User user = (User) jobParameters.getParameter("user").getValue();
        // svid is cast to Long[], and only its first element is ever read.
        Long[] svid = (Long[]) jobParameters.getParameter("svid").getValue();
        String guid = jobParameters.getString("guid");
        Long jeid = contribution.getStepExecution().getJobExecutionId();

        // The file name is read from the job-level execution context, so an earlier step of the
        // same job must have stored it.
        String exportTempFileName = contribution.getStepExecution().getJobExecution().getExecutionContext().getString("exportTempFileName");

        // An AnlTab is selected only when the first id is positive. An empty array, or a first id
        // of 0 or less, passes null to the layout.
        AnlTab selectedAnlTab = svid.length > 0 && svid[0] > 0 ? serviceProvider.getAnlagenTableauService().getAnlTabById(user, svid[0]) : null;

        new Pdf().execute(exportTempFileName, null, 1, 1, Integer.MAX_VALUE, new LayoutAnlTabFields(serviceProvider, user, buckr, selectedAnlTab, new LayoutListener() {
            @Override
            public void onProgress(String message, int processedRecordCount, int totalRecordCount) {
                // The exception is thrown out of onProgress into the layout and the Pdf call, so
                // cancellation takes effect at the next progress report.
                if (serviceProvider.getBatchService().isBatchJobCancelled(jeid))
                    throw new JobCancelledException("Vorgang abgebrochen.");

                // The payload is the job execution id, the processed count, a fixed 0, the total
                // count and the message.
                if (guid != null) // Nachrichten für Frontend senden
                    kaiSSEPublisher.publishEvent(guid, null, null, "PROGRESS", "COUNT", new Object[]{jeid, processedRecordCount, 0, totalRecordCount, message});
            }
        }));

        // Spring Batch treats a null RepeatStatus as FINISHED, so the tasklet runs only once.
        return null;
    }
}
