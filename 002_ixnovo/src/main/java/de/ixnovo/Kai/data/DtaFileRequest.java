package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Anfrage nach einer Datei.
 */
public class DtaFileRequest extends B3DataGroupItem {

	/**
	 * Declares no items of its own besides the serial version.
	 */
	private static final long serialVersionUID = 1L;
}
