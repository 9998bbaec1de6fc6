package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * In der Inventur erfasstes Inventargut (Tabelle inventartmp).
 */
public class DtaInvTmp extends B3DataGroupItem {

	/**
	 * Only the serialVersionUID is declared, so serialized instances stay compatible across
	 * builds.
	 */
	private static final long serialVersionUID = 1L;

	public DtaZaehlListePKey pKey = new DtaZaehlListePKey();
	public DtaInvTmpData data = new DtaInvTmpData();
}
