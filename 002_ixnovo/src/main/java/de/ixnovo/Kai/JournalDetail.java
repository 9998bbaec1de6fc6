package de.ixnovo.Kai;

/**
 * Einzelheiten eines Journaleintrags: der Schlüssel des geänderten Satzes und sein alter und neuer
 * Stand (null beim Anlegen bzw. Löschen).
 *
 * @param <K> Typ des Schlüssels
 * @param <V> Typ der Daten
 */
public class JournalDetail<K, V> {

	private final K key;
	private final V oldData;
	private final V newData;

	public JournalDetail(K key, V oldData, V newData) {
		this.key = key;
		this.oldData = oldData;
		this.newData = newData;
	}

	public K getKey() {
		return key;
	}

	public V getOldData() {
		return oldData;
	}

	public V getNewData() {
		return newData;
	}

	@Override
	public String toString() {
		// The text shows the key and both states through their own toString. A null state prints
		// as "null".
		return "JournalDetail [key=" + key + ", oldData=" + oldData + ", newData=" + newData + "]";
	}

}
