package de.ixnovo.Kai.server.batch;

import de.ixnovo.Kai.exception.JobCancelledException;

import org.springframework.batch.core.step.skip.SkipPolicy;
import org.springframework.batch.item.ItemStreamException;

/**
 * Skips every faulty record of an import, so that the record is written to the error file and the
 * import goes on. A cancelled job and errors of the input stream itself end the step.
 */
public class ImportSkipPolicy implements SkipPolicy {

    @Override
    public boolean shouldSkip(Throwable t, long skipCount) {
        // Errors that are not Exceptions are never skipped. skipCount is ignored, so there is no
        // limit.
        return t instanceof Exception
                && !(t instanceof JobCancelledException)
                && !(t instanceof ItemStreamException);
    }
}
