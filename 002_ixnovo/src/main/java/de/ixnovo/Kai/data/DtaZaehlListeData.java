/*
 * Data part of a count-list row. Building, floor, room and quantity each appear as a soll field
 * and an ist field. Beside them are description, unit, two remarks, the userid and zeitstempel
 * strings, and the neu and withfoto flags. Location fields and the unit are key items; the texts
 * are string items.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementBooleanItem;
import de.ixnovo.DataItems.B2DataElementDecimalItem;
import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Soll- und Istwerte eines Eintrags der Zählliste.
 */
public class DtaZaehlListeData extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;

	public B2DataElementStringItem fremdschluessel = new B2DataElementStringItem(50);
	public B2DataElementStringItem bezeichnung = new B2DataElementStringItem(50);
	/**
	 * Each soll field is paired with an ist field built with the same arguments, so the two sides
	 * of a pair keep the same shape.
	 */
	public B2DataElementKeyItem sollgebaeude = new B2DataElementKeyItem(10);
	public B2DataElementKeyItem istgebaeude = new B2DataElementKeyItem(10);
	public B2DataElementKeyItem solletage = new B2DataElementKeyItem(4);
	public B2DataElementKeyItem istetage = new B2DataElementKeyItem(4);
	public B2DataElementKeyItem sollraum = new B2DataElementKeyItem(6);
	public B2DataElementKeyItem istraum = new B2DataElementKeyItem(6);
	/**
	 * Both quantities use identical decimal arguments; what the arguments mean is set in
	 * B2DataElementDecimalItem.
	 */
	public B2DataElementDecimalItem sollmenge = new B2DataElementDecimalItem(12, 2, 1);
	public B2DataElementDecimalItem istmenge = new B2DataElementDecimalItem(12, 2, 1);
	public B2DataElementKeyItem einheit = new B2DataElementKeyItem(3);
	public B2DataElementStringItem userid = new B2DataElementStringItem(50);
	public B2DataElementStringItem zeitstempel = new B2DataElementStringItem(18);
	public B2DataElementStringItem bemerkung1 = new B2DataElementStringItem(50);
	public B2DataElementStringItem bemerkung2 = new B2DataElementStringItem(100);
	public B2DataElementStringItem neu = new B2DataElementStringItem(1);
	public B2DataElementBooleanItem withfoto = new B2DataElementBooleanItem();
}
