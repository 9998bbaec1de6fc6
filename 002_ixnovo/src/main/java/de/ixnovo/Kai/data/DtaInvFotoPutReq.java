/*
 * Declares no fields; it adds only serialVersionUID to the group.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Schreiben eines Fotos.
 */
public class DtaInvFotoPutReq extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;
}
