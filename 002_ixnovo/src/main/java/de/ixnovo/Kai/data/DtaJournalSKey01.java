package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Suchschlüssel des Journals: der Mandant (alle seine Einträge, auch die ohne Buchungskreis).
 */
public class DtaJournalSKey01 extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;

	/**
	 * Holds only the mandant, without a haushalt, so the search covers all of that mandant's
	 * entries.
	 */
	public B2DataElementKeyItem mandant = new B2DataElementKeyItem(3);
}
