package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Antwort auf das Schreiben eines Fotos.
 */
public class DtaInvFotoPutResp extends B3DataGroupItem {

	/**
	 * Only the serialVersionUID is declared, so serialized instances stay compatible across
	 * builds.
	 */
	private static final long serialVersionUID = 1L;
}
