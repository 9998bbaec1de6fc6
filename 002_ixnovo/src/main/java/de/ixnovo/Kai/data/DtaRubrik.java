/*
 * Rubric record for the free fields: a key of mandant/haushalt and rubrik, paired with its data
 * group.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Rubrik der Freifelder (Tabelle rubrik).
 */
public class DtaRubrik extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;

	public DtaRubrikPKey pKey = new DtaRubrikPKey();
	public DtaRubrikData data = new DtaRubrikData();
}
