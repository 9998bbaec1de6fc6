/*
 * Models one selection-list entry as two nested groups: a key group with an iD of length 40, and a
 * data group with a bez of length 255. Both groups are created with the object.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Eintrag einer Auswahlliste der Anlagenbuchhaltung: Schlüssel und Bezeichnung.
 */
public class DtaComboBox extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;

	public static class PKey extends B3DataGroupItem {

		private static final long serialVersionUID = 1L;

		public B2DataElementKeyItem iD = new B2DataElementKeyItem(40);
	}

	public static class Data extends B3DataGroupItem {

		private static final long serialVersionUID = 1L;

		public B2DataElementStringItem bez = new B2DataElementStringItem(255);
	}

	public PKey pKey = new PKey();
	public Data data = new Data();
}
