/*
 * Key of a unit of measure: mandant/haushalt plus the einheit code, a key item built with 10.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Schlüssel einer Mengeneinheit.
 */
public class DtaMengenEinheitPKey extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;

	public DtaMandantPKey manHH = new DtaMandantPKey();
	public B2DataElementKeyItem einheit = new B2DataElementKeyItem(10);
}
