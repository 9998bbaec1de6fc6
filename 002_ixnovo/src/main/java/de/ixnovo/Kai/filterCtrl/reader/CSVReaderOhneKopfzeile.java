/*
 * Reads a CSV file without a header row and takes its column names from the dbfieldname entries in
 * the application's Dialog XML definition.
 */
package de.ixnovo.Kai.filterCtrl.reader;

import de.ixnovo.Kai.AnlBuProxy;
import de.ixnovo.Kai.XML;
import de.ixnovo.Translator.CSVReader;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

public class CSVReaderOhneKopfzeile extends CSVReader {

	@Override
	public boolean open(Component parent, Object source) throws Exception {
		List<String> fieldnames = new ArrayList<>();
		XML.getResultList(AnlBuProxy.getInstance().getApplID(), "Dialog", "//feld/dbfieldname").forEach(e -> fieldnames.add(e.getText()));
		// With the first configured field dropped, file column 1 maps to the second field. An
		// empty list would make remove(0) throw IndexOutOfBoundsException.
		fieldnames.remove(0); // erstes Feld wird nicht eingelesen
		return open(parent, source, fieldnames.toArray(new String[0]));
	}

	@Override
	protected void initParameter() throws Exception {
		super.initParameter();
	}

	@Override
	public String getName() {
		return "CSV-Import ohne Kopfzeile";
	}

}
