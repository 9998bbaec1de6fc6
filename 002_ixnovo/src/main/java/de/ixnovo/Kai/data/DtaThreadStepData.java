/*
 * Group that declares no fields beyond the serial version id.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Schritt eines Abgleichs.
 */
public class DtaThreadStepData extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;
}
