/*
 * Declares no fields of its own; it adds only serialVersionUID.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Prüfsumme eines Gangs.
 */
public class DtaGangChkSum extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;
}
