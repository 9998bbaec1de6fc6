/*
 * Entry key: the nested Gang key followed by nummer, a key item, so an entry is addressed by its
 * Gang key plus nummer.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Schlüssel eines Eintrags der Zählliste.
 */
public class DtaZaehlListePKey extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;

	public DtaGangPKey gangkey = new DtaGangPKey();
	public B2DataElementKeyItem nummer = new B2DataElementKeyItem(30);
}
