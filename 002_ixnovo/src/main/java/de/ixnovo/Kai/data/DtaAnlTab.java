/*
 * Pairs the key and data groups of one Anlagen-Tableau, both created with the object.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Anlagen-Tableau (Tabelle anltab).
 */
public class DtaAnlTab extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;

	public DtaAnlTabPKey pKey = new DtaAnlTabPKey();
	public DtaAnlTabData data = new DtaAnlTabData();
}
