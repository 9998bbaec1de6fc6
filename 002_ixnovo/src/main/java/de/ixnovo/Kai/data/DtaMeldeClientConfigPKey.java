/*
 * Key of a capture device configuration: mandant/haushalt plus the resourceid, a string item built
 * with 8, as in DtaResIDPKey.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Schlüssel einer Erfassungsgeräte-Konfiguration.
 */
public class DtaMeldeClientConfigPKey extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;

	public DtaMandantPKey manHH = new DtaMandantPKey();
	public B2DataElementStringItem resourceid = new B2DataElementStringItem(8);
}
