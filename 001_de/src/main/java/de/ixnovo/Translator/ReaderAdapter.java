package de.ixnovo.Translator;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

/**
 * Grundlage der Import-Reader: oeffnen, Saetze lesen (einzeln oder an IRowListener), schliessen.
 * Eine Unterklasse liest ihre Saetze mit getNextRecord() oder getNextRecord(String sheetName).
 */
public abstract class ReaderAdapter
{
	private final List<IRowListener> rowListenerList = new ArrayList<>();

	/** Oeffnet die Quelle (ohne Kopfzeile) */
	public boolean open(Component parent, Object source) throws Exception
	{
		// Without a headline argument, the first line is read as data.
		return open(parent, source, false);
	}

	/**
	 * Oeffnet die Quelle.
	 * @param source		Quelle (z. B. Dateiname); null laesst den Benutzer waehlen
	 * @param withHeadline	erste Zeile enthaelt die Feldnamen
	 * @return false, wenn nichts geoeffnet wurde (z. B. Auswahl abgebrochen)
	 */
	public abstract boolean open(Component parent, Object source, boolean withHeadline) throws Exception;

	/** Name des Readers fuer Anzeige und Protokoll */
	public abstract String getName();

	/** Naechster Satz oder null am Ende */
	public Object getNextRecord() throws Exception
	{
		// Forwards to the sheet form, which in turn forwards back here. A subclass must override
		// at least one of the two, or the calls recurse without end.
		return getNextRecord(null);
	}

	/** Naechster Satz des Tabellenblatts oder null am Ende */
	public Object getNextRecord(String sheetName) throws Exception
	{
		return getNextRecord();
	}

	/** Spaltennamen (Feldnamen) des Tabellenblatts; leer, wenn der Reader keine kennt */
	public List<String> getColumnNames(String sheetName)
	{
		return new ArrayList<>();
	}

	/** Anzahl der Saetze; 0, wenn sie vorab nicht bekannt ist */
	public int getRecordCount()
	{
		return 0;
	}

	/** Schliesst die Quelle */
	public void close() throws Exception
	{
	}

	public void addRowListener(IRowListener listener)
	{
		rowListenerList.add(listener);
	}

	public List<IRowListener> getRowListenerList()
	{
		return rowListenerList;
	}

	/**
	 * Liest alle Saetze und meldet jeden allen IRowListenern.
	 */
	public void parse(String sheetName) throws Exception
	{
		Object record;
		int rowIdx = 0;
		// Reading stops at the first null record. rowIdx counts records from 0 per parse call, and
		// every listener gets each record in registration order.
		while ((record = getNextRecord(sheetName)) != null)
		{
			for (IRowListener l : rowListenerList)
				l.getRow(sheetName, rowIdx, record);
			rowIdx++;
		}
	}
}
