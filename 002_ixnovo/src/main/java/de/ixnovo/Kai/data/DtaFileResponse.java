package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Antwort mit einer Datei.
 */
public class DtaFileResponse extends B3DataGroupItem {

	/**
	 * Declares no items of its own besides the serial version.
	 */
	private static final long serialVersionUID = 1L;
}
