/*
 * Pairs a photo key, DtaInvFotoPKey, with one daten string item built with the same argument as
 * daten in DtaDownloadSuppResponse.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Foto eines Inventargutes (Tabelle inventarfoto).
 */
public class DtaInvFoto extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;

	public DtaInvFotoPKey pKey = new DtaInvFotoPKey();
	public B2DataElementStringItem daten = new B2DataElementStringItem(32767);
}
