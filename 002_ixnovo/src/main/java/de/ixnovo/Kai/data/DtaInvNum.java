/*
 * Sample inventory item: the shared inventory key DtaInvPKey plus a nested Data group that holds
 * only the bezeichnung, in the same pKey/data layout as the other records.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Muster-Inventargut eines Typs: Nummer und Bezeichnung.
 */
public class DtaInvNum extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;

	public static class Data extends B3DataGroupItem {

		private static final long serialVersionUID = 1L;

		public B2DataElementStringItem bezeichnung = new B2DataElementStringItem(50);
	}

	public DtaInvPKey pKey = new DtaInvPKey();
	public Data data = new Data();
}
