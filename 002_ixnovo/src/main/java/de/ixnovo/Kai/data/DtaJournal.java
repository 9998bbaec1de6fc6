/*
 * Journal entry: the key DtaJournalPKey (mandant/haushalt and a zeitstempel string) plus a nested
 * Data group with userid, tac, opc, the integer rc, the message and the hasdetail flag.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementBooleanItem;
import de.ixnovo.DataItems.B2DataElementIntegerItem;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Eintrag des Journals: wer hat wann welche Transaktion mit welchem Ergebnis ausgeführt
 * (Tabelle journal).
 */
public class DtaJournal extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;

	public static class Data extends B3DataGroupItem {

		private static final long serialVersionUID = 1L;

		public B2DataElementStringItem userid = new B2DataElementStringItem(50);
		public B2DataElementStringItem tac = new B2DataElementStringItem(10);
		public B2DataElementStringItem opc = new B2DataElementStringItem(10);
		public B2DataElementIntegerItem rc = new B2DataElementIntegerItem(9);
		public B2DataElementStringItem msg = new B2DataElementStringItem(255);
		/**
		 * Boolean item; rows in DtaJournalDetail refer back to an entry through the same
		 * DtaJournalPKey type.
		 */
		public B2DataElementBooleanItem hasdetail = new B2DataElementBooleanItem();
	}

	public DtaJournalPKey pKey = new DtaJournalPKey();
	public Data data = new Data();
}
