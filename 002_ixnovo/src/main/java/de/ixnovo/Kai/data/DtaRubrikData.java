/*
 * Data of a rubric: the bezeichnung, the integer pos, the two boolean items bewegung and
 * aenderbar, and fsichtbar, which is a string item built with 255 and not a boolean.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementBooleanItem;
import de.ixnovo.DataItems.B2DataElementIntegerItem;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Daten einer Rubrik.
 */
public class DtaRubrikData extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;

	public B2DataElementStringItem bezeichnung = new B2DataElementStringItem(255);
	public B2DataElementIntegerItem pos = new B2DataElementIntegerItem(9);
	public B2DataElementBooleanItem bewegung = new B2DataElementBooleanItem();
	public B2DataElementBooleanItem aenderbar = new B2DataElementBooleanItem();
	public B2DataElementStringItem fsichtbar = new B2DataElementStringItem(255);
}
