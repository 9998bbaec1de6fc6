package de.ixnovo.Kai.cache;

import de.ixnovo.DataItems.B2DataElementItem;
import de.ixnovo.DataItems.B2DataGroupItem;
import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.DataItems.B3DataGroupItem;
import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.cache.cacheFilter.CacheFilterModes;
import de.ixnovo.halloServer.B2Connection;
import de.ixnovo.halloServer.messages.B3MessagePutRequest;
import de.ixnovo.halloServer.messages.B3MessagePutResponse;
import de.ixnovo.halloServer.messages.B3MessageQryRequest;
import de.ixnovo.halloServer.messages.B3MessageQryResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cache einer Stammdatentabelle des Mandanten im Client. Die Sätze werden je übergeordnetem
 * Schlüssel (z.B. alle Etagen eines Gebäudes) beim ersten Zugriff über &lt;kurz&gt;QRY geladen
 * und mit &lt;kurz&gt;PUT geschrieben. Die geladenen Sätze gelten für alle CacheManager desselben
 * Mandanten, bis der Cache des Mandanten aufgefrischt wird.
 * <p>
 * Die Ergebnislisten sind nach ihren Schlüsseln sortiert: ohne Mandant und Buchungskreis (z.B.
 * Gebäude + Etage), in der Sicht EXTENDEDVIEW mit Mandant und Buchungskreis davor.
 */
public abstract class AbstractCache<T extends B3DataGroupItem> {

	/**
	 * Geladene Sätze: Cache und Mandant -> übergeordneter Schlüssel -> Sätze.
	 */
	private static final Map<String, Map<String, List<B3DataGroupItem>>> DATEN = new ConcurrentHashMap<>();

	protected final CacheManager cacheManager;
	private final String kurz;
	private final Class<? extends B3DataGroupItem> parentKeyClass;
	private final B3MessageQryRequest qryReq;
	private final B3MessageQryResponse qryResp;
	private final B3MessagePutRequest putReq;
	private final B3MessagePutResponse putResp;
	/**
	 * Set by every put, also when the server rejects the request.
	 */
	private String lastMessage = "";

	/**
	 * @param kurz           Kürzel der Transaktionen (z.B. "GEB" für GEBQRY/GEBPUT)
	 * @param parentKeyClass Schlüssel, unter dem geladen wird (z.B. DtaMandantPKey)
	 */
	protected AbstractCache(CacheManager cacheManager, String kurz, Class<? extends B3DataGroupItem> parentKeyClass, B3MessageQryRequest qryReq,
			B3MessageQryResponse qryResp, B3MessagePutRequest putReq, B3MessagePutResponse putResp) {
		this.cacheManager = cacheManager;
		this.kurz = kurz;
		this.parentKeyClass = parentKeyClass;
		this.qryReq = qryReq;
		this.qryResp = qryResp;
		this.putReq = putReq;
		this.putResp = putResp;
	}

	/**
	 * Meldung der letzten Schreibanfrage.
	 */
	public String getLastMessage() {
		return lastMessage;
	}

	protected B2Connection getConnection() {
		return cacheManager.getConnection();
	}

	static void clear(String mandant) {
		// null drops everything. Otherwise only entries ending in "|"+mandant go, e.g. clear("01")
		// removes "…GebaeudeCache|01" but keeps "…|02".
		DATEN.keySet().removeIf(k -> mandant == null || k.endsWith("|" + mandant));
	}

	private Map<String, List<B3DataGroupItem>> daten() {
		// Created lazily per cache class and Mandant; the inner key is keyString of the parent
		// key.
		return DATEN.computeIfAbsent(getClass().getName() + "|" + cacheManager.getMandant(), k -> new ConcurrentHashMap<>());
	}

	// --- Schlüssel -----------------------------------------------------------------------

	static List<B2DataElementItem> leaves(B2DataGroupItem grp) {
		// Depth-first: nested groups are flattened, so position 0 is the Mandant and position 1 is
		// the Buchungskreis for the keys used here.
		List<B2DataElementItem> result = new ArrayList<>();
		for (B2DataItem item : grp.getFields()) {
			if (item instanceof B2DataGroupItem)
				result.addAll(leaves((B2DataGroupItem) item));
			else if (item instanceof B2DataElementItem)
				result.add((B2DataElementItem) item);
		}
		return result;
	}

	protected static B3DataGroupItem pKeyOf(B3DataGroupItem satz) {
		return (B3DataGroupItem) satz.getItemByFieldName("pKey");
	}

	/**
	 * Schlüssel eines Satzes in den Ergebnislisten: die Schlüsselfelder nach Mandant und
	 * Buchungskreis, mit full auch diese beiden.
	 */
	protected String mapKey(T satz, boolean full) {
		StringBuilder sb = new StringBuilder();
		List<B2DataElementItem> keys = leaves(pKeyOf(satz));
		// Skips the first two leaves unless full. Leaves 01/0000/G1/E2 give "G1E2", or
		// "010000G1E2" with full.
		for (int i = full ? 0 : 2; i < keys.size(); i++)
			sb.append(keys.get(i).toString());
		return sb.toString();
	}

