package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Teil einer Datei beim Hochladen eines Wartungspakets.
 */
public class DtaSupportFileData extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;

	/**
	 * One part of the file; a file longer than 32767 characters is sent in several parts.
	 */
	public B2DataElementStringItem daten = new B2DataElementStringItem(32767);
}
