package de.ixnovo.Kai.client.journal;

import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.data.DtaJournal;
import de.ixnovo.Kai.data.DtaJournalDetail;
import de.ixnovo.jGoodies.B2XmlContext;
import de.ixnovo.jGoodies.table.model.XmlTableModel;

/**
 * Zustand der Journal-Anzeige (journal.xml): die Eintraege des Mandanten und die
 * Feldaenderungen des gewaehlten Eintrags.
 */
public class ContextJournal extends B2XmlContext {

	public XmlTableModel<DtaJournal> model;
	public DtaJournal selectedValue;
	/**
	 * Rebuilt on every selection; empty until a selected entry has details.
	 */
	public XmlTableModel<DtaJournalDetail> detailModel;

	public ContextJournal() {
		super(DialogController.getInstance(), "journal.xml");
	}
}
