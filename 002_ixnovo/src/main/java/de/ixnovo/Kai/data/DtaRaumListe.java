/*
 * Location entry of an inventory gang: a key of gang and location, paired with status and
 * bemerkung.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Standort eines Inventurgangs (Tabelle raumliste).
 */
public class DtaRaumListe extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;

	public DtaRaumListePKey pKey = new DtaRaumListePKey();
	public DtaRaumListeData data = new DtaRaumListeData();
}
