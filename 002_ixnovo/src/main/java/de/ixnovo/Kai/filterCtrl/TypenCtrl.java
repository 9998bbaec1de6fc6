/*
 * Imports main types and their subtypes from a file into the type caches, and exports them from
 * the server to a file. On import, the filter turns each record map into an array that carries the
 * action code at index 1 next to the type objects. Each type object is inserted, updated or
 * deleted in HTypenCache or UTypenCache, and the key of each insert is queued in undoList so that
 * processUndoRecord can delete it again. On export, main types for the user's manHH are paged from
 * the server, and the subtypes of each are paged in turn. Each row goes through the export filter
 * to the writer, and every change and export is logged via protocol.
 */
package de.ixnovo.Kai.filterCtrl;

import de.ixnovo.Kai.AnlBuProxy;
import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.cache.HTypenCache;
import de.ixnovo.Kai.cache.UTypenCache;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.data.DtaCountData;
import de.ixnovo.Kai.data.DtaHType;
import de.ixnovo.Kai.data.DtaHTypePKey;
import de.ixnovo.Kai.data.DtaMandantPKey;
import de.ixnovo.Kai.data.DtaUType;
import de.ixnovo.Kai.data.DtaUTypePKey;
import de.ixnovo.Kai.filter.IExportFilter;
import de.ixnovo.Kai.filter.IImportFilter;
import de.ixnovo.halloServer.messages.B3MessageQryRequest;
import de.ixnovo.halloServer.messages.B3MessageQryResponse;

import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;

public class TypenCtrl extends FilterCtrl<Object> {

	/**
	 * Set after the first non-null record, so the surplus-column question is asked at most once
	 * per instance. For example, a first record with 4 columns prompts, while a first record with
	 * 3 columns means no later record is ever checked.
	 */
	private boolean bChecked = false;

