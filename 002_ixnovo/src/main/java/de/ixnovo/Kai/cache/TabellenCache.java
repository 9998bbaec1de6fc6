package de.ixnovo.Kai.cache;

import de.ixnovo.DataItems.B3DataGroupItem;
import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.cache.cacheFilter.CacheFilterModes;
import de.ixnovo.Kai.data.DtaTabellen;
import de.ixnovo.Kai.data.DtaTabellenPKey;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Cache der Tabelleneinträge. Gesucht wird über die gesetzten Schlüsselebenen: getAll liefert die
 * Einträge der nächsten Ebene, size zählt alle Einträge darunter.
 */
public class TabellenCache extends AbstractCache<DtaTabellen> {

	public TabellenCache(CacheManager cacheManager) {
		super(cacheManager, "TAB", DtaTabellenPKey.class, MessageFactory.qryTabReq, MessageFactory.qryTabResp, MessageFactory.putTabReq,
				MessageFactory.putTabResp);
	}

	@Override
	protected DtaTabellen newSatz() {
		return new DtaTabellen();
	}

	@Override
	public Map<String, DtaTabellen> getAll(B3DataGroupItem sKey, List<CacheFilterModes> modes) {
		DtaTabellenPKey key = new DtaTabellenPKey();
		key.copyFrom(sKey);
		int gesetzt = 0;
		// Counts the leading filled key levels. A gap stops the count, e.g. [A,"",C] gives 1.
		while (gesetzt < key.keys.length && !key.keys[gesetzt].isContentEmpty())
			gesetzt++;
		Map<String, DtaTabellen> result = new TreeMap<>();
		for (Map.Entry<String, DtaTabellen> e : super.getAll(sKey, modes).entrySet()) {
			DtaTabellenPKey k = e.getValue().pKey;
			// Keeps only entries exactly one level below the search key. With search [A,B,"",""],
			// the entry [A,B,C,""] stays, while [A,B,C,D] and [A,B,"",""] drop. A fully set search
			// key returns nothing.
			boolean naechsteEbene = gesetzt < k.keys.length && !k.keys[gesetzt].isContentEmpty();
			for (int i = gesetzt + 1; i < k.keys.length; i++)
				naechsteEbene &= k.keys[i].isContentEmpty();
			if (naechsteEbene)
				result.put(e.getKey(), e.getValue());
		}
		return result;
	}

	/**
	 * Anzahl aller Einträge unter den gesetzten Schlüsselebenen.
	 */
	@Override
	public int size(B3DataGroupItem sKey, CacheFilterModes... modes) {
		// Ignores the filter modes and counts every loaded entry, deeper levels included.
		return lade(sKey).size();
	}

	/**
	 * Der Eintrag mit genau diesem Schlüssel, sonst der des Buchungskreises "0000".
	 */
	@Override
	protected B3DataGroupItem parentKeyOf(B3DataGroupItem pKey) {
		DtaTabellenPKey key = new DtaTabellenPKey();
		key.copyFrom(pKey);
		return key;
	}

	/**
	 * Ein geschriebener Eintrag steht auch in den Listen aller übergeordneten Ebenen.
	 */
	@Override
	protected void verwerfe(B3DataGroupItem pKey) {
		DtaTabellenPKey key = new DtaTabellenPKey();
		key.copyFrom(pKey);
		super.verwerfe(key);
		// Also discards every shorter prefix. For [A,B,C] that is [A,B,""], [A,"",""] and
		// ["","",""].
		for (int i = key.keys.length; i-- > 0; super.verwerfe(key))
			key.keys[i].setContent("");
	}
}
