/*
 * Permission key made of three flat key items (mandant, userid, buckr) instead of a
 * DtaMandantPKey; getBucKr returns the content of buckr.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Schlüssel einer Berechtigung: Mandant, Benutzer, Buchungskreis (leer: Mandantenebene).
 */
public class DtaPermPKey extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;

	public B2DataElementKeyItem mandant = new B2DataElementKeyItem(3);
	public B2DataElementKeyItem userid = new B2DataElementKeyItem(50);
	public B2DataElementKeyItem buckr = new B2DataElementKeyItem(4);

	public String getBucKr() {
		return buckr.getContent();
	}
}
