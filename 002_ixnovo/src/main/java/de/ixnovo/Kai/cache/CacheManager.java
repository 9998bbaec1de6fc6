package de.ixnovo.Kai.cache;

import de.ixnovo.halloServer.B2Connection;

import java.util.HashMap;
import java.util.Map;

/**
 * Zugang zu den Caches eines Mandanten über eine Verbindung. Die geladenen Sätze teilen sich alle
 * CacheManager desselben Mandanten; refresh und clear verwerfen sie, damit sie neu geladen
 * werden.
 */
public class CacheManager {

	private final B2Connection con;
	private final String mandant;
	private final Map<Class<?>, AbstractCache<?>> caches = new HashMap<>();

	public CacheManager(B2Connection con, String mandant) {
		this.con = con;
		// null becomes "" and the value is trimmed, so the keys of the shared record store match.
		this.mandant = mandant == null ? "" : mandant.trim();
	}

	public B2Connection getConnection() {
		return con;
	}

	public String getMandant() {
		return mandant;
	}

	/**
	 * Der Cache der Klasse für diesen Mandanten.
	 */
	public synchronized <T extends AbstractCache<?>> T get(Class<T> cacheClass) {
		AbstractCache<?> cache = caches.get(cacheClass);
		if (cache == null) {
			try {
				cache = cacheClass.getDeclaredConstructor(CacheManager.class).newInstance(this);
			} catch (ReflectiveOperationException e) {
				throw new RuntimeException(e);
			}
			caches.put(cacheClass, cache);
		}
		return cacheClass.cast(cache);
	}

	/**
	 * Verwirft die geladenen Sätze des Mandanten.
	 */
	public void refresh(String mandant) {
		// null counts as "" and clears only the empty Mandant. resetCaches clears all of them.
		AbstractCache.clear(mandant == null ? "" : mandant.trim());
	}

	/**
	 * Verwirft die geladenen Sätze dieses Mandanten.
	 */
	public void clear() {
		// Affects every CacheManager of this Mandant, since the records are shared.
		AbstractCache.clear(mandant);
	}

	/**
	 * Verwirft die geladenen Sätze aller Mandanten.
	 */
	public static void resetCaches() {
		AbstractCache.clear(null);
	}
}
