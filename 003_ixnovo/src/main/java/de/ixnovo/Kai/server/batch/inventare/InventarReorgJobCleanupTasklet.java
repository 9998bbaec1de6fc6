/*
 * Final tasklet of the inventory reorganisation job. It takes buckr, user and suchkriterium from
 * the job parameters, records the job outcome as a BatchJob, attaches the error file when it has
 * content, and journals failures and an end message. It deletes the temporary error file last. It
 * always returns FINISHED and reports problems only through the step exit status.
 */
package de.ixnovo.Kai.server.batch.inventare;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Kai.pojo.BatchJob;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Suchkriterium;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.shared.enumeration.SuchArt;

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

public class InventarReorgJobCleanupTasklet implements Tasklet {
	private final ServiceProvider serviceProvider;

	public InventarReorgJobCleanupTasklet(ServiceProvider serviceProvider) {
		this.serviceProvider = serviceProvider;
	}

	@Override
	public RepeatStatus execute(StepContribution contribution, ChunkContext chunkContext) throws Exception {
		JobParameters jobParameters = contribution.getStepExecution().getJobParameters();
		Buchungskreis buckr = (Buchungskreis) jobParameters.getParameter("buckr").getValue();
		User user = (User) jobParameters.getParameter("user").getValue();
		Suchkriterium sk = (Suchkriterium) jobParameters.getParameter("suchkriterium").getValue();
		JobExecution jobExecution = contribution.getStepExecution().getJobExecution();
		BatchJob batchJob = new BatchJob(jobExecution);
		// The error file name lives in the job execution context and may be absent, in which case
		// it is null.
		String errorTempFileName = contribution.getStepExecution().getJobExecution().getExecutionContext()
				.getString("errorTempFileName", null);
		try {
			Object result = null;
			if (errorTempFileName != null) {
				var file = Paths.get(errorTempFileName);
				// Only a non-empty error file is passed as the result, and only then is resulttype
				// copied from the job parameters.
				if (Files.size(file) > 0) {
					result = file;
					batchJob.setResulttype(jobParameters.getString("resulttype", null));
				}
			}
			serviceProvider.getBatchService().saveBatchJob(user, batchJob, result);
			// When the BatchJob's exit code is "FAILED", the step exit status takes over its code
			// and message, and the message is journaled.
			if ("FAILED".equals(batchJob.getExitcode())) {
				contribution.setExitStatus(new ExitStatus(batchJob.getExitcode(), batchJob.getExitmessage()));
				serviceProvider.getJournalService().log("REORG", "RINV", buckr.getMandant(), buckr.getBuckr(),
						user, null, null, 0, batchJob.getExitmessage());
			}
		} catch (Throwable t) {
			// Any failure is logged and turned into a FAILED exit status carrying the message of
			// the throwable returned by error(). Nothing is rethrown, so the step still returns
			// FINISHED.
			t = B2Protocol.getInstance().error(t);
			contribution.setExitStatus(new ExitStatus(ExitStatus.FAILED.getExitCode(), t.getMessage()));
		} finally {
			// The end message is journaled in every outcome. SuchArt.M selects the template
			// wording; every other search kind uses the inventory-item wording.
			if (sk.getSuchart() == SuchArt.M)
				serviceProvider.getJournalService().log("REORG", "RINV", buckr.getMandant(), buckr.getBuckr(),
						user, null, null, 0, "Reorganisation der Muster beendet.");
			else
				serviceProvider.getJournalService().log("REORG", "RINV", buckr.getMandant(), buckr.getBuckr(),
						user, null, null, 0, "Reorganisation der Inventargüter beendet.");
			// Deletion has its own try, so a failure here is only logged and cannot change the
			// exit status already set.
			try {
				Files.deleteIfExists(Path.of(errorTempFileName));
			} catch (Throwable t) {
				B2Protocol.getInstance().error(t);
			}
		}
		return RepeatStatus.FINISHED;
	}
}
