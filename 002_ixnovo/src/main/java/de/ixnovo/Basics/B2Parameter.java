package de.ixnovo.Basics;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Programmparameter (Singleton). Gefuellt aus einer Konfigurationsdatei (key=value, im Klartext
 * oder mit {@link B2Utils#cryptStream} verschluesselt wie die ini-Dateien des Setups) und aus
 * den Startargumenten. Nicht gesetzte Schluessel werden in den System-Properties gesucht.
 */
public class B2Parameter
{
	private static B2Parameter instance;

	private final Properties properties = new Properties();

	private B2Parameter()
	{
	}

	/**
	 * Lazy creation is synchronized so that concurrent first calls share one instance.
	 */
	public static synchronized B2Parameter getInstance()
	{
		if (instance == null)
			instance = new B2Parameter();
		return instance;
	}

	/**
	 * Liest die Konfigurationsdatei und uebernimmt ihre Eintraege. Eine verschluesselte Datei
	 * wird vorher entschluesselt.
	 */
	public void load(String fileName) throws IOException
	{
		byte[] data;
		try (InputStream in = new FileInputStream(fileName))
		{
			data = in.readAllBytes();
		}
		// A null result means the file is read as it is, as plain text.
		byte[] plain = B2Utils.decryptIfEncrypted(data);
		Properties p = new Properties();
		p.load(new ByteArrayInputStream(plain != null ? plain : data));
		// Keys from the file overwrite existing ones; parameters not in the file are kept.
		properties.putAll(p);
	}

	/**
	 * Liefert den Wert als Text; ist der Schluessel nicht gesetzt, die System-Property, sonst null.
	 */
	public String get(String key)
	{
		Object value = properties.get(key);
		if (value != null)
			return value.toString();
		// A system property is used only when the parameter itself is not set.
		return System.getProperty(key);
	}

	/**
	 * Liefert den Wert als Text oder den Vorgabewert.
	 */
	public String get(String key, String defaultValue)
	{
		String value = get(key);
		return value != null ? value : defaultValue;
	}

	/**
	 * Setzt einen Parameter. Der Wert darf ein beliebiges Objekt sein (z. B. der ServiceProvider);
	 * {@link #get(String)} liefert dann seine Textform.
	 */
	public void setProperty(String key, Object value)
	{
		// A null value removes the key, because Properties rejects null values.
		if (value == null)
			properties.remove(key);
		else
			properties.put(key, value);
	}

	/** Entfernt einen Parameter */
	public void remove(String key)
	{
		properties.remove(key);
	}

	/**
	 * Liefert eine Kopie aller Parameter, deren Werte Texte sind.
	 */
	public Properties getProperties()
	{
		Properties result = new Properties();
		// stringPropertyNames includes only entries whose key and value are both Strings, so
		// object values are left out. Changes to the copy do not affect the parameters.
		for (String key : properties.stringPropertyNames())
			result.setProperty(key, properties.getProperty(key));
		return result;
	}
}
