/*
 * Key of a location within a gang: the gang key plus gebaeude, etage and raum as flat key items
 * rather than a nested DtaRaumPKey; raum is built with 6, as in DtaRaumPKey.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Schlüssel eines Standorts in einem Gang.
 */
public class DtaRaumListePKey extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;

	public DtaGangPKey gangkey = new DtaGangPKey();
	public B2DataElementKeyItem gebaeude = new B2DataElementKeyItem(10);
	public B2DataElementKeyItem etage = new B2DataElementKeyItem(4);
	public B2DataElementKeyItem raum = new B2DataElementKeyItem(6);
}
