/*
 * Reacts to items that Spring Batch skips during an import: read and write skips go to an optional
 * error writer, and every skip adds a cause message to an optional protocol list. Either may be
 * null, and that part is then left out.
 */
package de.ixnovo.Kai.server.batch;

import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Kai.exception.ExcelImportException;

import java.util.List;

import org.springframework.batch.core.annotation.OnSkipInProcess;
import org.springframework.batch.core.annotation.OnSkipInRead;
import org.springframework.batch.core.annotation.OnSkipInWrite;

/**
 * Listens to exceptions during import and writes the lines to Excel file.
 * Adds error message to protocol.
 * 
 * @param <T>
 */
public class ImportSkipListener<T> {
	private final ErrorWriter<T> errorWriter;
	private final List<String> protocol;
	
	public ImportSkipListener(ErrorWriter<T> errorWriter, List<String> protocol) {
		this.errorWriter = errorWriter;
		this.protocol = protocol;
	}
	
	public ImportSkipListener(ErrorWriter<T> errorWriter) {
		this(errorWriter, null);
	}
	
	public ImportSkipListener(List<String> protocol) {
		this(null, protocol);
	}
	
	@OnSkipInRead
	public void onSkipInRead(Throwable t) throws Exception {
		// A read failure has no item, so only an ExcelImportException is passed on, with a null
		// item, letting an ExcelWriter copy the rejected source row it carries.
		if (t instanceof ExcelImportException && errorWriter != null)
			errorWriter.write(null, t);
		if (protocol != null)
			protocol.add(B2Utils.getCause(t).getMessage());
	}
	
	@OnSkipInProcess
	public void onSkipInProcess(T item, Throwable t) throws Exception {
		// Processing skips are only recorded in the protocol and are not written to the error
		// file.
		if (protocol != null)
			protocol.add(B2Utils.getCause(t).getMessage());
	}
	
	@OnSkipInWrite
	public void onSkipInWrite(T item, Throwable t) throws Exception {
		// The skipped item and its error go to the writer, which picks the sheet from the error.
		if (errorWriter != null)
			errorWriter.write(item, t);
		if (protocol != null)
			protocol.add(B2Utils.getCause(t).getMessage());
	}
}
