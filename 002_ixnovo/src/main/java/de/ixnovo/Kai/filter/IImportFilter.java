package de.ixnovo.Kai.filter;

/**
 * Import-Filter: setzt einen gelesenen Satz in die Daten um, die der Controller speichert.
 */
public interface IImportFilter extends IFilter {

	/**
	 * @param o der vom Reader gelieferte Satz
	 * @return die Datenobjekte; an Index 1 steht die Operation ("IWRT", "IUPD", "IDEL")
	 */
	Object[] processImportRecord(Object o) throws Exception;

	/**
	 * Bit 1: Neuanlage erlaubt, Bit 2: Aenderung erlaubt
	 */
	int getImportMode();
}
