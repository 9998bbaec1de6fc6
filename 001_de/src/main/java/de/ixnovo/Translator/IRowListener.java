package de.ixnovo.Translator;

/**
 * Empfaenger der Saetze, die ein Reader beim Zerlegen ({@link ReaderAdapter#parse(String)}) liest.
 */
public interface IRowListener
{
	/**
	 * @param sheetName	Tabellenblatt bzw. Satzart
	 * @param rowIdx	laufende Nummer der Meldung
	 * @param record	der gelesene Satz
	 */
	void getRow(String sheetName, int rowIdx, Object record) throws Exception;
}
