package de.ixnovo.halloServer.dump;

/**
 * Fortschritt eines DBDump-Exports oder -Imports. Eine RuntimeException aus onProgress bricht den
 * Vorgang ab.
 */
public interface DBDumpListener {

	/**
	 * Throwing a RuntimeException here stops the dump; the counts report progress so far against
	 * the totals.
	 */
	void onProgress(String message, int processedTableCount, int totalTableCount, int processedRecordCount, int totalRecordCount);
}
