package de.ixnovo.Kai.client.tabellen;

import de.ixnovo.Kai.cache.CacheManager;
import de.ixnovo.Kai.cache.TabellenCache;
import de.ixnovo.Kai.cache.cacheFilter.CacheFilterModes;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.data.DtaTabellen;

import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Knoten im Baum der Tabellen: ein Eintrag mit seinen Schluesselebenen key1..key6 (Tabelle,
 * Schluessel der Stammdaten, Feldname) und dem Inhalt. Die naechste Ebene sind die Eintraege,
 * deren Schluessel genau eine Ebene mehr gesetzt haben.
 */
public class TabellenViewDaten implements Comparable<TabellenViewDaten> {

	/**
	 * The parent is kept for navigation only; compareTo, equals and hashCode ignore it, so equal
	 * nodes can hang under different parents.
	 */
	private final TabellenViewDaten parent;
	private final DtaTabellen dtaTabellen;
	private final CacheManager cacheManager;
	private boolean offen;
	private final boolean aenderbar;
	private final boolean loeschbar;

	/**
	 * @param parent       der uebergeordnete Knoten (null: Wurzel)
	 * @param offen        die naechste Ebene wird angezeigt
	 * @param aenderbar    der Inhalt darf geaendert werden
	 * @param loeschbar    der Eintrag darf geloescht werden
	 * @param dtaTabellen  Schluessel und Inhalt des Knotens
	 * @param cacheManager Caches des Mandanten (null: die des Dialogs)
	 */
	public TabellenViewDaten(TabellenViewDaten parent, boolean offen, boolean aenderbar, boolean loeschbar, DtaTabellen dtaTabellen,
			CacheManager cacheManager) {
		this.parent = parent;
		this.offen = offen;
		this.aenderbar = aenderbar;
		this.loeschbar = loeschbar;
		this.dtaTabellen = dtaTabellen;
		// Without a cache manager the dialog's caches are used, so this field is never null after
		// construction and children inherit it.
		this.cacheManager = cacheManager != null ? cacheManager : DialogController.getInstance().cacheManager;
	}

	public DtaTabellen getDtaTabellen() {
		return dtaTabellen;
	}

	public TabellenViewDaten getParent() {
		return parent;
	}

	/** Anzahl der gesetzten Schluesselebenen (0 = Wurzel). */
	public int getEbene() {
		// Counts leading non-empty key levels and stops at the first empty one, so any keys behind
		// a gap are ignored. Keys "A", "B", "", "C" give level 2.
		int ebene = 0;
		while (ebene < dtaTabellen.pKey.keys.length && !dtaTabellen.pKey.keys[ebene].isContentEmpty())
			ebene++;
		return ebene;
	}

	/** Der Schluessel der eigenen Ebene. */
	public String getKey() {
		int ebene = getEbene();
		// The root has no key level of its own, so it yields an empty string.
		return ebene == 0 ? "" : dtaTabellen.pKey.keys[ebene - 1].getContent().trim();
	}

	public String getDaten() {
		return dtaTabellen.data.daten.getContent().trim();
	}

	public String getHaushalt() {
		return dtaTabellen.pKey.manHH.haushalt.getContent();
	}

	public boolean isOffen() {
		return offen;
	}

	public void setOffen(boolean offen) {
		this.offen = offen;
	}

	public boolean isAenderbar() {
		return aenderbar;
	}

	public boolean isLoeschbar() {
		return loeschbar;
	}

	/** Gibt es Eintraege unter diesem Knoten? */
	public boolean hasNextGroups(List<CacheFilterModes> modes) {
		// The level check comes first, so a node with every level set never queries the cache.
		return getEbene() < dtaTabellen.pKey.keys.length && !getNextGroups(modes).isEmpty();
	}

	/** Die Knoten der naechsten Ebene. */
	public SortedSet<TabellenViewDaten> getNextGroups(List<CacheFilterModes> modes) {
		SortedSet<TabellenViewDaten> result = new TreeSet<TabellenViewDaten>();
		if (getEbene() >= dtaTabellen.pKey.keys.length)
			return result;
		// Only a child whose haushalt equals this node's is editable and deletable. All other
		// children are shown read-only.
		for (DtaTabellen next : cacheManager.get(TabellenCache.class).getAll(dtaTabellen.pKey, modes).values()) {
			boolean eigener = next.pKey.manHH.haushalt.isContentEqual(dtaTabellen.pKey.manHH.haushalt);
			// Children always start closed. The open state is not taken over from earlier calls.
			result.add(new TabellenViewDaten(this, false, eigener, eigener, next, cacheManager));
		}
		return result;
	}

	/** Die Knoten der naechsten Ebene, in deren Teilbaum der Filtertext vorkommt. */
	public SortedSet<TabellenViewDaten> getNextVisibleGroups(List<CacheFilterModes> modes, String filter) {
		SortedSet<TabellenViewDaten> result = new TreeSet<TabellenViewDaten>();
		for (TabellenViewDaten next : getNextGroups(modes))
			if (next.enthaelt(modes, filter.trim().toUpperCase()))
				result.add(next);
		return result;
	}

	private boolean enthaelt(List<CacheFilterModes> modes, String filter) {
		// Every level of the subtree is searched, and each level asks the cache again, so deep
		// trees cost one query per node.
		if (getKey().toUpperCase().contains(filter) || getDaten().toUpperCase().contains(filter))
			return true;
		for (TabellenViewDaten next : getNextGroups(modes))
			if (next.enthaelt(modes, filter))
				return true;
		return false;
	}

	@Override
	public int compareTo(TabellenViewDaten o) {
		StringBuilder a = new StringBuilder(), b = new StringBuilder();
		// Keys are joined with '|' so that "A"+"BC" and "AB"+"C" differ. The other node must have
		// at least as many key levels as this one.
		for (int i = 0; i < dtaTabellen.pKey.keys.length; i++) {
			a.append(dtaTabellen.pKey.keys[i].toCompareString()).append('|');
			b.append(o.dtaTabellen.pKey.keys[i].toCompareString()).append('|');
		}
		// Haushalt comes last, so the same key in two haushalte gives two distinct entries in the
		// TreeSet.
		a.append(getHaushalt());
		b.append(o.getHaushalt());
		return a.toString().compareTo(b.toString());
	}

	@Override
	public boolean equals(Object o) {
		// Equality follows compareTo, so TreeSet membership and equals agree.
		return o instanceof TabellenViewDaten && compareTo((TabellenViewDaten) o) == 0;
	}

	@Override
	public int hashCode() {
		return dtaTabellen.pKey.toString().hashCode();
	}
}
