/*
 * Builds a PDF of quantity-unit master data for one Buchungskreis in a single Spring Batch tasklet
 * step. The user, Buchungskreis and extended flag come from the job parameters and the target file
 * name from the job execution context. All of these go into a LayoutStammMengen, which Pdf renders
 * into that file. The layout's listener aborts on cancellation and pushes progress to the client.
 */
package de.ixnovo.Kai.server.batch.mengeneinheiten;

import de.ixnovo.Kai.exception.JobCancelledException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.print.layouts.LayoutListener;
import de.ixnovo.Kai.print.layouts.LayoutStammMengen;
import de.ixnovo.Kai.server.KaiSSEPublisher;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.javaPrint.output.Pdf;

import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.repeat.RepeatStatus;

public class MengeneinheitPrintJobProcessTasklet implements Tasklet {
    private final ServiceProvider serviceProvider;
    private final KaiSSEPublisher kaiSSEPublisher;

    public MengeneinheitPrintJobProcessTasklet(ServiceProvider serviceProvider, KaiSSEPublisher kaiSSEPublisher) {
        this.serviceProvider = serviceProvider;
        this.kaiSSEPublisher = kaiSSEPublisher;
    }

    @Override
    public RepeatStatus execute(StepContribution stepContribution, ChunkContext chunkContext) throws Exception {
        JobParameters parameters = stepContribution.getStepExecution().getJobParameters();
        Buchungskreis buckr = (Buchungskreis) parameters.getParameter("buckr").getValue();
        User user = (User) parameters.getParameter("user").getValue();
        // Any nonzero value turns on the extended layout. A missing parameter falls back to 0 and
        // gives false, so 1 gives true and 0 gives false.
        final Boolean extended = parameters.getLong("extended", 0L) != 0L;
        final String guid = parameters.getString("guid");
        final Long jeid = stepContribution.getStepExecution().getJobExecutionId();
        // The file name must already be in the job execution context when this step runs; it is
        // not a job parameter.
        final String exportTempFileName = stepContribution.getStepExecution().getJobExecution().getExecutionContext().getString("exportTempFileName");
        // Dokument fertigstellen
        Pdf pdf = new Pdf();
        LayoutStammMengen layout = new LayoutStammMengen(
                serviceProvider,
                user,
                buckr,
                extended,
                new LayoutListener() {
                    @Override
                    public void onProgress(String message, int count, int max) {
                        // This runs on each progress report, so a cancelled job stops only when
                        // the layout next calls back, with the exception thrown out of the
                        // callback.
                        if (serviceProvider.getBatchService().isBatchJobCancelled(jeid))
                            throw new JobCancelledException("Vorgang abgebrochen.");
                        // Events go out only when the job has a guid. The array order is execution
                        // id, count, a fixed 0, max, message.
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
        // A null RepeatStatus counts as finished, which ends the step after this one call.
        return null;
    }
}
