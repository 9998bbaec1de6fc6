/*
 * Holds a label type's bezeichnung and its sheet geometry as integer items: paper width and
 * height, four paper margins, column and row counts, and the row and column spacing between
 * labels.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementBooleanItem;
import de.ixnovo.DataItems.B2DataElementIntegerItem;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Papier- und Etikettenmaße eines Etikettentyps (1/10 mm).
 */
public class DtaEtiTypData extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;

	public B2DataElementStringItem bezeichnung = new B2DataElementStringItem(30);
	public B2DataElementIntegerItem papierbreite = new B2DataElementIntegerItem(9);
	public B2DataElementIntegerItem papierhoehe = new B2DataElementIntegerItem(9);
	/**
	 * papierausrichtung is a string item, unlike the other sheet values around it, which are all
	 * integer items.
	 */
	public B2DataElementStringItem papierausrichtung = new B2DataElementStringItem(1);
	public B2DataElementIntegerItem papierrandoben = new B2DataElementIntegerItem(9);
	public B2DataElementIntegerItem papierrandunten = new B2DataElementIntegerItem(9);
	public B2DataElementIntegerItem papierrandlinks = new B2DataElementIntegerItem(9);
	public B2DataElementIntegerItem papierrandrechts = new B2DataElementIntegerItem(9);
	public B2DataElementIntegerItem anzahlspalten = new B2DataElementIntegerItem(9);
	public B2DataElementIntegerItem anzahlzeilen = new B2DataElementIntegerItem(9);
	public B2DataElementIntegerItem etikettenzeilenabstand = new B2DataElementIntegerItem(9);
	public B2DataElementIntegerItem etikettenspaltenabstand = new B2DataElementIntegerItem(9);
	/**
	 * veraenderbar closes the type's data, as it does in DtaEtiLayData.
	 */
	public B2DataElementBooleanItem veraenderbar = new B2DataElementBooleanItem();
}
