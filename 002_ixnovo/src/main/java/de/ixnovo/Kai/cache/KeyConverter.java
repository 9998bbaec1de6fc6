/*
 * Static helpers build the primary and search keys the caches read by, nesting each level's key
 * inside the next. Mandant and buckr form a DtaMandantPKey, which the other builders take as manHH
 * for building, floor and room keys, org unit and area keys, type keys and the rest. The String
 * key parts pass through orEmpty, so null arrives as an empty string; most go in via
 * fromExternalString, the type codes via setContent. Overloads taking a record pull the parts from
 * its key and data fields and delegate to the String form.
 */
package de.ixnovo.Kai.cache;

import de.ixnovo.Kai.data.DtaAnlTabFieldPKey;
import de.ixnovo.Kai.data.DtaAnlTabPKey;
import de.ixnovo.Kai.data.DtaBereichPKey;
import de.ixnovo.Kai.data.DtaEtagePKey;
import de.ixnovo.Kai.data.DtaFreeItem;
import de.ixnovo.Kai.data.DtaGangPKey;
import de.ixnovo.Kai.data.DtaGebaeudePKey;
import de.ixnovo.Kai.data.DtaHTypePKey;
import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.Kai.data.DtaMandantPKey;
import de.ixnovo.Kai.data.DtaMengenEinheitPKey;
import de.ixnovo.Kai.data.DtaOrgEinheitPKey;
import de.ixnovo.Kai.data.DtaRaumListe;
import de.ixnovo.Kai.data.DtaRaumListePKey;
import de.ixnovo.Kai.data.DtaRaumListeSKey01;
import de.ixnovo.Kai.data.DtaRaumPKey;
import de.ixnovo.Kai.data.DtaRubrikPKey;
import de.ixnovo.Kai.data.DtaTabellenPKey;
import de.ixnovo.Kai.data.DtaUTypePKey;
import de.ixnovo.Kai.data.DtaZaehlListe;

/**
 * Baut die Schlüssel, unter denen die Caches lesen, aus ihren Teilen.
 */
public class KeyConverter {

	/**
	 * Private, so no instance is made from outside; every member is static.
	 */
	private KeyConverter() {
	}

	/**
	 * Maps null to "", so callers may leave parts out and the setters always receive a string.
	 */
	private static String orEmpty(String value) {
		return value == null ? "" : value;
	}

	/**
	 * The root key that every other builder takes as manHH.
	 */
	public static DtaMandantPKey getMandantKey(String mandant, String buckr) {
		DtaMandantPKey result = new DtaMandantPKey();
		result.mandant.fromExternalString(orEmpty(mandant));
		result.haushalt.fromExternalString(orEmpty(buckr));
		return result;
	}

	public static DtaGebaeudePKey getGebaudeKey(DtaMandantPKey manHH, String gebaeude) {
		DtaGebaeudePKey result = new DtaGebaeudePKey();
		result.manHH.copyFrom(manHH);
		result.gebaeude.fromExternalString(orEmpty(gebaeude));
		return result;
	}

	/**
	 * Das Gebäude eines Standorts der Raumliste.
	 */
	public static DtaGebaeudePKey getGebaudeKey(DtaRaumListe raumListe) {
		// Reads manHH from the inventory part of the gang key and the building code from the room
		// list key.
		return getGebaudeKey(raumListe.pKey.gangkey.abikey.manHH, raumListe.pKey.gebaeude.getContent());
	}

	public static DtaEtagePKey getEtageKey(DtaMandantPKey manHH, String gebaeude, String etage) {
		DtaEtagePKey result = new DtaEtagePKey();
		// Nests a full building key via copyFrom, so a floor key holds mandant, buckr and
		// building.
		result.gebaeudeKey.copyFrom(getGebaudeKey(manHH, gebaeude));
		result.etage.fromExternalString(orEmpty(etage));
		return result;
	}

	/**
	 * Die Etage eines Standorts der Raumliste.
	 */
	public static DtaEtagePKey getEtageKey(DtaRaumListe raumListe) {
		return getEtageKey(raumListe.pKey.gangkey.abikey.manHH, raumListe.pKey.gebaeude.getContent(), raumListe.pKey.etage.getContent());
	}

	public static DtaRaumPKey getRaumKey(DtaMandantPKey manHH, String gebaeude, String etage, String raum) {
		DtaRaumPKey result = new DtaRaumPKey();
		// Room keys chain three levels: getRaumKey calls getEtageKey, which calls getGebaudeKey.
		result.etageKey.copyFrom(getEtageKey(manHH, gebaeude, etage));
		result.raum.fromExternalString(orEmpty(raum));
		return result;
	}

	public static DtaOrgEinheitPKey getOrgeinheitKey(DtaMandantPKey manHH, String orgeinheit) {
		DtaOrgEinheitPKey result = new DtaOrgEinheitPKey();
		result.manHH.copyFrom(manHH);
		result.orgeinheit.fromExternalString(orEmpty(orgeinheit));
		return result;
	}

	public static DtaBereichPKey getBereichKey(DtaMandantPKey manHH, String orgeinheit, String bereich) {
		DtaBereichPKey result = new DtaBereichPKey();
		result.orgEinheitKey.copyFrom(getOrgeinheitKey(manHH, orgeinheit));
		result.bereich.fromExternalString(orEmpty(bereich));
		return result;
	}

	public static DtaHTypePKey getHTypeKey(DtaMandantPKey manHH, String haupttyp) {
		DtaHTypePKey result = new DtaHTypePKey();
		result.manHH.copyFrom(manHH);
		// Unlike the location codes, the main type is set with setContent rather than
		// fromExternalString.
		result.haupttyp.setContent(orEmpty(haupttyp));
		return result;
	}

