/*
 * Builds the org-unit PDF in a single Spring Batch tasklet step. The user, Buchungskreis, extended
 * and mitInfo flags, selected id and client guid come from the job parameters, and the output file
 * name from the job execution context. It loads at most one OrgEinheit, then passes all of it into
 * a LayoutStammOrga that Pdf renders into that file. A progress listener checks for cancellation
 * and relays progress to the client.
 */
package de.ixnovo.Kai.server.batch.orgeinheiten;

import de.ixnovo.Kai.exception.JobCancelledException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.OrgEinheit;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.print.layouts.LayoutListener;
import de.ixnovo.Kai.print.layouts.LayoutStammOrga;
import de.ixnovo.Kai.server.KaiSSEPublisher;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.javaPrint.output.Pdf;

import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.repeat.RepeatStatus;

public class OrgeinheitPrintJobProcessTasklet implements Tasklet {
    private final ServiceProvider serviceProvider;
    private final KaiSSEPublisher kaiSSEPublisher;

    public OrgeinheitPrintJobProcessTasklet(ServiceProvider serviceProvider, KaiSSEPublisher kaiSSEPublisher) {
        this.serviceProvider = serviceProvider;
        this.kaiSSEPublisher = kaiSSEPublisher;
    }

    @Override
    public RepeatStatus execute(StepContribution stepContribution, ChunkContext chunkContext) throws Exception {
        JobParameters parameters = stepContribution.getStepExecution().getJobParameters();
        Buchungskreis buckr = (Buchungskreis) parameters.getParameter("buckr").getValue();
        User user = (User) parameters.getParameter("user").getValue();
        // Both flags follow one rule: a missing value reads as 0 and gives false, and any nonzero
        // value gives true, so mitInfo=1 turns on the extra info.
        final Boolean extended = parameters.getLong("extended", 0L) != 0L;
        final Boolean mitInfo = parameters.getLong("mitInfo", 0L) != 0L;
        final Long[] svid = (Long[]) parameters.getParameter("svid").getValue();
        final String guid = parameters.getString("guid");
        final Long jeid = stepContribution.getStepExecution().getJobExecutionId();
        final String exportTempFileName = stepContribution.getStepExecution().getJobExecution().getExecutionContext().getString("exportTempFileName");
        // Only svid[0] is used, and only if it is above zero. So {7} selects OrgEinheit 7, while
        // an empty array or {0} leaves the selection null.
        OrgEinheit selectedOrgEinheit = svid.length > 0 && svid[0] > 0L ? serviceProvider.getOrgEinheitService().getOrgeinheitById(user, svid[0]) : null;
        // Dokument fertigstellen
        Pdf pdf = new Pdf();
        LayoutStammOrga layout = new LayoutStammOrga(
                serviceProvider,
                user,
                buckr,
                selectedOrgEinheit,
                extended,
                mitInfo,
                new LayoutListener() {
                    @Override
                    public void onProgress(String message, int count, int max) {
                        // The job service is asked about cancellation on each progress report, so
                        // a cancel takes effect only at the next report, when this callback
                        // throws.
                        if (serviceProvider.getBatchService().isBatchJobCancelled(jeid))
                            throw new JobCancelledException("Vorgang abgebrochen.");
                        // Without a guid no progress is pushed, but rendering continues. Otherwise
                        // the payload is execution id, count, 0, max and message, in that order.
                        if (guid != null) {
                            kaiSSEPublisher.publishEvent(
                                    guid,
                                    null,
                                    null,
                                    "PROGRESS",
                                    "COUNT",
                                    new Object[] {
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
        // Returning null makes Spring Batch treat the step as finished, so the whole PDF is built
        // in this one call.
        return null;
    }
}
