package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Buchungskreis mit seinen Parametern (Tabelle buchungskreise).
 */
public class DtaMandant extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;

	public DtaMandantPKey pKey = new DtaMandantPKey();
	public DtaMandantData data = new DtaMandantData();

	/**
	 * This renames only this instance's key. A DtaMandantPKey inside other records keeps its own
	 * column name.
	 */
	public DtaMandant() {
		// in buchungskreise heißt die Spalte des Haushalts buckr
		pKey.haushalt.setDbFieldName("buckr");
	}

	public String getMandant() {
		return pKey.getMandant();
	}

	public String getBucKr() {
		return pKey.getBucKr();
	}
}
