/*
 * Exports asset postings to an XLS sheet. It reuses the record layout {inventory items, field map,
 * messages, batch number} and writes one sheet row per export line.
 */
package de.ixnovo.Kai.filterCtrl.writer;

import de.ixnovo.Kai.AnlBuProxy;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.client.KaiClient;
import de.ixnovo.Kai.client.anl.CtrlAnl;
import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.Kai.freeItems.AnlTabField;
import de.ixnovo.Translator.XLSWriter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Schreibt die Anlagebuchungen in ein XLS-File. Die zugehoerigen Inventargueter
 * liegen in Vektor vInv.
 * 
 */
public class AnlBuXLSWriter extends XLSWriter {

	@SuppressWarnings("unchecked")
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
			// -1 is passed in place of the running line number that the text file writers supply.
			String[] row = AnlBuProxy.getInstance().getExportString(-1, mAtf);
			for (int i = 0; i < row.length; i++) {
				// The limit -1 keeps trailing empty fields, so "A;B;" gives field_0 "A", field_1
				// "B" and field_2 "". The LinkedHashMap keeps that column order for the sheet row.
				String[] fields = row[i].split(";", -1);
				Map<String,Object> mRecord = new LinkedHashMap<String, Object>();
				for (int j = 0; j < fields.length; j++) {
					mRecord.put("field_"+j, (Object) fields[j]);
				}
				super.write(mRecord);
			}
			messages.add(new String[] { "WRT", CtrlAnl.getPrintKey(mAtf), "Datensatz exportiert." });
			// The status "K" is set only after all rows are written, and its exceptions are not
			// caught here.
			KaiClient.getInstance().getCtrlAnl().setZuordnungStatus(vInv, mAtf, batchNum, "K", false, true);
			messages.add(new String[] { "ZUO", CtrlAnl.getPrintKey(mAtf), vInv.size() + " Inventarg\u00FCter zugeordnet." });
				
		}
		r[2] = messages;
	}


	@Override
	public String getName() {
		return "Datei-Export";
	}
}
