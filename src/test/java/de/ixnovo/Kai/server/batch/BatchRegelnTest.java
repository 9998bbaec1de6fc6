package de.ixnovo.Kai.server.batch;

import static org.junit.jupiter.api.Assertions.*;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.exception.JobCancelledException;
import de.ixnovo.Kai.pojo.BatchJob;
import de.ixnovo.Kai.server.KaiSSEPublisher;
import de.ixnovo.Kai.shared.enumeration.ImportItemType;
import de.ixnovo.Kai.shared.enumeration.ImportMode;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.scope.context.StepContext;
import org.springframework.batch.item.ItemStreamException;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Die Regeln, auf denen die Jobs ruhen: Abbruch (cancelBatchJob) und Skip-Policy der Importe,
 * Lesefehler einer Importzeile in der Fehlermappe.
 */
class BatchRegelnTest extends BatchTestSupport {

	@Autowired
	KaiSSEPublisher kaiSSEPublisher;

	/**
	 * Nach cancelBatchJob bricht der nächste Chunk des Jobs mit JobCancelledException ab; die
	 * Skip-Policy der Importe überspringt den Abbruch und Fehler der Eingabedatei nicht, nur
	 * fehlerhafte Sätze.
	 */
	@Test
	void abbruchUndSkipPolicy() throws Exception {
		// The chunk's JobExecution id must equal the jeid given to cancelBatchJob below; otherwise
		// the listener would not see this job as cancelled.
		ChunkContext chunk = new ChunkContext(new StepContext(new StepExecution("Schritt", new JobExecution(987654321L))));
		ChunkListener listener = new ChunkListener(sp, kaiSSEPublisher);
		// Before the cancel, beforeChunk must pass without throwing. Only the call after
		// cancelBatchJob is expected to fail.
		listener.beforeChunk(chunk);
		BatchJob bj = new BatchJob();
		bj.setJeid(987654321L);
		sp.getBatchService().cancelBatchJob(admin(), bj);
		JobCancelledException abbruch = assertThrows(JobCancelledException.class, () -> listener.beforeChunk(chunk));

		ImportSkipPolicy policy = new ImportSkipPolicy();
		// A cancelled job and an unreadable input file must stop the job, even with a skip count
		// of 0. Only a faulty record may be skipped.
		assertFalse(policy.shouldSkip(abbruch, 0));
		assertFalse(policy.shouldSkip(new ItemStreamException("Datei nicht lesbar"), 0));
		assertTrue(policy.shouldSkip(new ServiceException("Satz fehlerhaft"), 0));
	}

	/** Eine Zeile, die sich nicht lesen lässt (Text in der Zahlenspalte), kommt unverändert mit Meldung in die Fehlermappe */
	@Test
	void lesefehlerInDerFehlermappe() throws Exception {
		BatchJob imp = warte(sp.getBatchService().createImportJob(admin(), "rubrikImportJob", null, buckr("001", "0000"), ImportItemType.NONE, ImportMode.INSERT,
				importDatei("Rubriken", new String[] { "rubrik|bezeichnung|pos", "ZLES|Lesefehler|drei" })));
		assertEquals("1 Fehler aufgetreten.", imp.getExitmessage());
		List<String> fehler = zeilen(ergebnis(imp), "Rubriken");
		// Row 0 is the header. The bad row keeps its three cells as read, followed by one more
		// cell with the message, hence the trailing "|".
		assertTrue(fehler.get(1).startsWith("ZLES|Lesefehler|drei|"), fehler.get(1));
		// The unreadable row must not have been saved.
		assertNull(sp.getRubrikService().getRubrik(admin(), buckr("001", "0000"), "ZLES"));
	}
}
