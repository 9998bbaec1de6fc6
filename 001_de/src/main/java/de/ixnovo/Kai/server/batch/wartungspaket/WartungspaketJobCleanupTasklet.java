/*
 * Ends both maintenance package jobs. When freigeben is set, it clears the lock on the target
 * Mandant by setting it to null. In every case it deletes the temp directory the prepare step
 * stored. Errors while unlocking are logged and turned into a FAILED exit status rather than
 * thrown, and the finally block still removes the temp directory.
 */
package de.ixnovo.Kai.server.batch.wartungspaket;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.pojo.Wartungspaket;
import de.ixnovo.Kai.server.services.ServiceProvider;

import java.nio.file.Paths;

import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.repeat.RepeatStatus;
import org.springframework.util.FileSystemUtils;

/**
 * Final step of a maintenance package job: deletes the temp directory and, after an import,
 * releases the lock the import put on the target Mandant.
 */
public class WartungspaketJobCleanupTasklet implements Tasklet {
    private final ServiceProvider serviceProvider;
    /**
     * True for the import job and false for the export job, as the two configurations build it.
     */
    private final boolean freigeben;

    public WartungspaketJobCleanupTasklet(ServiceProvider serviceProvider, boolean freigeben) {
        this.serviceProvider = serviceProvider;
        this.freigeben = freigeben;
    }

    @Override
    public RepeatStatus execute(StepContribution contribution, ChunkContext chunkContext) throws Exception {
        JobParameters jobParameters = contribution.getStepExecution().getJobParameters();
        User user = (User) jobParameters.getParameter("user").getValue();
        Wartungspaket wp = (Wartungspaket) jobParameters.getParameter("wartungspaket").getValue();
        // Read with a null default, so a job whose prepare step never stored the key skips
        // deletion instead of failing.
        String tmpDir = contribution.getStepExecution().getJobExecution().getExecutionContext().getString("tmpDir", null);
        try {
            if (freigeben) {
                Mandant mandant = serviceProvider.getMandantenService().getMandant(user, wp.getTargetMandant());
                // A target Mandant that is not found is skipped without error.
                if (mandant != null)
                    serviceProvider.getMandantenService().setSperre(user, mandant, null);
            }
        } catch (Throwable t) {
            // error(t) returns a Throwable whose message becomes the exit description; the step
            // itself still returns FINISHED.
            Throwable t1 = B2Protocol.getInstance().error(t);
            contribution.setExitStatus(new ExitStatus(ExitStatus.FAILED.getExitCode(), t1.getMessage()));
        } finally {
            try {
                if (tmpDir != null)
                    FileSystemUtils.deleteRecursively(Paths.get(tmpDir));
            } catch (Throwable t) {
                // Deletion errors are only printed, so a leftover temp directory never changes the
                // step's exit status.
                B2Protocol.getInstance().printError(t);
            }
        }
        return RepeatStatus.FINISHED;
    }
}
