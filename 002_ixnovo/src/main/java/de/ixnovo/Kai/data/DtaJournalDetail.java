/*
 * Field change of a journal entry. The key nests the parent entry's DtaJournalPKey and adds the
 * integer lfdnr, so several detail rows can sit under one entry. Data holds the field name with
 * its old and new value.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementIntegerItem;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Feldänderung eines Journaleintrags (Tabelle journaldetail).
 */
public class DtaJournalDetail extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;

	public static class PKey extends B3DataGroupItem {

		private static final long serialVersionUID = 1L;

		public DtaJournalPKey journalPKey = new DtaJournalPKey();
		public B2DataElementIntegerItem lfdnr = new B2DataElementIntegerItem(9);
	}

	public static class Data extends B3DataGroupItem {

		private static final long serialVersionUID = 1L;

		public B2DataElementStringItem feldname = new B2DataElementStringItem(50);
		/**
		 * Both values are kept as string items, whatever the type of the changed field.
		 */
		public B2DataElementStringItem alterwert = new B2DataElementStringItem(255);
		public B2DataElementStringItem neuerwert = new B2DataElementStringItem(255);
	}

	public PKey pKey = new PKey();
	public Data data = new Data();
}
