/*
 * Unit of measure record: a key of mandant/haushalt and einheit, paired with a data group that
 * holds the bezeichnung.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Mengeneinheit (Tabelle mengeneinheit).
 */
public class DtaMengenEinheit extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;

	public DtaMengenEinheitPKey pKey = new DtaMengenEinheitPKey();
	public DtaMengenEinheitData data = new DtaMengenEinheitData();
}
