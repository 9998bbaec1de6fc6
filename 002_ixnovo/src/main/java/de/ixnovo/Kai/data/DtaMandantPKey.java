/*
 * Mandant and haushalt key pair that opens many of the keys here; getMandant and getBucKr return
 * the contents of the two items.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Mandant und Haushalt (Buchungskreis), Anfang jedes Schlüssels.
 */
public class DtaMandantPKey extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;

	public B2DataElementKeyItem mandant = new B2DataElementKeyItem(3);
	public B2DataElementKeyItem haushalt = new B2DataElementKeyItem(4);

	public String getMandant() {
		return mandant.getContent();
	}

	/**
	 * The buchungskreis is read from the haushalt item.
	 */
	public String getBucKr() {
		return haushalt.getContent();
	}
}
