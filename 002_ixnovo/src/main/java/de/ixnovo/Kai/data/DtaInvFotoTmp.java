/*
 * Keys a photo from a count by DtaZaehlListePKey instead of DtaInvFotoPKey, with the same kind of
 * daten string item as DtaInvFoto.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Foto aus einer Inventurzählung (Tabelle inventarfototmp).
 */
public class DtaInvFotoTmp extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;

	public DtaZaehlListePKey pKey = new DtaZaehlListePKey();
	public B2DataElementStringItem daten = new B2DataElementStringItem(32767);
}
