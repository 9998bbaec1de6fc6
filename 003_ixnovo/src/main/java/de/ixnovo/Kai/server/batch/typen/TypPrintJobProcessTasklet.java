/*
 * Runs as a Spring Batch tasklet step that renders the type master-data list of one Buchungskreis
 * into a PDF file. It reads the request from the job parameters and the target file name from the
 * job execution context. It can load one HauptTyp as a filter, then hands everything to a
 * LayoutStammTypen that Pdf drives. The layout's progress callbacks check for cancellation and
 * push progress events over SSE to the client identified by guid.
 */
package de.ixnovo.Kai.server.batch.typen;

import de.ixnovo.Kai.exception.JobCancelledException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.HauptTyp;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.print.layouts.LayoutListener;
import de.ixnovo.Kai.print.layouts.LayoutStammTypen;
import de.ixnovo.Kai.server.KaiSSEPublisher;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.javaPrint.output.Pdf;

import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.repeat.RepeatStatus;

public class TypPrintJobProcessTasklet implements Tasklet {

  private final ServiceProvider serviceProvider;

  private final KaiSSEPublisher kaiSSEPublisher;

  public TypPrintJobProcessTasklet(ServiceProvider serviceProvider, KaiSSEPublisher kaiSSEPublisher) {
    this.serviceProvider = serviceProvider;
    this.kaiSSEPublisher = kaiSSEPublisher;
  }

  @Override
  public RepeatStatus execute(StepContribution contribution, ChunkContext chunkContext)
      throws Exception {

    // buckr, user and svid are read through getParameter(...).getValue(), so each must be in the
    // job parameters. For a missing key getParameter returns null and the step fails with a
    // NullPointerException.
    JobParameters jobParameters = contribution.getStepExecution().getJobParameters();

    Buchungskreis buckr = (Buchungskreis) jobParameters.getParameter("buckr").getValue();
    User user = (User) jobParameters.getParameter("user").getValue();
    // The flags travel as longs, and any non-zero value means true. An absent parameter falls back
    // to 0 and so to false: extended=1 gives true, no extended gives false.
    Boolean extended = jobParameters.getLong("extended", 0L) != 0 ? true : false;
    Boolean mitInfo = jobParameters.getLong("mitInfo", 0L) != 0 ? true : false;
    Long[] svid = (Long[]) jobParameters.getParameter("svid").getValue();
    String guid = jobParameters.getString("guid");
    Long jeid = contribution.getStepExecution().getJobExecutionId();
    // The file name is shared through the job-level execution context, not the step's, so it has
    // to be stored there before this step runs.
    String exportTempFileName =
        contribution
            .getStepExecution()
            .getJobExecution()
            .getExecutionContext()
            .getString("exportTempFileName");

    HauptTyp selectedHauptTyp = null;
    // Only the first svid entry is used. An empty array, or a first value of 0 or below, leaves
    // selectedHauptTyp null, and null is what the layout receives.
    if (svid.length > 0 && svid[0] > 0) {
      selectedHauptTyp = serviceProvider.getTypService().getHaupttypById(user, svid[0]);
    }

    Pdf output = new Pdf();
    output.execute(
        exportTempFileName,
        null,
        1,
        1,
        Integer.MAX_VALUE,
        new LayoutStammTypen(
            serviceProvider,
            user,
            buckr,
            selectedHauptTyp,
            extended,
            mitInfo,
            new LayoutListener() {

              @Override
              public void onProgress(
                  String message, int processedRecordCount, int totalRecordCount) {

                // Cancellation is polled on each progress callback. The exception is raised inside
                // the layout's own call chain, so a cancel request only takes effect when the
                // layout next reports progress.
                if (serviceProvider.getBatchService().isBatchJobCancelled(jeid)) {
                  throw new JobCancelledException("Vorgang abgebrochen.");
                }

                // Without a guid there is no client to notify, so the job is still checked for
                // cancellation but nothing is published.
                if (guid != null) {
                  kaiSSEPublisher.publishEvent(
                      guid,
                      null,
                      null,
                      "PROGRESS",
                      "COUNT",
                      new Object[] {
                        jeid, processedRecordCount, 0, totalRecordCount, message
                      });
                }
              }
            }));

    // Spring Batch treats a null RepeatStatus like FINISHED, so the step ends after this single
    // pass.
    return null;
  }
}
