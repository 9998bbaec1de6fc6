package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Eintrag der Zählliste eines Gangs (Tabelle zaehlliste).
 */
public class DtaZaehlListe extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;

	/**
	 * Keyed by the Gang and a number of up to 30 characters.
	 */
	public DtaZaehlListePKey pKey = new DtaZaehlListePKey();
	public DtaZaehlListeData data = new DtaZaehlListeData();
}
