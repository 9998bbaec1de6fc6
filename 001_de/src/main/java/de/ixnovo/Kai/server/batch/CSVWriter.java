package de.ixnovo.Kai.server.batch;

import de.ixnovo.Basics.B2Protocol;

import java.io.BufferedWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.springframework.batch.core.scope.context.StepContext;
import org.springframework.batch.core.scope.context.StepSynchronizationManager;
import org.springframework.batch.item.Chunk;
import org.springframework.batch.item.ExecutionContext;
import org.springframework.batch.item.ItemStreamException;
import org.springframework.batch.item.support.AbstractItemStreamItemWriter;

/**
 * Writes lines to a text (CSV) file. Subclasses turn the items into lines. Spring batch writer.
 *
 * @param <T>
 */
public abstract class CSVWriter<T> extends AbstractItemStreamItemWriter<T> implements ErrorWriter<T> {

    /**
     * The file is created, or emptied if it exists, on each open.
     */
    private final String tempFileName;
    private BufferedWriter out;

    public CSVWriter(String name, String tempFileName) {
        setName(name);
        this.tempFileName = tempFileName;
    }

    @Override
    public void open(ExecutionContext executionContext) throws ItemStreamException {
        // The result is a CSV file whatever result type the job was started with; the cleanup
        // step takes the one in the job execution context first.
        StepContext stepContext = StepSynchronizationManager.getContext();
        // Outside a step there is no context, and the result type is left unset.
        if (stepContext != null)
            stepContext.getStepExecution().getJobExecution().getExecutionContext().put("resulttype", "text/csv");
        try {
            out = Files.newBufferedWriter(Paths.get(tempFileName), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new ItemStreamException(B2Protocol.getInstance().error(e));
        }
    }

    @Override
    public void write(Chunk<? extends T> chunk) throws Exception {
        for (T item : chunk.getItems()) {
            // Every item goes through the error writer method with a null error.
            write(item, null);
        }
    }

    /**
     * Writes one line, ended by CR LF; line breaks inside the line become "/".
     */
    protected void writeLine(String line) throws Exception {
        // Only LF is replaced. "a\r\nb" becomes "a\r/b", so the CR stays in the line.
        out.write(line.replaceAll("\n", "/"));
        out.write("\r\n");
    }

    @Override
    public void close() throws ItemStreamException {
        try {
            if (out != null)
                out.close();
        } catch (Throwable t) {
            throw new ItemStreamException(B2Protocol.getInstance().error(t));
        } finally {
            // Reset even when close fails, so a later close does nothing.
            out = null;
        }
    }
}