	/**
	 * Schlüssel eines Untertyps; Haupt- und Untertyp "   " stehen für die globalen Freifelder.
	 */
	public static DtaUTypePKey getUTypeKey(DtaMandantPKey manHH, String haupttyp, String untertyp) {
		DtaUTypePKey result = new DtaUTypePKey();
		// Nests the main type key, then sets the subtype the same way through setContent.
		result.hauptTypeKey.copyFrom(getHTypeKey(manHH, haupttyp));
		result.untertyp.setContent(orEmpty(untertyp));
		return result;
	}

	/**
	 * Der Typ eines Inventargutes.
	 */
	public static DtaUTypePKey getUTypeKey(DtaInv inv) {
		// Main type and subtype come from the record's data part, mandant and buckr from its
		// primary key.
		return getUTypeKey(inv.pKey.manHH, inv.data.hauptTyp.getContent(), inv.data.unterTyp.getContent());
	}

	public static DtaMengenEinheitPKey getMengeneinheitKey(DtaMandantPKey manHH, String einheit) {
		DtaMengenEinheitPKey result = new DtaMengenEinheitPKey();
		result.manHH.copyFrom(manHH);
		result.einheit.fromExternalString(orEmpty(einheit));
		return result;
	}

	public static DtaRubrikPKey getRubrikKey(DtaMandantPKey manHH, String rubrik) {
		DtaRubrikPKey result = new DtaRubrikPKey();
		result.manHH.copyFrom(manHH);
		result.rubrik.fromExternalString(orEmpty(rubrik));
		return result;
	}

	/**
	 * Die Rubrik eines Freifeldes.
	 */
	public static DtaRubrikPKey getRubrikKey(DtaFreeItem freeItem) {
		// manHH is taken from deep inside the free item key: typeKey, then hauptTypeKey, then
		// manHH.
		return getRubrikKey(freeItem.pKey.typeKey.hauptTypeKey.manHH, freeItem.data.rubrik.getContent());
	}

	public static DtaAnlTabPKey getAnlTableauKey(DtaMandantPKey manHH, String tabname) {
		DtaAnlTabPKey result = new DtaAnlTabPKey();
		result.manHH.copyFrom(manHH);
		result.tabname.fromExternalString(orEmpty(tabname));
		return result;
	}

	public static DtaAnlTabFieldPKey getAnlTableauFieldKey(DtaMandantPKey manHH, String tabname, String fieldname) {
		DtaAnlTabFieldPKey result = new DtaAnlTabFieldPKey();
		result.tabKey.copyFrom(getAnlTableauKey(manHH, tabname));
		result.fieldName.fromExternalString(orEmpty(fieldname));
		return result;
	}

	public static DtaTabellenPKey getTabelleKey(DtaMandantPKey manHH, String key1, String key2, String key3, String key4, String key5, String key6) {
		DtaTabellenPKey result = new DtaTabellenPKey();
		result.manHH.copyFrom(manHH);
		// Packs the six parts in order, key1 into keys[0] up to key6 into keys[5]; null parts
		// become "".
		String[] keys = {key1, key2, key3, key4, key5, key6};
		for (int i = 0; i < keys.length; i++)
			result.keys[i].fromExternalString(orEmpty(keys[i]));
		return result;
	}

	/**
	 * Suchschlüssel der Tabelleneinträge: die gesetzten Ebenen, darunter gesucht wird bis zur
	 * angegebenen Ebenentiefe (wird vom Cache über die gesetzten Ebenen bestimmt).
	 */
	public static DtaTabellenPKey getTabelleSKey(DtaMandantPKey manHH, String key1, String key2, String key3, String key4, String key5, String key6,
			int level) {
		return getTabelleKey(manHH, key1, key2, key3, key4, key5, key6);
	}

	/**
	 * Suchschlüssel der Raumliste eines Gangs: modus 0 alle Standorte, 1 nur die Räume.
	 */
	public static DtaRaumListeSKey01 getRaumListeSKey(DtaGangPKey gangKey, int modus) {
		// modus is stored as given; RaumListeCache.getAll treats 1 as rooms only.
		DtaRaumListeSKey01 result = new DtaRaumListeSKey01();
		result.gangkey.copyFrom(gangKey);
		result.modus.setContent(modus);
		return result;
	}

	/**
	 * Suchsatz der Zählliste für einen Standort der Raumliste: mit "S" die Inventargüter, die dort
	 * stehen sollen, mit "X" die dort gezählten, mit "A" beide.
	 */
	public static DtaZaehlListe getZaehlListeSKey(DtaRaumListePKey raumListe, String art) {
		// art must not be null, since equals is called on it; of the primary key only gangkey is
		// set.
		DtaZaehlListe result = new DtaZaehlListe();
		result.pKey.gangkey.copyFrom(raumListe.gangkey);
		// "S" and "A" fill the target location fields, "X" and "A" the counted ones, so "A" fills
		// both and any other code neither, leaving only the gang.
		if (art.equals("S") || art.equals("A")) {
			result.data.sollgebaeude.copyFrom(raumListe.gebaeude);
			result.data.solletage.copyFrom(raumListe.etage);
			result.data.sollraum.copyFrom(raumListe.raum);
		}
		if (art.equals("X") || art.equals("A")) {
			result.data.istgebaeude.copyFrom(raumListe.gebaeude);
			result.data.istetage.copyFrom(raumListe.etage);
			result.data.istraum.copyFrom(raumListe.raum);
		}
		return result;
	}
}
