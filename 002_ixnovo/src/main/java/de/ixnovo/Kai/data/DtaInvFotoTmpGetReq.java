package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Anfrage nach einem Foto aus einer Inventurzählung.
 */
public class DtaInvFotoTmpGetReq extends B3DataGroupItem {

	/**
	 * Only the serialVersionUID is declared, so serialized instances stay compatible across
	 * builds.
	 */
	private static final long serialVersionUID = 1L;
}
