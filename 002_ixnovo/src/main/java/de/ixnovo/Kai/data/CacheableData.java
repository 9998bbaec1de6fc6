package de.ixnovo.Kai.data;

/**
 * Satz, der in den Caches des Clients unter seinem Schlüssel steht. getKey liefert die Teile des
 * Schlüssels unterhalb von Mandant und Haushalt, z.B. Gebäude, Etage und Raum eines Raumes.
 */
public interface CacheableData {

	/**
	 * Parts are ordered from outer to inner, as in the room example.
	 */
	String[] getKey();
}
