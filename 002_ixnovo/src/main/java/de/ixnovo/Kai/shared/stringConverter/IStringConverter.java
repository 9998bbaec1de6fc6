package de.ixnovo.Kai.shared.stringConverter;

/**
 * Wandelt Objekte einer Klasse in Texte für Listen, Tabellen und Schlüssel.
 */
public interface IStringConverter<T>
{
	/** Klasse, für die der Konverter gilt */
	Class<T> getClassFor();

	/** Schlüssel des Objekts */
	String getKey(T value);

	/** Anzeigetext des Objekts */
	String getText(T value);

	/** true, wenn der Schlüssel mit angezeigt wird */
	boolean isKeyVisible();

	/** Technischer Schlüssel des Objekts (eindeutig je Objekt); ohne eigene Angabe der Schlüssel */
	default String getTechKey(T value)
	{
		// Override this when getKey alone does not identify a single object. The default treats
		// the key as unique.
		return getKey(value);
	}
}
