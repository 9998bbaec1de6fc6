/*
 * Renders the Rubrik master-data report into the temp file that the job execution context holds
 * under exportTempFileName. Buchungskreis, user, the extended flag and an optional guid are read
 * from the job parameters. A LayoutStammRubriken is built and rendered by a single Pdf.execute
 * call. The layout's progress callback both checks whether the job was cancelled and publishes
 * progress events over SSE. The tasklet returns FINISHED, so it runs once per step execution.
 */
package de.ixnovo.Kai.server.batch.rubriken;

import de.ixnovo.Kai.exception.JobCancelledException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.print.layouts.LayoutListener;
import de.ixnovo.Kai.print.layouts.LayoutStammRubriken;
import de.ixnovo.Kai.server.KaiSSEPublisher;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.javaPrint.output.Pdf;

import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.repeat.RepeatStatus;

/**
 * Tasklet that renders the Rubrik master-data report as a PDF into the temp file from the job
 * execution context.
 */
public class RubrikPrintJobProcessTasklet implements Tasklet {
    /**
     * Used for the layout's data access and for the cancellation check.
     */
    private final ServiceProvider serviceProvider;
    /**
     * Sends progress events to the client identified by guid.
     */
    private final KaiSSEPublisher kaiSSEPublisher;

    public RubrikPrintJobProcessTasklet(ServiceProvider serviceProvider, KaiSSEPublisher kaiSSEPublisher) {
        this.serviceProvider = serviceProvider;
        this.kaiSSEPublisher = kaiSSEPublisher;
    }

    @Override
    public RepeatStatus execute(StepContribution stepContribution, ChunkContext chunkContext) throws Exception {
        JobParameters parameters = stepContribution.getStepExecution().getJobParameters();
        Buchungskreis buckr = (Buchungskreis) parameters.getParameter("buckr").getValue();
        User user = (User) parameters.getParameter("user").getValue();
        // Any non-zero value turns extended on; a missing parameter reads as 0, so it is off.
        final Boolean extended = parameters.getLong("extended", 0L) != 0L;
        // May be null, in which case no progress events are sent.
        final String guid = parameters.getString("guid");
        // Identifies the run in the cancellation check and is the first value of each progress
        // event.
        final Long jeid = stepContribution.getStepExecution().getJobExecutionId();
        final String exportTempFileName = stepContribution.getStepExecution().getJobExecution().getExecutionContext().getString("exportTempFileName");
        // Dokument fertigstellen
        Pdf pdf = new Pdf();
        LayoutStammRubriken layout = new LayoutStammRubriken(
                serviceProvider,
                user,
                buckr,
                extended,
                new LayoutListener() {
                    @Override
                    public void onProgress(String message, int count, int max) {
                        // Runs on every progress callback; the exception leaves pdf.execute, so
                        // rendering stops and the step fails.
                        if (serviceProvider.getBatchService().isBatchJobCancelled(jeid))
                            throw new JobCancelledException("Vorgang abgebrochen.");
                        if (guid != null) {
                            // The event payload is job execution id, count, 0 and max, followed by
                            // the message.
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
        // The report is complete after one execute, so the tasklet is not repeated.
        return RepeatStatus.FINISHED;
    }
}
