/*
 * Groups the rooms of the filtered inventories for the overview. createRaumDaten walks the
 * inventories, then each inventory's gangs, then each gang's room lists, taking gangs and room
 * lists from the CacheManager. At each level it skips entries that fail passt. Room lists of the
 * same building, floor and room are merged into one RaumDaten, and the result is a set ordered by
 * compareTo.
 */
package de.ixnovo.Kai.client.abiUebersicht;

import de.ixnovo.Kai.Const;
import de.ixnovo.Kai.cache.CacheManager;
import de.ixnovo.Kai.cache.GangCache;
import de.ixnovo.Kai.cache.KeyConverter;
import de.ixnovo.Kai.cache.RaumListeCache;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.data.DtaAbiStamm;
import de.ixnovo.Kai.data.DtaGang;
import de.ixnovo.Kai.data.DtaRaumListe;

import java.util.Collection;
import java.util.Comparator;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Ein Raum der Inventur-Uebersicht (Gebaeude, Etage, Raum) mit den Raumlisten der Gaenge, die ihn
 * aufnehmen.
 */
public class RaumDaten implements Comparable<RaumDaten> {

	private final String gebaeude;
	private final String etage;
	private final String raum;
	/**
	 * Ordered by inventory number, then gang number. Two room lists with the same inventory and
	 * gang compare equal, so only the first one added is kept.
	 */
	private final SortedSet<DtaRaumListe> raumListeValueSet = new TreeSet<DtaRaumListe>(
			Comparator.comparing((DtaRaumListe r) -> r.pKey.gangkey.abikey.abinummer.toCompareString()).thenComparing(r -> r.pKey.gangkey.gangnr.toCompareString()));

	public RaumDaten(String gebaeude, String etage, String raum) {
		this.gebaeude = gebaeude;
		this.etage = etage;
		this.raum = raum;
	}

	/**
	 * Die Raeume der Inventuren, die den Filtern entsprechen (null oder leer: alle): Jahr des
	 * Inventurbeginns, Zyklus, Inventurleiter, Status der Inventur, des Gangs und des Raums (als
	 * Texte aus Const.inventurStatus, gangStatus, raumStatus).
	 */
	public static SortedSet<RaumDaten> createRaumDaten(Collection<DtaAbiStamm> abiStaemme, String filterJahr, String filterZyklus,
			String filterInventurleiter, String filterInventurStatus, String filterGangStatus, String filterRaumStatus) {
		CacheManager cm = DialogController.getInstance().cacheManager;
		TreeMap<String, RaumDaten> result = new TreeMap<String, RaumDaten>();
		for (DtaAbiStamm abi : abiStaemme) {
			// The year is the first four characters of the start date. A shorter date yields "",
			// which fails any non-blank year filter.
			if (!passt(filterJahr, abi.data.datumstart.getContent().length() >= 4 ? abi.data.datumstart.getContent().substring(0, 4) : "")
					|| !passt(filterZyklus, abi.data.zyklus.toString())
					|| !passt(filterInventurleiter, abi.data.inventurleiter.toString())
					|| !passt(filterInventurStatus, Const.inventurStatus[abi.data.status.getContent()]))
				continue;
			for (DtaGang gang : cm.get(GangCache.class).getAll(abi.pKey).values()) {
				if (!passt(filterGangStatus, Const.gangStatus[gang.data.status.getContent()]))
					continue;
				// The gang's room lists are fetched from the cache under a key built from the gang
				// key.
				for (DtaRaumListe rl : cm.get(RaumListeCache.class).getAll(KeyConverter.getRaumListeSKey(gang.pKey, 0)).values()) {
					if (!passt(filterRaumStatus, Const.raumStatus[rl.data.status.getContent()]))
						continue;
					// The map key joins the comparison strings with "|". The same room reached
					// through several inventories or gangs lands in one entry, which collects all
					// their room lists.
					String key = rl.pKey.gebaeude.toCompareString() + "|" + rl.pKey.etage.toCompareString() + "|" + rl.pKey.raum.toCompareString();
					RaumDaten rd = result.get(key);
					if (rd == null)
						result.put(key, rd = new RaumDaten(rl.pKey.gebaeude.toString(), rl.pKey.etage.toString(), rl.pKey.raum.toString()));
					rd.raumListeValueSet.add(rl);
				}
			}
		}
		// The new set re-sorts the rooms by compareTo, which works on the stored display strings
		// rather than on the map keys.
		return new TreeSet<RaumDaten>(result.values());
	}

	private static boolean passt(String filter, String wert) {
		// A null or blank filter matches every value; otherwise both sides are trimmed and
		// compared exactly, so filter " A " matches value "A ".
		return filter == null || filter.trim().isEmpty() || filter.trim().equals(wert.trim());
	}

	public String getGebaeude() {
		return gebaeude;
	}

	public String getEtage() {
		return etage;
	}

	public String getRaum() {
		return raum;
	}

	public SortedSet<DtaRaumListe> getRaumListeValueSet() {
		return raumListeValueSet;
	}

	@Override
	public int compareTo(RaumDaten o) {
		// Compares the joined strings character by character, so "B|1|10" sorts before "B|1|9".
		return (gebaeude + "|" + etage + "|" + raum).compareTo(o.gebaeude + "|" + o.etage + "|" + o.raum);
	}
}
