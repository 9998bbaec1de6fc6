/*
 * Keys a connection by the Mandant key group plus a name of length 20.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Schlüssel einer Verbindung zu einem Anlagenbuchhaltungssystem.
 */
public class DtaConnectionPKey extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;

	public DtaMandantPKey manHH = new DtaMandantPKey();
	public B2DataElementKeyItem name = new B2DataElementKeyItem(20);

	/**
	 * Sets only the mandant part of manHH, from its external string form; every other part of
	 * manHH is left unchanged.
	 */
	public void setMandant(String mandant) {
		manHH.mandant.fromExternalString(mandant);
	}
}
