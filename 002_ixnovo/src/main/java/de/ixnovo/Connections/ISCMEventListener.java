package de.ixnovo.Connections;

/**
 * Empfaenger von Ereignissen der Dienststeuerung (Service Control Manager).
 */
public interface ISCMEventListener
{
	/**
	 * Der Dienst (das Programm) wird beendet.
	 * @param eventnr	Nummer des Steuerereignisses
	 */
	void serviceShutdown(int eventnr);
}
