package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Schreiben eines Fotos aus einer Inventurzählung.
 */
public class DtaInvFotoTmpPutReq extends B3DataGroupItem {

	/**
	 * Only the serialVersionUID is declared, so serialized instances stay compatible across
	 * builds.
	 */
	private static final long serialVersionUID = 1L;
}
