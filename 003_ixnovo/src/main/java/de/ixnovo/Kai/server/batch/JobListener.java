/*
 * Listens to job execution and reports it. Before a job it publishes a PROGRESS/START event; after
 * it, a PROGRESS/STOP event, sent through KaiSSEPublisher under the job's guid parameter. In
 * between, afterJob works out the final exit code and message from the job or its steps. It then
 * saves the BatchJob through the batch service, reusing the stored record when one exists.
 */
package de.ixnovo.Kai.server.batch;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Kai.exception.JobCancelledException;
import de.ixnovo.Kai.pojo.BatchJob;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.KaiSSEPublisher;
import de.ixnovo.Kai.server.services.ServiceProvider;

import java.util.List;
import java.util.Optional;

import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.annotation.AfterJob;
import org.springframework.batch.core.annotation.BeforeJob;
import org.springframework.retry.ExhaustedRetryException;

public class JobListener {
	private final ServiceProvider serviceProvider;
	private final KaiSSEPublisher kaiSSEPublisher;

	public JobListener(ServiceProvider serviceProvider, KaiSSEPublisher kaiSSEPublisher) {
		this.serviceProvider = serviceProvider;
		this.kaiSSEPublisher = kaiSSEPublisher;
	}
	
	@BeforeJob
	public void beforeJob(JobExecution jobExecution) throws Throwable {
		String guid = jobExecution.getJobParameters().getString("guid");
		// Jobs started without a guid run silently, with no START event.
		if (guid != null) {
			kaiSSEPublisher.publishEvent(guid,
					null,
					null,
					"PROGRESS",
					"START",
					new BatchJob(jobExecution));
		}
	}

	@AfterJob
	public void afterJob(JobExecution jobExecution) throws Throwable {
		try {
			User user = (User) jobExecution.getJobParameters().getParameter("user").getValue();
			BatchJob batchJob = new BatchJob(jobExecution);
			// A stored record is preferred and refreshed from the execution, so fields kept on it
			// survive instead of being replaced by a fresh BatchJob.
			BatchJob origBatchJob = serviceProvider.getBatchService().getBatchJob(user, batchJob);
			if (origBatchJob != null) {
				batchJob = origBatchJob;
				batchJob.update(jobExecution);
			}
			Throwable c = null;
			// For a completed job, steps are visited in order and each one overwrites the exit
			// code. The message is set only while it is blank, so the first non-blank one is kept.
			// The walk stops at the first step that has failure exceptions or did not complete.
			if (jobExecution.getExitStatus().compareTo(ExitStatus.COMPLETED) == 0) {
				for (StepExecution stepExecution : jobExecution.getStepExecutions()) {
					batchJob.setExitcode(stepExecution.getExitStatus().getExitCode());
					if (batchJob.getExitmessage() == null || batchJob.getExitmessage().isBlank())
						batchJob.setExitmessage(getMessage(stepExecution));

					List<Throwable> exList = stepExecution.getFailureExceptions();
					if (!exList.isEmpty()) {
						// ExhaustedRetryException entries are skipped. If a step holds only those,
						// its own exit code stays, but the loop still stops.
						Optional<Throwable> o = exList.stream().filter(v -> !(v instanceof ExhaustedRetryException)).findFirst();
						if (o.isPresent()) {
							c = B2Utils.getCause(o.get());
							batchJob.setExitcode(ExitStatus.FAILED.getExitCode());
							batchJob.setExitmessage(c.getMessage());
						}
						break;
					}
					else if (! (stepExecution.getExitStatus().compareTo(ExitStatus.COMPLETED) == 0)) {
						break;
					}
				}
			}
			else {
				// For a job that did not complete, the job's own status is used. The root cause of
				// its first failure exception is kept for saving.
				batchJob.setExitcode(jobExecution.getExitStatus().getExitCode());
				batchJob.setExitmessage(jobExecution.getExitStatus().getExitDescription());

				List<Throwable> exList = jobExecution.getAllFailureExceptions();
				if (!exList.isEmpty()) {
					c = B2Utils.getCause(exList.get(0));
				}
			}
			// A cancelled job drops its resulttype and passes void.class as the third argument,
			// which sets cancellation apart from an error cause.
			if (c instanceof JobCancelledException) {
				batchJob.setResulttype(null);
				batchJob = serviceProvider.getBatchService().saveBatchJob(user, batchJob, void.class);
			}
			else
				batchJob = serviceProvider.getBatchService().saveBatchJob(user, batchJob, batchJob.getResulttype() == null ? c : null);
			
			String guid = jobExecution.getJobParameters().getString("guid");
			if (guid != null) {
				kaiSSEPublisher.publishEvent(guid,
						null,
						null,
						"PROGRESS",
						"STOP",
						batchJob);
			}
		}
		catch(Throwable e) {
			// The throwable that B2Protocol returns after logging is rethrown, not the original
			// one.
			Throwable c = B2Protocol.getInstance().error(e);

			throw c;
		}
	}

	/**
	 * Precedence runs read skips, write skips, reads, writes. For example, 3 read skips with 100
	 * reads gives "3 Fehler aufgetreten.". It returns null when all counts are zero and
	 * totalrecordcount is not exactly 0; a missing key defaults to -1.
	 */
	private String getMessage(StepExecution stepExecution) {
		if (stepExecution.getReadSkipCount() > 0)
			return stepExecution.getReadSkipCount() + " Fehler aufgetreten.";
		if (stepExecution.getWriteSkipCount() > 0)
			return stepExecution.getWriteSkipCount() + " Fehler aufgetreten.";
		if (stepExecution.getReadCount() > 0)
			return stepExecution.getReadCount() + " Datensätze verarbeitet.";
		if (stepExecution.getWriteCount() > 0)
			return stepExecution.getWriteCount() + " Datensätze verarbeitet.";
		if (stepExecution.getJobExecution().getExecutionContext().getInt("totalrecordcount", -1) == 0) {
			return "Keine Daten vorhanden.";
		}
		return null;
	}
}
