/*
 * Pairs a tableau field key with the extended data group, which holds only bemerkung.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Erweiterte Daten eines Tableau-Feldes (Tabelle anltabfields).
 */
public class DtaAnlTabFieldExt extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;

	public DtaAnlTabFieldPKey pKey = new DtaAnlTabFieldPKey();
	public DtaAnlTabFieldExtData data = new DtaAnlTabFieldExtData();
}
