/*
 * Groups three string items for one downloaded piece: pruefziffer, size and daten. The size is
 * also carried as a string item, not as an integer item.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Teil eines Wartungspakets mit Prüfziffer und Gesamtgröße.
 */
public class DtaDownloadSuppResponse extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;

	public B2DataElementStringItem pruefziffer = new B2DataElementStringItem(64);
	public B2DataElementStringItem size = new B2DataElementStringItem(20);
	public B2DataElementStringItem daten = new B2DataElementStringItem(32767);
}
