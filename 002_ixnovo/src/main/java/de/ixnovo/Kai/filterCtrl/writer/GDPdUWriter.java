/*
 * Writes GDPdU export lines to a .txt file. Each record holds only the field map and the message
 * list, with no inventory items or assignment status. The open overloads chain two-argument to
 * three-argument to four-argument: the three-argument one resets the line counter and opens the
 * file, and only the four-argument one adds the export header.
 */
package de.ixnovo.Kai.filterCtrl.writer;

import de.ixnovo.Kai.AnlBuProxy;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.client.KaiClient;
import de.ixnovo.Kai.client.anl.CtrlAnl;
import de.ixnovo.Kai.freeItems.AnlTabField;
import de.ixnovo.Translator.FileWriter;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Map;

public class GDPdUWriter extends FileWriter {

	private int lineNr;

	@Override
	public boolean open(Component parent, Object dest) throws Exception {
		return this.open(parent, dest, true);
	}

	@Override
	public boolean open(Component parent, Object dest, boolean uebeschreiben) throws Exception {
		this.lineNr = 1;
		return super.open(parent, dest, "Datei-Export", "Export", "txt", uebeschreiben);
	}

	@Override
	public boolean open(Component parent, Object destination, Map<String, Map<Integer, String>> recordDescriptorList,
			boolean overwrite) throws Exception {
		if (this.open(parent, destination, overwrite)) {
			// The header is printed whenever the file opened, without a null check.
			tempOut.println(AnlBuProxy.getInstance().getExportHeaderString());
			return true;
		} else
			return false;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void write(String sheetName, Object record, String ... additionalColumns) throws Exception {
		DialogController.getInstance();
		Object[] r = (Object[]) record;
		Map<String, AnlTabField> mAtf = (Map<String, AnlTabField>) r[0];
		ArrayList<String[]> messages = (ArrayList<String[]>) r[1];
		String[] s = AnlBuProxy.getInstance().getExportString(this.lineNr, mAtf);
		for (int i = 0; i < s.length; i++) {
			// Uses println, so lines end with the platform separator rather than the explicit CRLF
			// of AnlBuFileWriter.
			tempOut.println(s[i].replaceAll("\n", "/"));
		}
		// Advances numbering by the lines just written, so the next record continues the sequence.
		this.lineNr += s.length;
		messages.add(new String[] { "WRT", CtrlAnl.getPrintKey(mAtf), "Datensatz exportiert." });
		r[1] = messages;
	}

	@Override
	public String getName() {
		return "Datei-Export";
	}

}
