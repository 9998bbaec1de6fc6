/*
 * Writes asset postings to a text or CSV file. Each record is an Object[] holding the inventory
 * items, the asset field map, the message list and a batch number. The four-argument open resets
 * the line counter, picks the file extension and writes an optional header. write then completes
 * the key, sets the assignment status and appends the export lines, with numbering continuing
 * across records.
 */
package de.ixnovo.Kai.filterCtrl.writer;

import de.ixnovo.Kai.AnlBuProxy;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.client.KaiClient;
import de.ixnovo.Kai.client.anl.CtrlAnl;
import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.Kai.filterCtrl.ImportException;
import de.ixnovo.Kai.freeItems.AnlTabField;
import de.ixnovo.Translator.FileWriter;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Schreibt die Anlagebuchungen in eine Datei. Die zugehoerigen Inventargueter
 * liegen in Vektor vInv.
 *
 */
public class AnlBuFileWriter extends FileWriter {

	/**
	 * Running line number handed to the export string builder; reset to 1 by the four-argument
	 * open.
	 */
	private int lineNr;

	@Override
	public boolean open(Component parent, Object destination, Map<String, Map<Integer, String>> recordDescriptorList,
						boolean overwrite) throws Exception {
		this.lineNr = 1;
		String fileExt = "txt";
		// Applications "entr" and "wip5" get a .csv extension; all others keep .txt. The
		// fall-through into the empty default changes nothing.
		switch (AnlBuProxy.getInstance().getApplID()) {
			case "entr":
			case "wip5":
				fileExt = "csv";
			default:
		}
		if (super.open(parent, destination, "Datei-Export", "Export", fileExt, overwrite)) {
			String exportHeader = AnlBuProxy.getInstance().getExportHeaderString();
			if (exportHeader != null)
				tempOut.println(exportHeader);
			return true;
		} else
			return false;
	}

	@Override
	public boolean open(Component parent, Object dest) throws Exception {
		// Delegates to the inherited three-argument overload with overwrite set to true.
		return this.open(parent, dest, true);
	}

	@Override
	public void write(Object record) throws Exception {
		DialogController.getInstance();
		Object[] r = (Object[]) record;
		Vector<DtaInv> vInv = (Vector<DtaInv>) r[0];
		TreeMap<String, AnlTabField> mAtf = (TreeMap<String, AnlTabField>) r[1];
		ArrayList<String[]> messages = (ArrayList<String[]>) r[2];
		String batchNum = (String) r[3];

		if (mAtf != null) {
			if (!CtrlAnl.isKeyComplete(mAtf))
				CtrlAnl.generateKey(mAtf);
			// Built before the status is set, so a failed export-string call leaves the assignment
			// untouched.
			String[] s = AnlBuProxy.getInstance().getExportString(this.lineNr, mAtf);
			try {
				// The status is set before any line is written; if it throws, nothing for this
				// record reaches the file.
				KaiClient.getInstance().getCtrlAnl().setZuordnungStatus(vInv, mAtf, batchNum, "K", false, true);
				messages.add(
						new String[]{"ZUO", CtrlAnl.getPrintKey(mAtf), vInv.size() + " Inventarg\u00FCter zugeordnet."});
				for (int i = 0; i < s.length; i++) {
					// Embedded newlines become "/" so each export string stays on one line, and
					// each line ends with an explicit CRLF. The counter then advances by the
					// number of lines, e.g. from 1 to 3 after a two-line record.
					tempOut.print(s[i].replaceAll("\n", "/") + "\r\n");
				}
				this.lineNr += s.length;
				messages.add(new String[]{"WRT", CtrlAnl.getPrintKey(mAtf), "Datensatz exportiert."});
			} catch (Exception e) {
				try {
					// Only for a coupling number on the first inventory item is the status reset
					// to "?". Either way the original message is rethrown as an ImportException,
					// and vInv must not be empty.
					if (vInv.get(0).data.iskoppelnummer.isTrue()) {
						KaiClient.getInstance().getCtrlAnl().setZuordnungStatus(vInv, mAtf, batchNum, "?", false, false);
					}
				} catch (Exception e1) {
					throw new ImportException("***", CtrlAnl.getPrintKey(mAtf), e.getMessage());
				}
				throw new ImportException("***", CtrlAnl.getPrintKey(mAtf), e.getMessage());
			}
		}
		r[2] = messages;
	}

	@Override
	public String getName() {
		return "Datei-Export";
	}
}
