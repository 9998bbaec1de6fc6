/*
 * Describes one Mandant copy request. It holds the source and target Mandant keys of length 3, a
 * bezeichnung of length 255, and eight one-character string flags: seven named after data areas
 * and one named deleteAnlbuVerbindung.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Auftrag zum Kopieren eines Mandanten.
 */
public class DtaCopyMandant extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;

	public B2DataElementKeyItem sourceMandant = new B2DataElementKeyItem(3);
	public B2DataElementKeyItem targetMandant = new B2DataElementKeyItem(3);
	public B2DataElementStringItem bezeichnung = new B2DataElementStringItem(255);
	/**
	 * The flags are string items of length 1 rather than boolean items, so each holds a single
	 * character.
	 */
	public B2DataElementStringItem flagStammdaten = new B2DataElementStringItem(1);
	public B2DataElementStringItem flagInventare = new B2DataElementStringItem(1);
	public B2DataElementStringItem flagInventuren = new B2DataElementStringItem(1);
	public B2DataElementStringItem flagHistorie = new B2DataElementStringItem(1);
	public B2DataElementStringItem flagFotos = new B2DataElementStringItem(1);
	public B2DataElementStringItem flagBenutzer = new B2DataElementStringItem(1);
	public B2DataElementStringItem flagEreignisprotokoll = new B2DataElementStringItem(1);
	public B2DataElementStringItem deleteAnlbuVerbindung = new B2DataElementStringItem(1);
}
