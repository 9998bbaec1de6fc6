/*
 * Builds a PDF of Mandant master data in one Spring Batch tasklet step. It takes the user, the
 * selected ids and the client guid from the job parameters, loads at most one Mandant, and hands
 * it to a LayoutStammMandanten that Pdf writes into the export temp file. The layout's listener
 * checks for cancellation and streams progress to the client as it reports.
 */
package de.ixnovo.Kai.server.batch.mandanten;

import de.ixnovo.Kai.exception.JobCancelledException;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.print.layouts.LayoutListener;
import de.ixnovo.Kai.print.layouts.LayoutStammMandanten;
import de.ixnovo.Kai.server.KaiSSEPublisher;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.javaPrint.output.Pdf;

import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.repeat.RepeatStatus;

public class MandantPrintJobProcessTasklet implements Tasklet {
    private final ServiceProvider serviceProvider;
    private final KaiSSEPublisher kaiSSEPublisher;

    public MandantPrintJobProcessTasklet(ServiceProvider serviceProvider, KaiSSEPublisher kaiSSEPublisher) {
        this.serviceProvider = serviceProvider;
        this.kaiSSEPublisher = kaiSSEPublisher;
    }

    @Override
    public RepeatStatus execute(StepContribution stepContribution, ChunkContext chunkContext) throws Exception {
        JobParameters parameters = stepContribution.getStepExecution().getJobParameters();
        User user = (User) parameters.getParameter("user").getValue();
        final Long[] svid = (Long[]) parameters.getParameter("svid").getValue();
        final String guid = parameters.getString("guid");
        final Long jeid = stepContribution.getStepExecution().getJobExecutionId();
        // This comes from the job execution context rather than the job parameters, so it must
        // already be stored there when this step starts.
        final String exportTempFileName = stepContribution.getStepExecution().getJobExecution().getExecutionContext().getString("exportTempFileName");
        // Only the first svid entry counts, and only if it is positive: {12} loads Mandant 12,
        // while {} or {0} passes null to the layout.
        Mandant selectedMandant = svid.length > 0 && svid[0] > 0L ? serviceProvider.getMandantenService().getMandantById(user, svid[0]) : null;
        // Dokument fertigstellen
        Pdf pdf = new Pdf();
        LayoutStammMandanten layout = new LayoutStammMandanten(
                serviceProvider,
                user,
                selectedMandant,
                new LayoutListener() {
                    @Override
                    public void onProgress(String message, int count, int max) {
                        // Cancellation is checked only when the layout reports progress, so a
                        // cancel request takes effect at the next callback, by throwing from it.
                        if (serviceProvider.getBatchService().isBatchJobCancelled(jeid))
                            throw new JobCancelledException("Vorgang abgebrochen.");
                        // Without a guid the PDF is still produced but no progress is sent; the
                        // payload holds the execution id, the count, a zero, the max and the
                        // message.
                        if (guid != null) {
                            kaiSSEPublisher.publishEvent(
                                    guid,
                                    null,
                                    null,
                                    "PROGRESS",
                                    "COUNT",
                                    new Object[]{
                                            jeid,
                                            count,
                                            0,
                                            max,
                                            message
                                    });
                        }
                    }
                });
        pdf.execute(exportTempFileName, null, 1, 1, Integer.MAX_VALUE, layout);
        // Spring Batch treats a null status as finished, so the step calls execute once.
        return null;
    }
}
