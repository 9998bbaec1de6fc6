package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Eintrag der Ergebnisliste einer Inventur (Tabelle ergebnisliste).
 */
public class DtaErgListe extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;

	/**
	 * Key and data split as in the other table classes.
	 */
	public DtaErgListePKey pKey = new DtaErgListePKey();
	public DtaErgListeData data = new DtaErgListeData();
}
