/*
 * Capture device configuration record: a key of mandant/haushalt and resourceid, paired with a
 * data group that declares no fields.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Erfassungsgeräte-Konfiguration (Tabelle meldeclientconfig).
 */
public class DtaMeldeClientConfig extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;

	public DtaMeldeClientConfigPKey pKey = new DtaMeldeClientConfigPKey();
	public DtaMeldeClientConfigData data = new DtaMeldeClientConfigData();
}
