/*
 * Holds the columns of an inventory item as typed items. These cover type and organisation keys,
 * location keys, several dates, a decimal menge with its einheit, booleans, link strings, a large
 * freeItemsData string and a fremdschluessel. The constructor calls setDbFieldName for each field
 * whose Java name differs from its database column.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementBooleanItem;
import de.ixnovo.DataItems.B2DataElementDateItem;
import de.ixnovo.DataItems.B2DataElementDecimalItem;
import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Daten eines Inventargutes (fremdschluessel aus inventarfremd).
 */
public class DtaInvData extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;

	public B2DataElementKeyItem hauptTyp = new B2DataElementKeyItem(3);
	public B2DataElementKeyItem unterTyp = new B2DataElementKeyItem(3);
	public B2DataElementKeyItem orgEinheit = new B2DataElementKeyItem(10);
	public B2DataElementKeyItem bereich = new B2DataElementKeyItem(4);
	public B2DataElementKeyItem invMuster = new B2DataElementKeyItem(30);
	public B2DataElementStringItem bez = new B2DataElementStringItem(50);
	public B2DataElementStringItem beschreib = new B2DataElementStringItem(255);
	public B2DataElementKeyItem gebaeude = new B2DataElementKeyItem(10);
	public B2DataElementKeyItem etage = new B2DataElementKeyItem(4);
	public B2DataElementKeyItem raum = new B2DataElementKeyItem(6);
	public B2DataElementStringItem kzAbgang = new B2DataElementStringItem(1);
	public B2DataElementDateItem datumZugang = new B2DataElementDateItem(4);
	public B2DataElementDateItem datumAbgang = new B2DataElementDateItem(4);
	public B2DataElementDecimalItem menge = new B2DataElementDecimalItem(12, 2, 1);
	public B2DataElementKeyItem einheit = new B2DataElementKeyItem(3);
	public B2DataElementBooleanItem noaAnlBu = new B2DataElementBooleanItem();
	public B2DataElementStringItem applid = new B2DataElementStringItem(4);
	public B2DataElementStringItem anlkey = new B2DataElementStringItem(40);
	public B2DataElementStringItem batchnum = new B2DataElementStringItem(18);
	public B2DataElementBooleanItem iskoppelnummer = new B2DataElementBooleanItem();
	/**
	 * freeItemsData is a single string item built with the largest argument in the class; it maps
	 * to the column freeitemsdata.
	 */
	public B2DataElementStringItem freeItemsData = new B2DataElementStringItem(64000);
	public B2DataElementStringItem grundabgang = new B2DataElementStringItem(50);
	public B2DataElementKeyItem abinummer = new B2DataElementKeyItem(10);
	public B2DataElementDateItem datumLetzteInventur = new B2DataElementDateItem(4);
	public B2DataElementDateItem datumErfassung = new B2DataElementDateItem(4);
	public B2DataElementDateItem datumStatusAenderung = new B2DataElementDateItem(4);
	public B2DataElementStringItem useridStatusAenderung = new B2DataElementStringItem(50);
	public B2DataElementBooleanItem withfoto = new B2DataElementBooleanItem();
	public B2DataElementStringItem fremdschluessel = new B2DataElementStringItem(50);

	/**
	 * The constructor body runs after the field initialisers, so every item it renames already
	 * exists. A new field whose Java name differs from its column needs a matching call here.
	 */
	public DtaInvData() {
		hauptTyp.setDbFieldName("haupttyp");
		unterTyp.setDbFieldName("untertyp");
		orgEinheit.setDbFieldName("orgeinheit");
		invMuster.setDbFieldName("invmuster");
		// Some mappings change more than case: bez becomes bezeichnung and beschreib becomes
		// beschreibung.
		bez.setDbFieldName("bezeichnung");
		beschreib.setDbFieldName("beschreibung");
		kzAbgang.setDbFieldName("kzabgang");
		datumZugang.setDbFieldName("datumzugang");
		datumAbgang.setDbFieldName("datumabgang");
		noaAnlBu.setDbFieldName("noaanlbu");
		// applid maps to aapplid, a column name that differs from the field by a leading letter,
		// not just by case.
		applid.setDbFieldName("aapplid");
		freeItemsData.setDbFieldName("freeitemsdata");
		// datumLetzteInventur maps to the shorter datumletzteinvent, so the column name is not
		// simply the lower-cased field name.
		datumLetzteInventur.setDbFieldName("datumletzteinvent");
		datumErfassung.setDbFieldName("datumerfassung");
		datumStatusAenderung.setDbFieldName("datumstatusaenderung");
		useridStatusAenderung.setDbFieldName("useridstatusaenderung");
	}
}
