/*
 * Gathers everything needed to print one inventory item into a single object: an optional photo, a
 * sorted field map, named sections, history entries, and head and foot group lists. Fixed item
 * properties go into the field map under keys starting with '@'. Each field of each section is
 * added under its name prefixed with '#', so both kinds are read the same way through getF. The
 * name-taking getters look up fields or sections by key. The Boolean getters report whether a
 * photo, history or sections are present.
 */
package de.ixnovo.Kai.print2.inventare;

import de.ixnovo.Kai.pojo.Inventar;
import de.ixnovo.Kai.pojo.InventarFoto;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class InventarWrapper {
	private final InventarFoto foto;
	private final Map<String, Object> felder;
	/**
	 * Kept exactly as passed in. The constructor iterates it, so it must not be null, even though
	 * getHatrubriken tolerates null.
	 */
	private final Map<String, RubrikWrapper> rubriken;
	private final List<HistorieWrapper> historie;
	private final List<GroupWrapper> head;
	private final List<GroupWrapper> foot;
	
	/**
	 * After the fixed fields, section fields are added in the iteration order of rubriken. If two
	 * sections contain a field with the same name, the later one overwrites the earlier '#' entry.
	 */
	public InventarWrapper(Inventar inventar, InventarFoto foto, Map<String, RubrikWrapper> rubriken, List<HistorieWrapper> historie, List<GroupWrapper> head, List<GroupWrapper> foot) {
		this.foto = foto;
		this.rubriken = rubriken;
		this.historie = historie;
		this.head = head;
		this.foot = foot;
		// die Hardcode-Felder
		this.felder = new TreeMap<>();
		// Because felder is a TreeMap, keys stay sorted, and '#' sorts before '@', so getFeldnamen
		// lists free fields first. Null values from the getters are stored as they are.
		felder.put("@BUCKR", inventar.getBuckr());
		felder.put("@INVNUM", inventar.getNummer());
		felder.put("@BEZ", inventar.getBez());
		felder.put("@BES", inventar.getBeschreib());
		felder.put("@MENGE", inventar.getMenge());
		felder.put("@EINHEIT", inventar.getEinheit());
		felder.put("@ZUDAT", inventar.getDatumzugang());
		felder.put("@ABDAT", inventar.getDatumabgang());
		felder.put("@STATUS", inventar.getKzabgang());
		felder.put("@TYP", inventar.getHaupttyp());
		felder.put("@UTYP", inventar.getUntertyp());
		felder.put("@STANDORT1", inventar.getStandort1());
		felder.put("@STANDORT2", inventar.getStandort2());
		felder.put("@STANDORT3", inventar.getStandort3());
		felder.put("@VORLAGE", inventar.getInvmuster());
		felder.put("@ORGEINH", inventar.getOrgeinheit());
		felder.put("@UEINH", inventar.getBereich());
		felder.put("@APPLID", inventar.getApplid());
		felder.put("@ANLKEY", inventar.getAnlkey());
		felder.put("@NZUO", inventar.getNoaanlbu());
		felder.put("@ISKOPPEL", inventar.getIskoppelnummer());
		felder.put("@ABGRUND", inventar.getGrundabgang());
		felder.put("@FREMDSL", inventar.getFremdschluessel());
		felder.put("@INVENTUR", inventar.getAbinummer());
		felder.put("@LIDAT", inventar.getDatumletzteinventur());
		felder.put("@ERDAT", inventar.getDatumerfassung());
		felder.put("@STDAT", inventar.getDatumstatusaenderung());
		felder.put("@STUID", inventar.getUseridstatusaenderung());
		// die Freifelder
		rubriken.values().forEach(rb -> rb.getFelder().forEach(ff -> felder.put("#" + ff.getName(), ff.getWert())));
	}
	
	// Getter fuer die Attribute
	public Object getF(String name) {
		// Returns null both for an unknown name and for a known field whose value is null. getHatf
		// distinguishes the two cases.
		return felder.get(name);
	}
	
	public Boolean getHatf(String name) {
		return felder.containsKey(name);
	}
	
	public RubrikWrapper getR(String name) {
		return rubriken.get(name);
	}
	
	/**
	 * Live key view of the sorted field map, which includes both '@' and '#' names.
	 */
	public Set<String> getFeldnamen() {
		return felder.keySet();
	}

	public Set<String> getRubriknamen() {
		return rubriken.keySet();
	}

	/**
	 * Only checks whether a photo object was supplied, not its content.
	 */
	public Boolean getHatfoto() {
		return foto != null;
	}

	/**
	 * False for a null or empty history list.
	 */
	public Boolean getHathistorie() {
		return historie != null && !historie.isEmpty();
	}

	public Boolean getHatrubriken() {
		return rubriken != null && !rubriken.isEmpty();
	}

	public Collection<RubrikWrapper> getRubriken() {
		return rubriken.values();
	}
	
	public List<HistorieWrapper> getHistorie() {
		return historie;
	}

	/**
	 * Head and foot group lists are returned as given, possibly null, because the constructor does
	 * not check them.
	 */
	public List<GroupWrapper> getKopf() {
		return head;
	}

	public List<GroupWrapper> getFuss() {
		return foot;
	}

	public InventarFoto getFoto() {
		return foto;
	}

}
