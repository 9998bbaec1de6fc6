/*
 * Key of a journal entry: mandant/haushalt plus the zeitstempel, which is held as a string item
 * rather than a date item.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Schlüssel eines Journaleintrags.
 */
public class DtaJournalPKey extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;

	public DtaMandantPKey manHH = new DtaMandantPKey();
	public B2DataElementStringItem zeitstempel = new B2DataElementStringItem(20);
}
