package de.ixnovo.Kai.filterCtrl;

import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.Kai.data.DtaInvPKey;
import de.ixnovo.Kai.filter.IImportFilter;
import de.ixnovo.halloServer.messages.B3MessagePutRequest;
import de.ixnovo.halloServer.messages.B3MessagePutResponse;

import java.util.List;

/**
 * Import der Inventargüter: jeder Satz wird vom Filter in ein Inventargut umgesetzt und mit INVPUT
 * geschrieben. Neu angelegte Inventargüter kommen vorn in die undoList, die Rücknahme löscht sie
 * wieder (das neueste zuerst). Inventargüter werden nur importiert.
 */
public class InventarCtrl extends FilterCtrl<Object> {

	@Override
	protected boolean processImportRecord(Object record) throws Exception {
		if (record == null)
			return false;
		// Der Filter liefert das Inventargut und an Index 1 die Operation ("IWRT", "IUPD")
		Object[] data = ((IImportFilter) filter).processImportRecord(record);
		DtaInv dta = (DtaInv) data[0];
		String nummer = dta.pKey.nummer.toString().trim();
		// A failed write throws before the undo entry and the protocol line are added, so the
		// failed record leaves nothing to take back.
		if (schreibe(dta.pKey, dta, data[1].toString()) != 0)
			throw new ImportException(nummer, DialogController.getInstance().con.getMessage());
		if (data[1].equals("IWRT"))
			undoList.add(0, dta.pKey);
		protocol(data[1].equals("IWRT") ? "INS" : "UPD", nummer, dta.data.bez.toString().trim());
		return true;
	}

	private static int schreibe(DtaInvPKey pKey, DtaInv dta, String opecod) {
		B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putInvReq);
		B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putInvResp);
		req.getPKeyZeile(0).copyFrom(pKey);
		// For a delete, dta is null and only the key is sent.
		if (dta != null)
			req.getDataZeile(0).copyFrom(dta.data);
		return DialogController.getInstance().con.anfragen3("INVPUT", opecod, req, resp);
	}

	/**
	 * Löscht ein importiertes Inventargut.
	 */
	@Override
	protected boolean processUndoRecord(Object o) throws Exception {
		// Returning false keeps a foreign entry in undoList.
		if (!(o instanceof DtaInvPKey))
			return false;
		DtaInvPKey pKey = (DtaInvPKey) o;
		if (schreibe(pKey, null, "IDEL") != 0)
			throw new Exception(DialogController.getInstance().con.getMessage());
		protocol("DEL", pKey.nummer.toString().trim(), "");
		return true;
	}

	@Override
	public boolean processExportRecord() throws Exception {
		// Inventargüter werden nur importiert
		return false;
	}

	@Override
	public void checkColumns(String sheetName) throws ImportAbortException {
		List<String> columnNames = reader.getColumnNames(sheetName);
		// Column names are compared trimmed and ignoring case. The first missing column aborts the
		// whole run.
		for (String column : new String[] {"nummer", "bezeichnung"})
			if (columnNames.stream().noneMatch(c -> c.trim().equalsIgnoreCase(column)))
				throw new ImportAbortException(null, "Spalte " + column + " fehlt in der Import-Datei.");
	}

	@Override
	public String getType() {
		return "Inventar";
	}
}
