package de.ixnovo.Kai.filter.standard;

import de.ixnovo.Kai.filter.IFilter;

import java.util.Map;

/**
 * Schnittstelle Anlagenbuch: Überleitung der Inventargüter ins Anlagenbuch, Rücknahme einer
 * Überleitung und Reimport der Koppelnummern. Die Sätze (Inventargüter einer Anlage mit den
 * Feldern des Tableaus) stellt AnlBuCtrl zusammen; Reader und Writer der Filterdefinition lesen
 * und schreiben sie ohne Spaltenbeschreibung.
 */
public class Anlagenbuch implements IFilter {

	@Override
	public String getImportName() {
		return "Zuordnungen Anlagenbuch";
	}

	@Override
	public String getExportName() {
		return "Überleitung ins Anlagenbuch";
	}

	@Override
	public Map<String, Map<Integer, String>> createRecordDescriptorList(Object... params) {
		// null: Reader and Writer work without a column description, since the records are
		// assembled by AnlBuCtrl.
		return null;
	}
}
