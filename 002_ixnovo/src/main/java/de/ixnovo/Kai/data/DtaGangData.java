/*
 * Holds a gang's four staff-name strings, start and end dates, a status, a number range from
 * numvon to numbis, a bemerkung and a resourceid.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementDateItem;
import de.ixnovo.DataItems.B2DataElementFormatItem;
import de.ixnovo.DataItems.B2DataElementIntegerItem;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;
import de.ixnovo.Kai.formatter.InvNumFormatterFactory;

/**
 * Daten eines Inventurgangs.
 */
public class DtaGangData extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;

	public B2DataElementStringItem ansager = new B2DataElementStringItem(50);
	public B2DataElementStringItem aufschreiber = new B2DataElementStringItem(50);
	public B2DataElementStringItem kontrolleur = new B2DataElementStringItem(50);
	public B2DataElementStringItem inventurleiter = new B2DataElementStringItem(50);
	public B2DataElementDateItem datumstart = new B2DataElementDateItem(4);
	public B2DataElementDateItem datumende = new B2DataElementDateItem(4);
	/**
	 * status is an integer item, so the gang's state travels as a number.
	 */
	public B2DataElementIntegerItem status = new B2DataElementIntegerItem(1);
	/**
	 * numvon and numbis are format items. Each is given the formatter returned by
	 * InvNumFormatterFactory.getInstance().getFormatter() while this object is constructed, so
	 * building a DtaGangData depends on that factory being usable.
	 */
	public B2DataElementFormatItem numvon = new B2DataElementFormatItem(30, InvNumFormatterFactory.getInstance().getFormatter());
	public B2DataElementFormatItem numbis = new B2DataElementFormatItem(30, InvNumFormatterFactory.getInstance().getFormatter());
	public B2DataElementStringItem bemerkung = new B2DataElementStringItem(50);
	public B2DataElementStringItem resourceid = new B2DataElementStringItem(8);
}
