package de.ixnovo.Basics;

/**
 * Rueckmeldung des Fortschritts langer Vorgaenge. Ein Listener bricht den Vorgang ab, indem er
 * eine RuntimeException wirft.
 */
public interface ProgressListener
{
	/**
	 * @param message	aktueller Arbeitsschritt
	 * @param count		bisher bearbeitete Saetze
	 * @param total		Gesamtzahl der Saetze (0, wenn unbekannt)
	 */
	void onProgress(String message, int count, int total);
}