	/**
	 * Returns false for a null record and true once its entries are applied. A cache failure is
	 * rethrown as ImportException, keyed by the type's name, so the caller can report which entry
	 * failed.
	 */
	@Override
	protected boolean processImportRecord(Object record) throws Exception {
		if (record != null) {
			DialogController dc = DialogController.getInstance();

			Map<?, ?> m = (Map) record;
			if (!bChecked && m.size() > 3 && JOptionPane.showConfirmDialog(getDesktopPane(),
					"Die Datei enthält mehr Spalten als benötigt.\n\n" + "Möchten Sie die Datei wirklich importieren?",
					"Richtige Datei?", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
				throw new ImportAbortException();
			}
			bChecked = true;

			// The loop below acts only on DtaHType and DtaUType entries and skips every other
			// element, including the action code itself.
			Object[] data = ((IImportFilter) filter).processImportRecord(record);
			for (int i = 0; i < data.length; i++) {
				if (data[i] instanceof DtaHType) {
					DtaHType dta = (DtaHType) data[i];

					try {
						// Einfügen/ändern/löschen
						if (data[1].toString().equals("IWRT")) {
							dc.cacheManager.get(HTypenCache.class).insert(dta);
							// Only inserts are queued for undo, and each goes to the front, so the
							// newest insert comes first. Updates and deletes are not queued.
							undoList.add(0, dta.pKey);
						} else if (data[1].toString().equals("IUPD")) {
							dc.cacheManager.get(HTypenCache.class).update(dta);
						} else if (data[1].toString().equals("IDEL")) {
							dc.cacheManager.get(HTypenCache.class).delete(dta.pKey);
						}

						protocol(data[1].equals("IWRT") ? "INS"
								: "UPD",
								dta.pKey.haupttyp.toString().trim(), dta.data.bezeichnung.toString());
					} catch (Exception e) {
						// The main type's name is reported as the key, and the cause's message
						// becomes the text.
						throw new ImportException(dta.pKey.haupttyp.toString(), e.getMessage());
					}
				} else
				if (data[i] instanceof DtaUType) {
					DtaUType dta = (DtaUType) data[i];

					try {
						// Überprüfung, ob der Haupttyp existiert
						String haupttyp = dta.pKey.hauptTypeKey.haupttyp.toString();
						// A blank main type name skips this check. Otherwise the subtype is
						// rejected unless its main type is already cached, so a main type inserted
						// by the same file must come on an earlier record.
						if (haupttyp.trim().length() > 0
								&& dc.cacheManager.get(HTypenCache.class).get(dta.pKey.hauptTypeKey) == null) {
							throw new Exception("Typ " + haupttyp.trim() + " nicht vorhanden.");
						}

						// Einfügen/ändern/löschen
						if (data[1].toString().equals("IWRT")) {
							dc.cacheManager.get(UTypenCache.class).insert(dta);
							undoList.add(0, dta.pKey);
						} else if (data[1].toString().equals("IUPD")) {
							dc.cacheManager.get(UTypenCache.class).update(dta);
						} else if (data[1].toString().equals("IDEL")) {
							dc.cacheManager.get(UTypenCache.class).delete(dta.pKey);
						}

						protocol(data[1].equals("IWRT") ? "INS"
								: "UPD",
								dta.pKey.hauptTypeKey.haupttyp.toString().trim() + "-"
										+ dta.pKey.untertyp.toString().trim(),
								dta.data.bezeichnung.toString());
					} catch (Exception e) {
						// The key is the trimmed main type and subtype joined by a dash, e.g. "A"
						// and "01 " give "A-01".
						throw new ImportException(dta.pKey.hauptTypeKey.haupttyp.toString().trim() + "-"
								+ dta.pKey.untertyp.toString().trim(),
								e.getMessage());
					}
				}
			}

			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean processExportRecord() throws Exception {
		DialogController dc = DialogController.getInstance();

		// 1. Hauptypen holen
		B3MessageQryRequest hreq = MessageFactory.newQryReq(MessageFactory.qryHTypeReq);
		B3MessageQryResponse hresp = MessageFactory.newQryResp(MessageFactory.qryHTypeResp);
		((DtaMandantPKey) hreq.sKey).copyFrom(dc.user.getManHH());

		int returnCode;
		// Each pass fetches one page of main types. The loop repeats while the call returns 0 and
		// the page has rows, and the body copies the response token into the request to move to
		// the next page.
		for (returnCode = dc.con.anfragen3("HTYQRY",
				"IQRX",
				hreq,
				hresp); returnCode == 0 && hresp.count.getContent() != 0; returnCode = dc.con.anfragen3("HTYQRY",
				"IQRX",
				hreq,
				hresp)) {
			// Da gibt's was zu exportieren
			for (int i = 0; i < hresp.count.getContent(); i++) {
				// Cancelling is checked once per main type, not per subtype.
				if (progressMonitor.isCanceled()) {
					return false;
				}

				DtaHType[] dtaHType = new DtaHType[1];
				dtaHType[0] = new DtaHType();
				dtaHType[0].copyFrom(hresp.getZeile(i));

				// Mandant überprüfen
				if (dtaHType[0].pKey.manHH.isContentEqual(dc.user.getManHH())) {
					writer.write(filter.getExportName(),
							((IExportFilter) filter).processExportRecord(dtaHType), new String[0]);

					protocol("EXP", dtaHType[0].pKey.haupttyp.toString().trim(),
							dtaHType[0].data.bezeichnung.toString());
				}

				// 2. Untertypen holen
				B3MessageQryRequest ureq = MessageFactory.newQryReq(MessageFactory.qryUTypeReq);
				B3MessageQryResponse uresp = MessageFactory.newQryResp(MessageFactory.qryUTypeResp);
				((DtaHTypePKey) ureq.sKey).manHH.copyFrom(dc.user.getManHH());
				((DtaHTypePKey) ureq.sKey).haupttyp.copyFrom(dtaHType[0].pKey.haupttyp);

				// Pages through the subtypes of this main type in the same token-driven way.
				// returnCode is reused here, but the outer loop resets it with its own query.
				for (returnCode = dc.con.anfragen3("UTYQRY",
						"IQRY",
						ureq,
						uresp); returnCode == 0 && uresp.count.getContent() != 0; returnCode = dc.con.anfragen3("UTYQRY",
						"IQRY",
						ureq,
						uresp)) {
					// Da gibt's was zu exportieren
					for (int j = 0; j < uresp.count.getContent(); j++) {
						DtaUType[] dtaUType = new DtaUType[1];
						dtaUType[0] = new DtaUType();
						dtaUType[0].copyFrom(uresp.getZeile(j));

						writer.write(filter.getExportName(), ((IExportFilter) filter).processExportRecord(dtaUType),
								new String[0]);

						protocol("EXP",
								dtaUType[0].pKey.hauptTypeKey.haupttyp.toString().trim() + "-"
										+ dtaUType[0].pKey.untertyp.toString(),
								dtaUType[0].data.bezeichnung.toString());
					} // for j

					// ReQuery notwendig
					if (uresp.count.getContent() < uresp.zeile.length) {
						break;
					} else {
						ureq.token.copyFrom(uresp.token);
					}
				} // for returnCode (Untertypen)
			} // for i (Haupttypen)

			// ReQuery notwendig
			if (hresp.count.getContent() < hresp.zeile.length) {
				// A short page of main types ends the export and returns false.
				return false;
			} else {
				hreq.token.copyFrom(hresp.token);
			}
		}

		// Reached only when the loop condition has failed, so this also yields false.
		return returnCode == 0 && hresp.count.getContent() != 0;
	}

	/**
	 * Deletes the cache entry for each key queued by processImportRecord and logs it using the
	 * object that delete returns. Any other object yields false.
	 */
	protected boolean processUndoRecord(Object o) throws Exception {
		if (o instanceof DtaHTypePKey) {
			DtaHType dta = DialogController.getInstance().cacheManager.get(HTypenCache.class).delete((DtaHTypePKey) o);
			protocol("DEL", dta.pKey.haupttyp.toString(), "");
			return true;
		} else if (o instanceof DtaUTypePKey) {
			DtaUType dta = DialogController.getInstance().cacheManager.get(UTypenCache.class).delete((DtaUTypePKey) o);
			protocol("DEL",
					dta.pKey.hauptTypeKey.haupttyp.toString().trim() + "-" + dta.pKey.untertyp.toString(),
					"");
			return true;
		} else {
			return false;
		}
	}

	protected int getImportRecordCount() throws Exception {
		return reader.getRecordCount();
	}

	/**
	 * Counts main types for the user's manHH with a CNT query and reads the total from the first
	 * response row. A non-zero return code becomes a RuntimeException carrying the proxy's
	 * message.
	 */
	protected int getExportRecordCount() throws Exception {
		DialogController dc = DialogController.getInstance();

		B3MessageQryRequest req = MessageFactory.newQryReq(MessageFactory.qryHTypeReq);
		B3MessageQryResponse resp = MessageFactory.newQryResp(MessageFactory.qryCountResp);
		((DtaMandantPKey) req.sKey).copyFrom(dc.user.getManHH());

		if (dc.con.anfragen3("HTYQRY", "CNT", req, resp) == 0) {
			return ((DtaCountData) resp.getZeile(0)).count.getContent();
		} else {
			throw new RuntimeException(AnlBuProxy.getInstance().getMessage());
		}
	}

	public String getType() {
		return "Typen";
	}

	@Override
	public void checkColumns(String sheetName) throws ImportAbortException {
		List<String> columnNames = reader.getColumnNames(sheetName);
		if (!columnNames.contains("haupttyp")) {
			throw new ImportAbortException(null, "Spalte haupttyp fehlt in der Import-Datei.");
		}
		if (!columnNames.contains("bezeichnung")) {
			throw new ImportAbortException(null, "Spalte bezeichnung fehlt in der Import-Datei.");
		}
	}

}
