/*
 * Holds the fields that delimit an Inventurbereich: gebaeude, etage, raum, orgeinheit, bereich and
 * the two type keys, each a key item of fixed length, plus a formel string of length 255.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Abgrenzung eines Inventurbereichs.
 */
public class DtaAbiBereichData extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;

	public B2DataElementKeyItem gebaeude = new B2DataElementKeyItem(10);
	public B2DataElementKeyItem etage = new B2DataElementKeyItem(4);
	public B2DataElementKeyItem raum = new B2DataElementKeyItem(6);
	public B2DataElementKeyItem orgeinheit = new B2DataElementKeyItem(10);
	public B2DataElementKeyItem bereich = new B2DataElementKeyItem(4);
	public B2DataElementKeyItem hauptTyp = new B2DataElementKeyItem(3);
	public B2DataElementKeyItem unterTyp = new B2DataElementKeyItem(3);
	public B2DataElementStringItem formel = new B2DataElementStringItem(255);

	/**
	 * hauptTyp and unterTyp differ in case from their columns, so they are mapped to haupttyp and
	 * untertyp. No other field gets a column name here.
	 */
	public DtaAbiBereichData() {
		hauptTyp.setDbFieldName("haupttyp");
		unterTyp.setDbFieldName("untertyp");
	}
}
