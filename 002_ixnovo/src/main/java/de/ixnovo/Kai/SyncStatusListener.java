package de.ixnovo.Kai;

/**
 * Wird über den Fortgang eines Datenabgleichs (AbstractSync) informiert, z. B. um das Protokoll
 * im Dialog anzuzeigen.
 */
public interface SyncStatusListener {

	/**
	 * @param message   die neue Protokollzeile
	 * @param protokoll das bisherige Protokoll (alle Zeilen)
	 */
	void onSyncStatus(String message, String protokoll);
}
