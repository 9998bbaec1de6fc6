/*
 * Parameters of a buchungskreis: its bezeichnung, the invnumformatclass string, the key items
 * etityp and etilay, and label strings for each location and organisation level.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Parameter eines Buchungskreises.
 */
public class DtaMandantData extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;

	public B2DataElementStringItem bezeichnung = new B2DataElementStringItem(255);
	public B2DataElementStringItem invnumformatclass = new B2DataElementStringItem(255);
	public B2DataElementKeyItem etityp = new B2DataElementKeyItem(20);
	public B2DataElementKeyItem etilay = new B2DataElementKeyItem(20);
	/**
	 * Labels come in singular/plural pairs for Gebaeude, Etage, Raum, Orgeinheit and Bereich,
	 * except that the second Gebaeude item is named bezeichnungGebaeude2 and not given a plural
	 * form.
	 */
	public B2DataElementStringItem bezeichnungGebaeude = new B2DataElementStringItem(50);
	public B2DataElementStringItem bezeichnungGebaeude2 = new B2DataElementStringItem(50);
	public B2DataElementStringItem bezeichnungEtage = new B2DataElementStringItem(50);
	public B2DataElementStringItem bezeichnungEtagen = new B2DataElementStringItem(50);
	public B2DataElementStringItem bezeichnungRaum = new B2DataElementStringItem(50);
	public B2DataElementStringItem bezeichnungRaeume = new B2DataElementStringItem(50);
	public B2DataElementStringItem bezeichnungOrgeinheit = new B2DataElementStringItem(50);
	public B2DataElementStringItem bezeichnungOrgeinheiten = new B2DataElementStringItem(50);
	public B2DataElementStringItem bezeichnungBereich = new B2DataElementStringItem(50);
	public B2DataElementStringItem bezeichnungBereiche = new B2DataElementStringItem(50);
}
