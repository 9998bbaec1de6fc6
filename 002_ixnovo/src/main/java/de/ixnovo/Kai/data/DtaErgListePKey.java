/*
 * Builds the entry key by nesting a DtaAbiStammPKey and adding the key items nummer and gangnr;
 * DtaErgListe holds it as pKey.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Schlüssel eines Eintrags der Ergebnisliste.
 */
public class DtaErgListePKey extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;

	public DtaAbiStammPKey abikey = new DtaAbiStammPKey();
	public B2DataElementKeyItem nummer = new B2DataElementKeyItem(30);
	public B2DataElementKeyItem gangnr = new B2DataElementKeyItem(3);
}
