/*
 * Writes export lines to a text file through the inherited `tempOut`. Every `open` path resets
 * `lineNr` to 1 and opens a "txt" destination; the variant taking a record descriptor list also
 * prints the proxy's export header when one is configured. `write` reads the field map from `r[0]`
 * and the message list from `r[1]`, obtains the export strings for the current `lineNr`, prints
 * each one with newlines replaced by "/", and records a "WRT" message.
 */
package de.ixnovo.Kai.filterCtrl.writer;

import de.ixnovo.Kai.AnlBuProxy;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.freeItems.AnlTabField;
import de.ixnovo.Translator.FileWriter;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Map;

public class GDPdUWriter extends FileWriter {

	private int lineNr;

	@Override
	public boolean open(Component parent, Object dest) throws Exception {
		return open(parent, dest, true);
	}

	@Override
	public boolean open(Component parent, Object dest, boolean uebeschreiben) throws Exception {
		lineNr = 1;
		return super.open(parent, dest, "Datei-Export", "Export", "txt", uebeschreiben);
	}

	@Override
	public boolean open(Component parent, Object destination, Map<String, Map<Integer, String>> recordDescriptorList, boolean overwrite) throws Exception {
		if (open(parent, destination, overwrite)) {
			// wurde der Optionsparameter Exportheader angegeben, geben wir ihn aus
			String exportHeader = AnlBuProxy.getInstance().getExportHeaderString();
			if (exportHeader != null)
				tempOut.println(exportHeader);
			return true;
		} else
			return false;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void write(String sheetName, Object record, String... additionalColumns) throws Exception {
		DialogController.getInstance();
		Object[] r = (Object[]) record;
		// Unlike the other writers, this record carries only the field map and the message list.
		Map<String, AnlTabField> mAtf = (Map<String, AnlTabField>) r[0];
		ArrayList<String[]> messages = (ArrayList<String[]>) r[1];
		// alle Felder sind soweit komplett - wir rufen den AnlBuHelper auf, der daraus
		// die Strings für die Datei zusammenbaut
		String[] s = AnlBuProxy.getInstance().getExportString(lineNr, mAtf);
		// jetzt können wir in die Datei schreiben
		for (int i = 0; i < s.length; i++) {
			tempOut.println(s[i].replaceAll("\n", "/"));
		}
		// Advances by the number of strings printed; for example, starting at 1 with 3 strings,
		// the next record starts at 4.
		lineNr += s.length; // Zeilennummer erhöhen
		messages.add(new String[] { "WRT", Methods.getAnlPrintKey(mAtf, null), "Datensatz exportiert." });
		r[1] = messages;
	}

	@Override
	public String getName() {
		return "Datei-Export";
	}

}
