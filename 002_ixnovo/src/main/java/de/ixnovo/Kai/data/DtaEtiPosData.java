/*
 * Describes what is printed at one label position: the integer items breite, ausrichtung and
 * groesse, a schrift string, three style booleans (fett, kursiv, unterstrichen) and a formel
 * string.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementBooleanItem;
import de.ixnovo.DataItems.B2DataElementIntegerItem;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Inhalt und Schrift einer Etikettenposition.
 */
public class DtaEtiPosData extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;

	public B2DataElementIntegerItem breite = new B2DataElementIntegerItem(9);
	/**
	 * ausrichtung is an integer item, so the alignment travels as a number here, unlike the
	 * alignment string in DtaFreeItemData.
	 */
	public B2DataElementIntegerItem ausrichtung = new B2DataElementIntegerItem(9);
	public B2DataElementStringItem schrift = new B2DataElementStringItem(30);
	public B2DataElementIntegerItem groesse = new B2DataElementIntegerItem(9);
	public B2DataElementBooleanItem fett = new B2DataElementBooleanItem();
	public B2DataElementBooleanItem kursiv = new B2DataElementBooleanItem();
	public B2DataElementBooleanItem unterstrichen = new B2DataElementBooleanItem();
	public B2DataElementStringItem formel = new B2DataElementStringItem(255);
}
