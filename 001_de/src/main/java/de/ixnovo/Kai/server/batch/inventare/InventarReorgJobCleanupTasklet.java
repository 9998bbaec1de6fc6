/*
 * Final step of the inventory reorganisation job. It reads the Buchungskreis, user and search
 * criteria from the job parameters and an optional error temp file name from the job's execution
 * context. It then stores the BatchJob record, attaching the error file only when it is non-empty
 * and some step skipped items. A FAILED job is copied into this step's exit status and the
 * journal; errors while saving turn into a FAILED exit status instead of being thrown. In every
 * case it logs the end of the reorganisation and deletes the temp file, and it returns FINISHED so
 * the tasklet runs once.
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
import org.springframework.batch.core.StepExecution;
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
        // The job must be launched with these three parameters holding objects of these types;
        // otherwise this fails with a cast or null pointer error.
        Buchungskreis buckr = (Buchungskreis) jobParameters.getParameter("buckr").getValue();
        User user = (User) jobParameters.getParameter("user").getValue();
        Suchkriterium suchkriterium = (Suchkriterium) jobParameters.getParameter("suchkriterium").getValue();

        JobExecution jobExecution = contribution.getStepExecution().getJobExecution();
        // Built from the execution's state at this point; its exit code decides the handling
        // below.
        BatchJob batchJob = new BatchJob(jobExecution);

        // Absent key gives null, and then no result file is attached.
        String errorTempFileName = contribution.getStepExecution().getJobExecution().getExecutionContext()
                .getString("errorTempFileName", null);

        try {
            try {
                Path result = null;
                if (errorTempFileName != null) {
                    result = Paths.get(errorTempFileName);
                    // An empty file, or a non-empty file with a total skip count of 0, attaches
                    // nothing; only skips above 0 attach it and set resulttype from the job
                    // parameters.
                    if (Files.size(result) > 0L) {
                        long skipCount = 0L;
                        for (StepExecution stepExecution : jobExecution.getStepExecutions()) {
                            skipCount += stepExecution.getSkipCount();
                        }
                        if (skipCount > 0L) {
                            batchJob.setResulttype(jobParameters.getString("resulttype", null));
                        } else {
                            result = null;
                        }
                    } else
                        result = null;
                }

                serviceProvider.getBatchService().saveBatchJob(user, batchJob, result, null, null);

                // Only the exit code "FAILED" is copied to this step's exit status and written to
                // the journal.
                if ("FAILED".equals(batchJob.getExitcode())) {
                    contribution.setExitStatus(new ExitStatus(batchJob.getExitcode(), batchJob.getExitmessage()));

                    serviceProvider.getJournalService().log("REORG", "RINV", buckr.getMandant(), buckr.getBuckr(), user, null, null, 0,
                            batchJob.getExitmessage());
                }
            } catch (Throwable t) {
                // The throwable is recorded through B2Protocol, and the message of the throwable
                // it returns becomes the FAILED exit message.
                var protocol = B2Protocol.getInstance();
                var newT = protocol.error(t);
                contribution.setExitStatus(new ExitStatus( ExitStatus.FAILED.getExitCode(), newT.getMessage()));
            }
        } finally {
            // The end entry is written whatever the outcome; its text depends on whether templates
            // (SuchArt.M) or inventory items were reorganised.
            if (suchkriterium.getSuchart() == SuchArt.M) {
                serviceProvider.getJournalService().log("REORG", "RINV", buckr.getMandant(), buckr.getBuckr(), user, null, null, 0,
                        "Reorganisation der Muster beendet.");
            } else {
                serviceProvider.getJournalService().log("REORG", "RINV", buckr.getMandant(), buckr.getBuckr(), user, null, null, 0,
                        "Reorganisation der Inventarg\u00fcter beendet.");
            }

            try {
                // Failures while deleting are only logged, so they cannot replace the step's
                // result.
                Files.deleteIfExists(Path.of(errorTempFileName));
            } catch (Throwable t) {
                // logging muss hier reichen
                B2Protocol.getInstance().error(t);
            }
        }

        return RepeatStatus.FINISHED;
    }
}
