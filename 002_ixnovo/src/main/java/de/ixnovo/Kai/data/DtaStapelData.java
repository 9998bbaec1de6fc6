/*
 * Data group of a stack entry, declaring no fields of its own.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Daten eines Stapeleintrags.
 */
public class DtaStapelData extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;
}