	private static String keyString(B2DataGroupItem key) {
		StringBuilder sb = new StringBuilder();
		for (B2DataElementItem item : leaves(key))
			sb.append(item.toString()).append('|');
		return sb.toString();
	}

	/**
	 * Kopie des Schlüssels mit anderem Buchungskreis (zweites Schlüsselfeld).
	 */
	protected static <K extends B3DataGroupItem> K withBuckr(K key, String buckr) {
		@SuppressWarnings("unchecked")
		K result = (K) key.clone();
		// Takes the second leaf as the Buchungskreis; the key needs at least two leaves.
		leaves(result).get(1).fromExternalString(buckr);
		return result;
	}

	protected B3DataGroupItem newParentKey() {
		try {
			// The parent key class needs a no-argument constructor; reflection failures surface as
			// RuntimeException.
			return parentKeyClass.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Der übergeordnete Schlüssel eines Satzschlüssels (seine führenden Felder).
	 */
	protected B3DataGroupItem parentKeyOf(B3DataGroupItem pKey) {
		B3DataGroupItem parent = newParentKey();
		// The parent key is filled from the record key through copyFrom.
		parent.copyFrom(pKey);
		return parent;
	}

	// --- Laden ---------------------------------------------------------------------------

	/**
	 * Die Sätze unter dem übergeordneten Schlüssel, geladen beim ersten Zugriff.
	 */
	@SuppressWarnings("unchecked")
	protected List<T> lade(B3DataGroupItem parentKey) {
		String key = keyString(parentKey);
		List<B3DataGroupItem> result = daten().get(key);
		if (result == null) {
			result = new ArrayList<>();
			B2Connection con = getConnection();
			B3MessageQryRequest req = MessageFactory.newQryReq(qryReq);
			B3MessageQryResponse resp = MessageFactory.newQryResp(qryResp);
			req.sKey.copyFrom(parentKey);
			// An empty token asks for the first page.
			req.token.setContent("");
			int rc;
			for (rc = con.anfragen3(kurz + "QRY", "IQRY", req, resp); rc == 0 && resp.count.getContent() > 0; rc = con.anfragen3(kurz + "QRY",
					"IQRY", req, resp)) {
				for (int i = 0; i < resp.count.getContent(); i++)
					result.add((B3DataGroupItem) resp.getZeile(i).clone());
				// A page with fewer rows than zeile holds is the last one. A full page continues
				// with the returned token, and an empty page ends the loop.
				if (resp.count.getContent() < resp.zeile.length)
					break;
				req.token.copyFrom(resp.token);
			}
			// On failure nothing is stored, so the next access queries again.
			if (rc != 0)
				throw new RuntimeException(con.getMessage());
			daten().put(key, result);
		}
		return (List<T>) result;
	}

	/**
	 * Verwirft die geladenen Sätze unter dem übergeordneten Schlüssel.
	 */
	protected void verwerfe(B3DataGroupItem parentKey) {
		daten().remove(keyString(parentKey));
	}

	// --- Lesen ---------------------------------------------------------------------------

	/**
	 * Die Sätze unter dem übergeordneten Schlüssel.
	 */
	public Map<String, T> getAll(B3DataGroupItem parentKey, CacheFilterModes... modes) {
		return getAll(parentKey, Arrays.asList(modes));
	}

	public Map<String, T> getAll(B3DataGroupItem parentKey, List<CacheFilterModes> modes) {
		boolean extended = modes != null && modes.contains(CacheFilterModes.EXTENDEDVIEW);
		boolean flat = modes != null && modes.contains(CacheFilterModes.FLAT);
		Map<String, T> result = new TreeMap<>();
		String buckr = leaves(parentKey).get(1).toString().trim();
		// With EXTENDEDVIEW outside "0000", the records of "0000" come first. With full keys both
		// sets stay side by side. With FLAT own records replace "0000" records under the same key.
		if (extended && !buckr.equals("0000")) {
			for (T satz : lade(withBuckr(parentKey, "0000")))
				result.put(mapKey(satz, !flat), satz);
		}
		for (T satz : lade(parentKey))
			result.put(mapKey(satz, extended && !flat), satz);
		return result;
	}

	/**
	 * Die Sätze unter dem übergeordneten Schlüssel im angegebenen Buchungskreis.
	 */
	public Map<String, T> getAll(B3DataGroupItem parentKey, String buckr, CacheFilterModes... modes) {
		return getAll(withBuckr(parentKey, buckr), Arrays.asList(modes));
	}

	public Map<String, T> getAll(B3DataGroupItem parentKey, String buckr, List<CacheFilterModes> modes) {
		return getAll(withBuckr(parentKey, buckr), modes);
	}

	public int size(B3DataGroupItem parentKey, CacheFilterModes... modes) {
		return getAll(parentKey, modes).size();
	}

	public int size(B3DataGroupItem parentKey, String buckr, CacheFilterModes... modes) {
		return getAll(parentKey, buckr, modes).size();
	}

	/**
	 * Der Satz zum Schlüssel; gibt es ihn im Buchungskreis nicht, der des Buchungskreises "0000".
	 * null, wenn es keinen gibt.
	 */
	public T get(B3DataGroupItem pKey) {
		T result = find(pKey);
		// Falls back to Buchungskreis "0000" only when the asked one is not already "0000".
		if (result == null && !leaves(pKey).get(1).toString().trim().equals("0000"))
			result = find(withBuckr(pKey, "0000"));
		return result;
	}

	private T find(B3DataGroupItem pKey) {
		// Linear scan; records whose pKey has no leaves are skipped.
		for (T satz : lade(parentKeyOf(pKey)))
			if (leaves(pKeyOf(satz)).size() > 0 && pKeyOf(satz).isContentEqual(pKey))
				return satz;
		return null;
	}

	/**
	 * Der Satz nach dem angegebenen in der Liste seines übergeordneten Schlüssels; null am Ende.
	 */
	public T getNext(T satz, List<CacheFilterModes> modes) {
		return nachbar(satz, modes, 1);
	}

	/**
	 * Der Satz vor dem angegebenen in der Liste seines übergeordneten Schlüssels; null am Anfang.
	 */
	public T getPrev(T satz, List<CacheFilterModes> modes) {
		return nachbar(satz, modes, -1);
	}

	private T nachbar(T satz, List<CacheFilterModes> modes, int richtung) {
		// The order follows getAll, so the same modes give the same neighbours. A record not in
		// the list gives null.
		List<T> liste = new ArrayList<>(getAll(parentKeyOf(pKeyOf(satz)), modes).values());
		for (int i = 0; i < liste.size(); i++) {
			if (pKeyOf(liste.get(i)).isContentEqual(pKeyOf(satz))) {
				int j = i + richtung;
				return j >= 0 && j < liste.size() ? liste.get(j) : null;
			}
		}
		return null;
	}

	// --- Schreiben -----------------------------------------------------------------------

	/**
	 * Schreibt den Satz (IWRT, IUPD, IDEL, ADEL) und liefert den geschriebenen Satz.
	 *
	 * @throws RuntimeException mit der Meldung des Servers, wenn er nicht geschrieben wurde
	 */
	protected T put(String opc, B3DataGroupItem pKey, B3DataGroupItem data) {
		B2Connection con = getConnection();
		B3MessagePutRequest req = MessageFactory.newPutReq(putReq);
		B3MessagePutResponse resp = MessageFactory.newPutResp(putResp);
		req.getPKeyZeile(0).copyFrom(pKey);
		if (data != null)
			req.getDataZeile(0).copyFrom(data);
		int rc = con.anfragen3(kurz + "PUT", opc, req, resp);
		// Kept before the rc check so callers can read the server message of a failed write.
		lastMessage = con.getMessage();
		if (rc != 0)
			throw new RuntimeException(lastMessage);
		// Only after success is the parent's list dropped, so the next read reloads it.
		verwerfe(parentKeyOf(pKey));
		T result = newSatz();
		pKeyOf(result).copyFrom(pKey);
		B3DataGroupItem resultData = (B3DataGroupItem) result.getItemByFieldName("data");
		// If the response carries a whole record, it is taken as is. Otherwise the data part comes
		// from the response, and for IDEL/ADEL from the passed data.
		if (resp.data.getClass() == result.getClass())
			result.copyFrom(resp.data);
		else if (resultData != null && !opc.equals("IDEL") && !opc.equals("ADEL"))
			resultData.copyFrom(resp.data);
		else if (resultData != null && data != null)
			resultData.copyFrom(data);
		return result;
	}

	protected abstract T newSatz();

	public T insert(T satz) {
		return put("IWRT", pKeyOf(satz), (B3DataGroupItem) satz.getItemByFieldName("data"));
	}

	public T update(T satz) {
		return put("IUPD", pKeyOf(satz), (B3DataGroupItem) satz.getItemByFieldName("data"));
	}

	/**
	 * Löscht den Satz zum Schlüssel und liefert ihn.
	 */
	public T delete(B3DataGroupItem pKey) {
		return delete(pKey, "IDEL");
	}

	/**
	 * Löscht den Satz zum Schlüssel; mit "ADEL" auch seine untergeordneten Sätze.
	 */
	public T delete(B3DataGroupItem pKey, String opCode) {
		// Read before the write so the deleted record's data can be returned.
		T alt = find(pKey);
		return put(opCode, pKey, alt == null ? null : (B3DataGroupItem) alt.getItemByFieldName("data"));
	}

	/**
	 * Löscht alle Sätze unter dem übergeordneten Schlüssel.
	 */
	public void deleteAll(B3DataGroupItem parentKey) {
		// Iterates a copy. Each delete drops the cached list, so the next find queries the server
		// again, once per record.
		for (T satz : new ArrayList<>(lade(parentKey)))
			delete(pKeyOf(satz));
	}
}
