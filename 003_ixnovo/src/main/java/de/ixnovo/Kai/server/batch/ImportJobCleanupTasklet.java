/*
 * Finishes an import job by saving its BatchJob record through the batch service and cleaning up
 * afterwards. The user comes from the job parameters. An error temp file, named in the job
 * execution context, is attached only when it is non-empty, and the file is then deleted. When the
 * context holds a cache name, that cache is cleared for the job's mandant. The step ends FAILED
 * when the saved job reports FAILED or when anything thrown during saving is caught.
 */
package de.ixnovo.Kai.server.batch;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Kai.pojo.BatchJob;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.repeat.RepeatStatus;

public class ImportJobCleanupTasklet implements Tasklet {
	private final ServiceProvider serviceProvider;

	public ImportJobCleanupTasklet(ServiceProvider serviceProvider) {
		this.serviceProvider = serviceProvider;
	}

	@Override
	public RepeatStatus execute(StepContribution stepContribution, ChunkContext chunkContext) throws Exception {
		JobParameters jobParameters = stepContribution.getStepExecution().getJobParameters();
		User user = (User) jobParameters.getParameter("user").getValue();

		JobExecution jobExecution = stepContribution.getStepExecution().getJobExecution();
		BatchJob batchJob = new BatchJob(jobExecution);
		String errorTempFileName = stepContribution.getStepExecution().getJobExecution()
				.getExecutionContext().getString("errorTempFileName", null);
		try {
			// Stays null when no temp file name was recorded or the file is empty, so in those
			// cases the job is saved without an error attachment.
			Object errorFile = null;
			if (errorTempFileName != null) {
				Path errorTempFile = Paths.get(errorTempFileName);
				if (Files.size(errorTempFile) > 0) {
					errorFile = errorTempFile;
					// Only a job that has errors takes its resulttype from the job parameters, so
					// the attachment is saved under that type.
					batchJob.setResulttype(jobParameters.getString("resulttype", null));
				}
			}
			serviceProvider.getBatchService()
					.saveBatchJob(user, batchJob, errorFile);

			// The exit code is read after saving, so a FAILED code set on batchJob before this
			// point reaches the step's exit status with its message.
			if ("FAILED".equals(batchJob.getExitcode()))
				stepContribution.setExitStatus(new ExitStatus(batchJob.getExitcode(), batchJob.getExitmessage()));

		} catch (Throwable e) {
			// Any throwable marks the step FAILED and carries the message of the throwable that
			// B2Protocol returns, instead of letting it escape.
			Throwable c = B2Protocol.getInstance().error(e);
			stepContribution.setExitStatus(new ExitStatus(ExitStatus.FAILED.getExitCode(), c.getMessage()));
		}
		finally {
			// A failed delete is logged and swallowed, so cache clearing and the FINISHED return
			// still run.
			try { Files.deleteIfExists(Path.of(errorTempFileName)); } catch(Throwable e) { B2Protocol.getInstance().error(e); }
		}

		String cacheName = stepContribution.getStepExecution().getJobExecution().getExecutionContext()
				.getString("cacheName", null);
		// Runs whether or not saving succeeded; batchJob still holds the mandant taken from the
		// job execution.
		if (cacheName != null)
			serviceProvider.getServerInfoService().clearCache(batchJob.getMandant(), cacheName);

		return RepeatStatus.FINISHED;
	}
}
