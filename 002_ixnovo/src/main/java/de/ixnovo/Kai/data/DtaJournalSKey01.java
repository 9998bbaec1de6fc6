package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Suchschlüssel des Journals: Mandant und Buchungskreis.
 */
public class DtaJournalSKey01 extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;

	public DtaMandantPKey manHH = new DtaMandantPKey();
}
