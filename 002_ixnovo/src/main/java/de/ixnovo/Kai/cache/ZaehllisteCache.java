package de.ixnovo.Kai.cache;

import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.data.DtaGangPKey;
import de.ixnovo.Kai.data.DtaZaehlListe;
import de.ixnovo.DataItems.B2DataElementKeyItem;

import java.util.Map;
import java.util.TreeMap;

/**
 * Cache der Zählliste eines Gangs.
 */
public class ZaehllisteCache extends AbstractCache<DtaZaehlListe> {

	public ZaehllisteCache(CacheManager cacheManager) {
		super(cacheManager, "ZLST", DtaGangPKey.class, MessageFactory.qryZlstReq, MessageFactory.qryZlstResp, MessageFactory.putZlstReq,
				MessageFactory.putZlstResp);
	}

	@Override
	protected DtaZaehlListe newSatz() {
		return new DtaZaehlListe();
	}

	/**
	 * Die Einträge der Zählliste des Gangs an einem Standort (siehe KeyConverter.getZaehlListeSKey):
	 * gesetzte Soll-Felder wählen die Einträge, die dort stehen sollen, gesetzte Ist-Felder die
	 * dort gezählten; sind beide gesetzt, genügt eines.
	 */
	public Map<String, DtaZaehlListe> getAll(DtaZaehlListe sKey) {
		boolean soll = !sKey.data.sollgebaeude.isContentEmpty();
		boolean ist = !sKey.data.istgebaeude.isContentEmpty();
		Map<String, DtaZaehlListe> result = new TreeMap<>();
		// Loads the whole Gang; the location filter below runs on the client.
		for (DtaZaehlListe dta : lade(sKey.pKey.gangkey)) {
			boolean passt = soll && passt(dta.data.sollgebaeude, dta.data.solletage, dta.data.sollraum, sKey.data.sollgebaeude, sKey.data.solletage,
					sKey.data.sollraum)
					|| ist && passt(dta.data.istgebaeude, dta.data.istetage, dta.data.istraum, sKey.data.istgebaeude, sKey.data.istetage, sKey.data.istraum);
			// If neither a Soll nor an Ist location is set in the search key, every entry of the
			// Gang is returned.
			if (passt || !soll && !ist)
				result.put(mapKey(dta, false), dta);
		}
		return result;
	}

	/**
	 * Ein Standort passt, wenn Gebäude und (sofern gesucht) Etage und Raum gleich sind.
	 */
	private static boolean passt(B2DataElementKeyItem gebaeude, B2DataElementKeyItem etage, B2DataElementKeyItem raum, B2DataElementKeyItem sGebaeude,
			B2DataElementKeyItem sEtage, B2DataElementKeyItem sRaum) {
		// The building must always match. An empty search floor or room matches any, e.g. search
		// G1/""/"" takes every room of G1.
		return gebaeude.isContentEqual(sGebaeude) && (sEtage.isContentEmpty() || etage.isContentEqual(sEtage))
				&& (sRaum.isContentEmpty() || raum.isContentEqual(sRaum));
	}
}
