package de.ixnovo.Translator;

import java.awt.Component;
import java.util.Map;

/**
 * Grundlage der Export-Writer: oeffnen, Saetze schreiben, schliessen. Eine Unterklasse schreibt
 * ihre Saetze mit write(Object) oder write(String, Object, String...); die jeweils andere Form
 * leitet dorthin weiter.
 */
public abstract class WriterAdapter
{
	/** Oeffnet das Ziel und ueberschreibt es */
	public boolean open(Component parent, Object destination) throws Exception
	{
		// Without an overwrite argument, an existing target is replaced.
		return open(parent, destination, true);
	}

	/** Oeffnet das Ziel */
	public boolean open(Component parent, Object destination, boolean overwrite) throws Exception
	{
		return open(parent, destination, null, overwrite);
	}

	/**
	 * Oeffnet das Ziel.
	 * @param destination			Ziel (z. B. Dateiname); null laesst den Benutzer waehlen
	 * @param recordDescriptorList	je Tabellenblatt die Spalten (Nummer -&gt; Feldname) oder null
	 * @param overwrite				vorhandenes Ziel ueberschreiben (sonst anhaengen)
	 * @return false, wenn nichts geoeffnet wurde (z. B. Auswahl abgebrochen)
	 */
	public abstract boolean open(Component parent, Object destination,
		Map<String, Map<Integer, String>> recordDescriptorList, boolean overwrite) throws Exception;

	/** Schreibt einen Satz */
	public void write(Object record) throws Exception
	{
		// Forwards to the sheet form, which forwards back here. A subclass must override at least
		// one of the two, or the calls recurse without end.
		write(null, record);
	}

	/**
	 * Schreibt einen Satz in das Tabellenblatt.
	 * @param additionalColumns	weitere Werte hinter den Feldern des Satzes
	 */
	public void write(String sheetName, Object record, String... additionalColumns) throws Exception
	{
		// sheetName and additionalColumns are dropped unless a subclass overrides this form.
		write(record);
	}

	/** Schliesst das Ziel */
	public void close() throws Exception
	{
	}

	/** Name des Writers fuer Anzeige und Protokoll */
	public abstract String getName();
}
