package de.ixnovo.Basics;

/**
 * Ein Vorgang, der in einem eigenen Thread laeuft und vom Benutzer abgebrochen werden kann
 * (z. B. {@link B2ProgressBar}).
 */
public interface IB2Thread
{
	/** true, wenn der Benutzer den Vorgang abgebrochen hat */
	boolean isCancelled();
}
