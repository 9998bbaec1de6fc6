/*
 * Runs last in the SpiegelDBImport job, after the import step has ended with any status. It first
 * marks its own step COMPLETED with a success message, but only when no step execution of the job
 * has ended FAILED. It then deletes the temporary directory that the prepare step stored under
 * "tmpDir" in the job execution context. The directory is removed even when the status check
 * throws, and a failure while deleting is only printed and does not fail the step.
 */
package de.ixnovo.Kai.server.batch.anlagen;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;

import java.nio.file.Paths;

import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.repeat.RepeatStatus;
import org.springframework.util.FileSystemUtils;

public class SpiegelDBImportJobCleanupTasklet implements Tasklet {

    private final ServiceProvider serviceProvider;
	
	public SpiegelDBImportJobCleanupTasklet(ServiceProvider serviceProvider) {
        this.serviceProvider = serviceProvider;
    }

    @Override
    public RepeatStatus execute(StepContribution contribution, ChunkContext chunkContext) throws Exception {
        JobParameters jobParameters = contribution.getStepExecution().getJobParameters();
        final User user = (User) jobParameters.getParameter("user").getValue();
        JobExecution jobExecution = contribution.getStepExecution().getJobExecution();

        // Null when the prepare step did not store a directory; the delete below is then skipped.
        String tmpDir = contribution.getStepExecution().getJobExecution().getExecutionContext().getString("tmpDir", null);
        try {
			try {
				// Status nur auf ok setzen, wenn alle Tasks i.O. waren
				if(jobExecution.getStepExecutions().stream().allMatch(se -> se.getExitStatus().compareTo(ExitStatus.FAILED) != 0)) {
				    contribution.getStepExecution().setExitStatus(new ExitStatus(ExitStatus.COMPLETED.getExitCode(),"Spiegeldatenbank erstellt."));
				}
			} catch (final Throwable t) {
			    // Protokollieren
			    Throwable x = B2Protocol.getInstance().error(t);
			    contribution.setExitStatus(new ExitStatus(ExitStatus.FAILED.getExitCode(),x.getMessage()));
			}
		} finally {
			try {
				if(tmpDir != null) {
				    FileSystemUtils.deleteRecursively(Paths.get(tmpDir).toFile());
				}
			} catch (final Throwable t) {
			    B2Protocol.getInstance().printError(t);
			}
		}
        // FINISHED makes the tasklet run exactly once.
        return RepeatStatus.FINISHED;
    }
	
}
