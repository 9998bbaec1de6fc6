/*
 * Data group of a capture device configuration; it declares no fields.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Daten einer Erfassungsgeräte-Konfiguration.
 */
public class DtaMeldeClientConfigData extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;
}
