/*
 * Holds the non-key columns of a result-list entry as typed items: the location keys gebaeude,
 * etage and raum, a decimal menge with its einheit key, free-text remarks, userid and zeitstempel
 * strings, and five boolean flags. DtaErgListe pairs it with DtaErgListePKey, which supplies the
 * identifying part.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementBooleanItem;
import de.ixnovo.DataItems.B2DataElementDecimalItem;
import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Zählergebnis eines Inventargutes.
 */
public class DtaErgListeData extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;

	public B2DataElementKeyItem origbuckr = new B2DataElementKeyItem(4);
	public B2DataElementStringItem fremdschluessel = new B2DataElementStringItem(50);
	public B2DataElementStringItem bezeichnung = new B2DataElementStringItem(50);
	public B2DataElementKeyItem gebaeude = new B2DataElementKeyItem(10);
	public B2DataElementKeyItem etage = new B2DataElementKeyItem(4);
	public B2DataElementKeyItem raum = new B2DataElementKeyItem(6);
	/**
	 * menge is a decimal item built with the same arguments as menge in DtaInvData, and in both
	 * classes einheit beside it is a key item.
	 */
	public B2DataElementDecimalItem menge = new B2DataElementDecimalItem(12, 2, 1);
	public B2DataElementKeyItem einheit = new B2DataElementKeyItem(3);
	public B2DataElementStringItem userid = new B2DataElementStringItem(50);
	/**
	 * zeitstempel is a string item rather than a date item, as in DtaHisPKey.
	 */
	public B2DataElementStringItem zeitstempel = new B2DataElementStringItem(18);
	public B2DataElementStringItem zaehlbemerkung1 = new B2DataElementStringItem(50);
	public B2DataElementStringItem zaehlbemerkung2 = new B2DataElementStringItem(100);
	public B2DataElementStringItem raumbemerkung = new B2DataElementStringItem(100);
	public B2DataElementStringItem nachbemerkung = new B2DataElementStringItem(100);
	public B2DataElementStringItem grundabgang = new B2DataElementStringItem(100);
	public B2DataElementBooleanItem neu = new B2DataElementBooleanItem();
	public B2DataElementBooleanItem chkfertig = new B2DataElementBooleanItem();
	public B2DataElementBooleanItem chkabgang = new B2DataElementBooleanItem();
	public B2DataElementBooleanItem chkignore = new B2DataElementBooleanItem();
	public B2DataElementBooleanItem chkauswahl = new B2DataElementBooleanItem();
}
