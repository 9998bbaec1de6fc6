/*
 * Runs as a Spring Batch tasklet step that renders a user list into a PDF file at the path stored
 * in the job execution context. The svid job parameter can narrow the list to one Mandant and one
 * user. Both are resolved through services on behalf of the requesting user before Pdf drives
 * LayoutBenutzerListe. The progress callback aborts on cancellation and forwards record counts
 * over SSE when a guid is given.
 */
package de.ixnovo.Kai.server.batch.user;

import de.ixnovo.Kai.Const;
import de.ixnovo.Kai.exception.JobCancelledException;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.print.layouts.LayoutBenutzerListe;
import de.ixnovo.Kai.print.layouts.LayoutListener;
import de.ixnovo.Kai.server.KaiSSEPublisher;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.javaPrint.output.Pdf;

import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.repeat.RepeatStatus;

public class UserPrintJobProcessTasklet implements Tasklet {

  private final ServiceProvider serviceProvider;

  private final KaiSSEPublisher kaiSSEPublisher;

  public UserPrintJobProcessTasklet(ServiceProvider serviceProvider, KaiSSEPublisher kaiSSEPublisher) {
    this.serviceProvider = serviceProvider;
    this.kaiSSEPublisher = kaiSSEPublisher;
  }

  @Override
  public RepeatStatus execute(StepContribution contribution, ChunkContext chunkContext) throws Exception {

    JobParameters jobParameters = contribution.getStepExecution().getJobParameters();

    User user = (User) jobParameters.getParameter("user").getValue();
    // svid is positional: index 0 selects the Mandant and index 1 the user. A shorter array, or a
    // value of 0 or below, leaves the matching selection null.
    Long[] svid = (Long[]) jobParameters.getParameter("svid").getValue();
    String guid = jobParameters.getString("guid");
    Long jeid = contribution.getStepExecution().getJobExecutionId();
    String exportTempFileName =
        contribution
            .getStepExecution()
            .getJobExecution()
            .getExecutionContext()
            .getString("exportTempFileName");

    Mandant selectedMandant = null;
    if (svid.length > 0 && svid[0] > 0) {
      // Const.MAX_SAFE_INTEGER is a reserved id, not a stored key, so no lookup is made. It yields
      // an unsaved Mandant with an empty mandant key, labelled "Globale Benutzer". For example,
      // svid = {MAX_SAFE_INTEGER, 0} selects that Mandant and no single user.
      if (Const.MAX_SAFE_INTEGER.equals(svid[0])) {
        selectedMandant = new Mandant();
        selectedMandant.setMandant("");
        selectedMandant.setBezeichnung("Globale Benutzer");
      } else {
        selectedMandant =
            serviceProvider.getMandantenService().getMandantById(user, svid[0]);
      }
    }

    User selectedUser = null;
    // The user filter does not depend on the Mandant filter, so svid = {0, 42} selects user 42
    // with no Mandant.
    if (svid.length > 1 && svid[1] > 0) {
      selectedUser = serviceProvider.getUserService().getUserById(user, svid[1]);
    }

    Pdf output = new Pdf();
    output.execute(
        exportTempFileName,
        null,
        1,
        1,
        Integer.MAX_VALUE,
        new LayoutBenutzerListe(
            serviceProvider,
            user,
            selectedMandant,
            selectedUser,
            new LayoutListener() {

              @Override
              public void onProgress(
                  String message, int processedRecordCount, int totalRecordCount) {

                // Raising the exception inside the callback is what interrupts the running layout,
                // so the check happens only as often as the layout reports progress.
                if (serviceProvider.getBatchService().isBatchJobCancelled(jeid)) {
                  throw new JobCancelledException("Vorgang abgebrochen.");
                }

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

    // Spring Batch handles null as FINISHED, ending the step after one pass.
    return null;
  }
}
