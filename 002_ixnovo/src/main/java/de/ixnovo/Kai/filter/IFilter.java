package de.ixnovo.Kai.filter;

import java.util.Map;

/**
 * Gemeinsame Schnittstelle der Import- und Export-Filter: Namen fuer Anzeige und Protokoll und die
 * Spaltenbeschreibung der Export-Datei.
 */
public interface IFilter {

	/** Name des Filters im Import */
	String getImportName();

	/** Name des Filters im Export; zugleich der Name des Tabellenblatts */
	String getExportName();

	/**
	 * Je Tabellenblatt die Spalten (Nummer -&gt; Feldname) fuer den Writer, oder null.
	 */
	Map<String, Map<Integer, String>> createRecordDescriptorList(Object... params);

	/** Der Filter kann vor dem Start einen Auswahl-Dialog zeigen */
	default boolean canVorschaltDialog() {
		// No dialog by default; a filter that shows one must override this.
		return false;
	}
}
