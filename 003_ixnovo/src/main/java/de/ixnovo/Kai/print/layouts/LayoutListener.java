package de.ixnovo.Kai.print.layouts;

import de.ixnovo.Basics.ProgressListener;

/**
 * Fortschritt eines Layouts beim Aufbau der Seiten (onProgress(Meldung, Anzahl, Gesamt)). Ein
 * Listener bricht den Druck ab, indem er eine Exception wirft.
 */
public interface LayoutListener extends ProgressListener {
}
