package de.ixnovo.Kai.filter;

/**
 * Export-Filter: setzt die Datenobjekte eines Satzes in den Satz fuer den Writer um.
 */
public interface IExportFilter extends IFilter {

	/**
	 * @param data die Datenobjekte des Satzes
	 * @return der Satz fuer den Writer (Map Feldname -&gt; Wert)
	 */
	Object processExportRecord(Object[] data) throws Exception;
}
