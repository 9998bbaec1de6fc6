/*
 * Searches connections by the Mandant key group alone.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Suchschlüssel der Verbindungsabfrage.
 */
public class DtaConnectionSKey01 extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;

	public DtaMandantPKey manHH = new DtaMandantPKey();
}
