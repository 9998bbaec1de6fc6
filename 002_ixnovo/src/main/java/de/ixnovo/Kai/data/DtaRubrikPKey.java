/*
 * Key of a rubric: mandant/haushalt plus the rubrik code; getBucKr passes through to the haushalt
 * content of manHH.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Schlüssel einer Rubrik.
 */
public class DtaRubrikPKey extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;

	public DtaMandantPKey manHH = new DtaMandantPKey();
	public B2DataElementKeyItem rubrik = new B2DataElementKeyItem(8);

	public String getBucKr() {
		return manHH.getBucKr();
	}
}
