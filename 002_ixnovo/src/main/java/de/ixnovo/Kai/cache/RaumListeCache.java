/*
 * Extends the generic cache for room list records keyed by gang with two bulk operations. getAll
 * filters the gang's loaded entries and returns them sorted by mapKey; updateAll compares the
 * wanted locations with the loaded ones and issues only the deletes and inserts that differ.
 */
package de.ixnovo.Kai.cache;

import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.data.CacheableData;
import de.ixnovo.Kai.data.DtaEtage;
import de.ixnovo.Kai.data.DtaGangPKey;
import de.ixnovo.Kai.data.DtaGebaeude;
import de.ixnovo.Kai.data.DtaRaum;
import de.ixnovo.Kai.data.DtaRaumListe;
import de.ixnovo.Kai.data.DtaRaumListeSKey01;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Cache der Raumliste eines Gangs: die Standorte (Gebäude, Etagen, Räume), die der Gang zählt.
 */
public class RaumListeCache extends AbstractCache<DtaRaumListe> {

	public RaumListeCache(CacheManager cacheManager) {
		super(cacheManager, "RLST", DtaGangPKey.class, MessageFactory.qryRlstReq, MessageFactory.qryRlstResp, MessageFactory.putRlstReq,
				MessageFactory.putRlstResp);
	}

	@Override
	protected DtaRaumListe newSatz() {
		return new DtaRaumListe();
	}

	/**
	 * Die Standorte des Gangs; modus 1 liefert nur die Räume.
	 */
	public Map<String, DtaRaumListe> getAll(DtaRaumListeSKey01 sKey) {
		Map<String, DtaRaumListe> result = new TreeMap<>();
		for (DtaRaumListe dta : lade(sKey.gangkey)) {
			// With modus 1, entries whose raum is empty, that is building and floor rows, are
			// skipped.
			if (sKey.modus.getContent() == 1 && dta.pKey.raum.isContentEmpty())
				continue;
			result.put(mapKey(dta, false), dta);
		}
		return result;
	}

	/**
	 * Ersetzt die Standorte des Gangs durch die ausgewählten: nicht mehr ausgewählte werden
	 * gelöscht, neue mit Status 0 angelegt.
	 */
	public void updateAll(DtaGangPKey gangKey, List<CacheableData> standorte) {
		Map<String, DtaRaumListe> neu = new TreeMap<>();
		for (CacheableData standort : standorte) {
			if (standort == null)
				continue;
			DtaRaumListe dta = new DtaRaumListe();
			dta.pKey.gangkey.copyFrom(gangKey);
			String[] key = standort.getKey();
			// Key parts are positional, [0] building, [1] floor, [2] room; missing parts become
			// "", so a building record fills only gebaeude.
			dta.pKey.gebaeude.setContent(key.length > 0 ? key[0] : "");
			dta.pKey.etage.setContent(key.length > 1 ? key[1] : "");
			dta.pKey.raum.setContent(key.length > 2 ? key[2] : "");
			// Only building, floor and room records are kept; a record is built for other
			// CacheableData types but dropped here.
			if (standort instanceof DtaGebaeude || standort instanceof DtaEtage || standort instanceof DtaRaum)
				neu.put(mapKey(dta, false), dta);
		}
		Map<String, DtaRaumListe> alt = new TreeMap<>();
		for (DtaRaumListe dta : lade(gangKey))
			alt.put(mapKey(dta, false), dta);
		// Entries found in both maps are neither deleted nor inserted and stay as loaded; e.g. old
		// holds building A and room R, new holds R and building B: A is deleted, B inserted, R
		// untouched.
		for (Map.Entry<String, DtaRaumListe> e : alt.entrySet())
			if (!neu.containsKey(e.getKey()))
				delete(e.getValue().pKey);
		for (Map.Entry<String, DtaRaumListe> e : neu.entrySet())
			if (!alt.containsKey(e.getKey()))
				insert(e.getValue());
	}
}
