/*
 * Pairs the same DtaFreeItemPKey with DtaFreeItemErwData, so the bemerkung is carried apart from
 * DtaFreeItemData.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Erweiterte Daten einer Freifelddefinition (Tabelle freeitemsdef).
 */
public class DtaFreeItemErw extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;

	public DtaFreeItemPKey pKey = new DtaFreeItemPKey();
	public DtaFreeItemErwData data = new DtaFreeItemErwData();
}
