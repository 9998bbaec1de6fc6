package de.ixnovo.Kai.cache.cacheFilter;

/**
 * Sicht auf die Sätze eines Caches.
 * <ul>
 * <li>EXTENDEDVIEW: zu den Sätzen des Buchungskreises kommen die des Buchungskreises "0000"; die
 * Schlüssel der Ergebnisliste enthalten dann Mandant und Buchungskreis.</li>
 * <li>FLAT: die Schlüssel der Ergebnisliste bleiben ohne Mandant und Buchungskreis; ein Satz des
 * Buchungskreises überdeckt den gleichen Satz aus "0000".</li>
 * </ul>
 */
public enum CacheFilterModes {
	EXTENDEDVIEW,
	FLAT
}
