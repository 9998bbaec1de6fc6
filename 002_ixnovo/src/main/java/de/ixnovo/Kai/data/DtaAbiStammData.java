/*
 * Holds the descriptive data of an Inventur: bezeichnung, an integer status of length 1, the
 * ersterf flag, three date items for datumzugang, datumstart and datumende, and the zyklus and
 * inventurleiter strings, each of length 50.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementBooleanItem;
import de.ixnovo.DataItems.B2DataElementDateItem;
import de.ixnovo.DataItems.B2DataElementIntegerItem;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Daten einer Inventur.
 */
public class DtaAbiStammData extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;

	public B2DataElementStringItem bezeichnung = new B2DataElementStringItem(50);
	public B2DataElementIntegerItem status = new B2DataElementIntegerItem(1);
	public B2DataElementBooleanItem ersterf = new B2DataElementBooleanItem();
	public B2DataElementDateItem datumzugang = new B2DataElementDateItem(4);
	public B2DataElementDateItem datumstart = new B2DataElementDateItem(4);
	public B2DataElementDateItem datumende = new B2DataElementDateItem(4);
	public B2DataElementStringItem zyklus = new B2DataElementStringItem(50);
	public B2DataElementStringItem inventurleiter = new B2DataElementStringItem(50);
}
