package de.ixnovo.Kai.filterCtrl;

import de.ixnovo.Basics.B2Convert;
import de.ixnovo.DataItems.B2DataElementNumericItem;
import de.ixnovo.DataItems.B3DataGroupItem;
import de.ixnovo.Kai.AnlBuProxy;
import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.XML;
import de.ixnovo.Kai.cache.AnlTableauFieldCache;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.client.KaiClient;
import de.ixnovo.Kai.client.anl.CtrlAnl;
import de.ixnovo.Kai.data.DtaAnlTab;
import de.ixnovo.Kai.data.DtaAnlTabField;
import de.ixnovo.Kai.data.DtaCountData;
import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.Kai.data.DtaInvPKey;
import de.ixnovo.Kai.data.DtaInvSKey01;
import de.ixnovo.Kai.filter.IImportFilter;
import de.ixnovo.Kai.filterCtrl.reader.AnlBuReader;
import de.ixnovo.Kai.filterCtrl.reader.AnlBuReimportReader;
import de.ixnovo.Kai.filterCtrl.reader.AnlagenReader;
import de.ixnovo.Kai.filterCtrl.writer.AnlBuWriter;
import de.ixnovo.Kai.freeItems.AnlTabField;
import de.ixnovo.halloServer.messages.B3MessagePutRequest;
import de.ixnovo.halloServer.messages.B3MessageQryRequest;
import de.ixnovo.halloServer.messages.B3MessageQryResponse;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Controller der Schnittstelle Anlagenbuch (AnlBuProxy).
 * <ul>
 * <li>Zuordnung: die offenen Inventargüter des Buchungskreises (ohne Anlage, nicht "nicht
 * zuzuordnen", keine Muster) werden wie in der Überleitung des Servers auf die Felder des Tableaus
 * abgebildet; ein Feld A0001 ungleich "J" lässt das Inventargut aus, Inventargüter mit gleicher
 * Anlagengruppe A0002 werden eine Anlage (additive Zahlen summiert, abweichende Werte leer). Jede
 * Anlage geht als {Inventargüter, Felder, Meldungen, Batch-Nummer} an den Writer: AnlBuWriter legt
 * sie über das Dialog-Tableau (bzw. das Export-Tableau, wenn die Anwendung damit anlegt) direkt an,
 * AnlBuFileWriter und AnlBuXLSWriter schreiben sie über das Export-Tableau in eine Datei.</li>
 * <li>Import mit AnlagenReader (Filter AnlagenImport): je Anlage ein neues Inventargut; die
 * Rücknahme löscht die angelegten Inventargüter.</li>
 * <li>Import mit einem Import-Filter (AnlbuDatei): je Satz ein Inventargut mit den Feldern seiner
 * Anlage an den Writer.</li>
 * <li>Import mit AnlBuReader: die Zuordnungen der Batch-Nummer (ohne Batch-Nummer alle) werden
 * zurückgenommen.</li>
 * <li>Reimport mit AnlBuReimportReader: jedes Inventargut mit Koppelnummer wird der Anlage
 * zugeordnet, deren Koppelnummernfeld diese Nummer trägt.</li>
 * </ul>
 * Die Reader liefern die Inventargüter seitenweise; sie werden erst alle gelesen und dann
 * geändert, damit keine Seite durch die Änderungen verrutscht.
 */
public class AnlBuCtrl extends FilterCtrl<Object> {

	/**
	 * Set in checkColumns for imports. bildeAnlagen replaces it with a fresh number for each
	 * export run.
	 */
	private String batchNum;
	/**
	 * gruppen and anlagen are parallel lists: index i of both belongs to one Anlage. index is the
	 * next one to write.
	 */
	private List<Vector<DtaInv>> gruppen;
	private List<Map<String, AnlTabField>> anlagen;
	private int index;
	/**
	 * Only loaded for AnlBuReimportReader, and stays null otherwise.
	 */
	private Map<String, Map<String, AnlTabField>> koppelNummern;

	@Override
	protected boolean withValidation() {
		// Seiten der Reader erst vollständig lesen
		return !(filter instanceof IImportFilter);
	}

	@Override
	public void checkColumns(String sheetName) throws ImportAbortException {
		// Checked before anything is read, so a disabled interface aborts the whole import.
		if (!AnlBuProxy.getInstance().isInitialized())
			throw new ImportAbortException(null, "Schnittstelle zur Anlagenbuchhaltung ist deaktiviert.");
		batchNum = newBatchNum("Dialog");
		if (reader instanceof AnlBuReimportReader)
			koppelNummern = ladeKoppelNummern();
	}

	@Override
	protected boolean processImportRecord(Object record) throws Exception {
		// A null record ends reading.
		if (record == null)
			return false;
		if (reader instanceof AnlagenReader) {
			// Seite der Anlagen: je Anlage ein neues Inventargut
			B3MessageQryResponse resp = (B3MessageQryResponse) record;
			// An ImportException on one Anlage is logged and the rest of the page continues. Other
			// exceptions end the import.
			for (int i = 0; i < resp.count.getContent(); i++) {
				try {
					Object[] data = ((IImportFilter) filter).processImportRecord(resp.getZeile(i));
					if (data != null)
						legeInventarAn((DtaInv) data[0]);
				} catch (ImportException e) {
					protocol(e.getType(), e.getKey(), e.getMessage());
				}
			}
			return true;
		}
		if (filter instanceof IImportFilter) {
			// Zeile einer Datei: Inventargut und Felder seiner Anlage
			Object[] data = ((IImportFilter) filter).processImportRecord(record);
			Vector<DtaInv> vInv = new Vector<DtaInv>();
			vInv.add((DtaInv) data[0]);
			@SuppressWarnings("unchecked")
			Map<String, AnlTabField> mAtf = (Map<String, AnlTabField>) data[1];
			schreibeAnlage(vInv, mAtf);
			return true;
		}
		B3MessageQryResponse resp = (B3MessageQryResponse) record;
		// The batch number comes from the AnlBuReader source. An empty batch makes nimmZurueck
		// undo every assignment.
		String batch = reader instanceof AnlBuReader && ((AnlBuReader) reader).getSource() != null
				? ((AnlBuReader) reader).getSource().toString().trim() : "";
		for (int i = 0; i < resp.count.getContent(); i++) {
			// Changes are made on a clone, not on the response row.
			DtaInv inv = (DtaInv) resp.getZeile(i).clone();
			try {
				if (reader instanceof AnlBuReimportReader)
					reimportiere(inv);
				else
					nimmZurueck(inv, batch);
			} catch (Exception e) {
				protocol("***", inv.pKey.nummer.toString().trim(), e.getMessage());
			}
		}
		return true;
	}

	/**
	 * Schreibt die nächste Anlage der offenen Inventargüter.
	 */
	@Override
	public boolean processExportRecord() throws Exception {
		// Built lazily on the first call. After the last Anlage the lists are dropped, so a later
		// run reads the open items again.
		if (anlagen == null)
			bildeAnlagen();
		if (index >= anlagen.size()) {
			anlagen = null;
			return false;
		}
		Vector<DtaInv> vInv = gruppen.get(index);
		Map<String, AnlTabField> mAtf = anlagen.get(index);
		index++;
		try {
			schreibeAnlage(vInv, mAtf);
		} catch (ImportException e) {
			protocol(e.getType(), e.getKey(), e.getMessage());
		}
		return true;
	}

	/**
	 * Gibt eine Anlage an den Writer und protokolliert seine Meldungen.
	 */
	@SuppressWarnings("unchecked")
	private void schreibeAnlage(Vector<DtaInv> vInv, Map<String, AnlTabField> mAtf) throws Exception {
		// Writer contract: {items, fields, message list, batch number}. The writer adds String[3]
		// {type, key, text} entries to the list.
		Object[] r = new Object[] {vInv, mAtf, new ArrayList<String[]>(), batchNum};
		try {
			writer.write(r);
		} finally {
			for (String[] m : (ArrayList<String[]>) r[2])
				protocol(m[0], m[1], m[2]);
		}
	}

	/**
	 * Bildet die Anlagen aus den offenen Inventargütern, wie es die Dateiüberleitung des Servers
	 * tut (InventarAnlbuProcessor, AnlagenCSVWriter).
	 */
	private void bildeAnlagen() throws Exception {
		if (!AnlBuProxy.getInstance().isInitialized())
			throw new ImportAbortException(null, "Schnittstelle zur Anlagenbuchhaltung ist deaktiviert.");
		// Dialog only when AnlBuWriter creates directly without the export tableau. File writers
		// always use Export.
		String tableau = writer instanceof AnlBuWriter && !AnlBuProxy.getInstance().doesNeuanlageWithExportTableau() ? "Dialog" : "Export";
		Map<String, AnlTabField> atfMap = getAtfMap(tableau);
		batchNum = newBatchNum(tableau);
		// über das Export-Tableau werden die Inventargüter mit Batch-Nummer gekoppelt
		if (tableau.equals("Export"))
			AnlBuProxy.getInstance().setLastBatchNum(batchNum);

		Map<String, Vector<DtaInv>> mGruppen = new LinkedHashMap<String, Vector<DtaInv>>();
		Map<String, Map<String, AnlTabField>> mAnlagen = new LinkedHashMap<String, Map<String, AnlTabField>>();
		Map<String, Set<String>> mLeer = new LinkedHashMap<String, Set<String>>();
		CtrlAnl ctrlAnl = KaiClient.getInstance().getCtrlAnl();
		for (DtaInv inv : leseInventare()) {
			Vector<DtaInv> v = new Vector<DtaInv>();
			v.add(inv);
			Map<String, AnlTabField> mAtf;
			try {
				// Each item is mapped alone. A mapping error skips only that item.
				mAtf = ctrlAnl.mapInvList2Atf(v, atfMap);
			} catch (RuntimeException e) {
				protocol("***", inv.pKey.nummer.toString().trim(), e.getMessage());
				continue;
			}
			// Import/Export-Kennzeichen
			AnlTabField kennz = mAtf.get("A0001");
			// Without A0001 the item is included. With A0001, only "J" (trimmed, any case)
			// includes it.
			if (kennz != null && !kennz.getStringValue().trim().equalsIgnoreCase("J"))
				continue;
			// Anlagengruppe; ohne Gruppe wird jedes Inventargut eine Anlage
			AnlTabField gruppe = mAtf.get("A0002");
			// Items without a group get a unique key, for example nummer 4711 becomes "__4711".
			String key = gruppe == null || gruppe.getStringValue().trim().isEmpty() ? "__" + inv.pKey.nummer.toString().trim()
					: gruppe.getStringValue().trim();
			Map<String, AnlTabField> anlage = mAnlagen.get(key);
			if (anlage == null) {
				// The first item's field map becomes the Anlage and is merged into in place.
				mAnlagen.put(key, mAtf);
				mGruppen.put(key, v);
				mLeer.put(key, new HashSet<String>());
			} else {
				fasseZusammen(anlage, mAtf, mLeer.get(key));
				mGruppen.get(key).add(inv);
			}
		}
		// LinkedHashMap keeps first-seen order in both maps, so the lists stay aligned.
		gruppen = new ArrayList<Vector<DtaInv>>(mGruppen.values());
		anlagen = new ArrayList<Map<String, AnlTabField>>(mAnlagen.values());
		index = 0;
	}

	/**
	 * Nimmt die Felder eines weiteren Inventarguts in die Anlage seiner Gruppe: leere Felder werden
	 * gefüllt, additive Zahlen summiert, abweichende Werte bleiben leer.
	 */
	private static void fasseZusammen(Map<String, AnlTabField> anlage, Map<String, AnlTabField> mAtf, Set<String> leer) {
		// Fields missing from the first item's map are ignored.
		for (Map.Entry<String, AnlTabField> e : mAtf.entrySet()) {
			AnlTabField alt = anlage.get(e.getKey());
			// Fields emptied because of a conflict stay empty. Otherwise the isEmpty branch would
			// refill them from a later item.
			if (alt == null || leer.contains(e.getKey()))
				continue;
			if (alt.isEmpty()) {
				alt.setStringValue(e.getValue().getStringValue());
			} else if (alt.isAdditiv() && alt.getDataItem() instanceof B2DataElementNumericItem
					&& e.getValue().getDataItem() instanceof B2DataElementNumericItem) {
				B2DataElementNumericItem item = (B2DataElementNumericItem) alt.getDataItem();
				// Sums unscaled values, for example 1000 + 250 = 1250. Both items must be numeric.
				// An additive field with a non-numeric item falls through to the comparison below.
				item.setContentUnscaled(item.getContentUnscaled() + ((B2DataElementNumericItem) e.getValue().getDataItem()).getContentUnscaled());
			} else if (!alt.getStringValue().trim().equals(e.getValue().getStringValue().trim())) {
				alt.setStringValue("");
				leer.add(e.getKey());
			}
		}
	}

	/**
	 * Die Felder des Tableaus (Schlüssel- und Datenfelder mit ihren Einstellungen) der Anwendung.
	 */
	private Map<String, AnlTabField> getAtfMap(String tableau) throws ImportAbortException {
		DialogController dc = DialogController.getInstance();
		DtaAnlTab dtaAnlTab = CtrlAnl.getDtaAnlTab(dc.cacheManager, dc.user.getBuckrParams(), dc.user.getManHH(), tableau);
		// Without the tableau no mapping is possible, so the whole run aborts.
		if (dtaAnlTab == null)
			throw new ImportAbortException("", "Für die Überleitung ist ein " + tableau + "-Tableau erforderlich.");
		Map<String, DtaAnlTabField> mDtaAtf = dc.cacheManager.get(AnlTableauFieldCache.class).getAll(dtaAnlTab.pKey);
		return CtrlAnl.createAtfList(AnlBuProxy.getInstance().getApplID(), dtaAnlTab.data.applmode.toString().trim(), true, false, true, true, mDtaAtf);
	}

	/**
	 * Batch-Nummer einer Überleitung wie im Server: Anfangsbuchstabe des Tableaus und Zeitstempel.
	 */
	private static String newBatchNum(String tableau) {
		// First letter of the tableau plus the millisecond timestamp: "D" or "E" and 13 digits, 14
		// characters in all, within 18.
		return B2Convert.fill(tableau.charAt(0) + "" + System.currentTimeMillis(), 18).trim();
	}

	/**
	 * Die Inventargüter ohne Anlage, die der Anwendung zugeordnet werden können.
	 */
	private static B3MessageQryRequest newInvQryReq() {
		DialogController dc = DialogController.getInstance();
		String[] templateRange = Methods.getTemplateRange();
		B3MessageQryRequest req = MessageFactory.newQryReq(MessageFactory.qryInvReq);
		((DtaInvSKey01) req.sKey).manHH.copyFrom(dc.user.getManHH());
		((DtaInvSKey01) req.sKey).whereKlausel.setContent(" and (i.noaanlbu is null or i.noaanlbu<>'X') and (i.anlkey=' ' or i.anlkey is null)"
				+ " and (i.aapplid=' ' or i.aapplid is null or i.aapplid=?) and not (i.nummer>=? and i.nummer<=?) ");
		((DtaInvSKey01) req.sKey).setWerte(List.of(B2Convert.fill(AnlBuProxy.getInstance().getApplID(), 4), templateRange[0], templateRange[1]));
		return req;
	}

	private static List<DtaInv> leseInventare() throws Exception {
		DialogController dc = DialogController.getInstance();
		B3MessageQryRequest req = newInvQryReq();
		List<DtaInv> result = new ArrayList<DtaInv>();
		int rc;
		B3MessageQryResponse resp = MessageFactory.newQryResp(MessageFactory.qryInvResp);
		// Pages are read until an error or an empty page. A short page is the last one. The token
		// carries the position, and each page gets a fresh response.
		while ((rc = dc.con.anfragen3("INVQRY", "IQRY", req, resp)) == 0 && resp.count.getContent() > 0) {
			for (int i = 0; i < resp.count.getContent(); i++)
				result.add((DtaInv) resp.getZeile(i).clone());
			if (resp.count.getContent() < resp.zeile.length)
				break;
			req.token.copyFrom(resp.token);
			resp = MessageFactory.newQryResp(MessageFactory.qryInvResp);
		}
		// An error after some pages discards everything read so far.
		if (rc != 0)
			throw new Exception(dc.con.getMessage());
		return result;
	}

	private static int zaehleInventare(B3MessageQryRequest req) throws Exception {
		DialogController dc = DialogController.getInstance();
		B3MessageQryResponse resp = MessageFactory.newQryResp(MessageFactory.qryCountResp);
		if (dc.con.anfragen3("INVQRY", "CNT", req, resp) != 0)
			throw new Exception(dc.con.getMessage());
		return ((DtaCountData) resp.getZeile(0)).count.getContent();
	}

	private static int schreibeInventar(DtaInvPKey pKey, DtaInv dta, String opecod) {
		B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putInvReq);
		req.getPKeyZeile(0).copyFrom(pKey);
		// For IDEL dta is null and only the key is sent.
		if (dta != null)
			req.getDataZeile(0).copyFrom(dta.data);
		return DialogController.getInstance().con.anfragen3("INVPUT", opecod, req, MessageFactory.newPutResp(MessageFactory.putInvResp));
	}

	/**
	 * Legt das Inventargut einer importierten Anlage an; die Rücknahme löscht es wieder.
	 */
	private void legeInventarAn(DtaInv dta) throws ImportException {
		String nummer = dta.pKey.nummer.toString().trim();
		if (schreibeInventar(dta.pKey, dta, "IWRT") != 0)
			throw new ImportException(nummer, DialogController.getInstance().con.getMessage());
		// Inserted at the front, so the undo deletes the newest item first.
		undoList.add(0, dta.pKey);
		protocol("INS", nummer, dta.data.bez.toString().trim() + " (" + dta.data.anlkey.toString().trim() + ")");
	}

	/**
	 * Nimmt die Zuordnung eines Inventarguts zurück, wenn es zur Batch-Nummer gehört: Anlage,
	 * Koppelnummer und Batch-Nummer werden gelöscht, die Anwendung bleibt.
	 */
	private void nimmZurueck(DtaInv inv, String batch) throws Exception {
		// With a batch number, only items of that batch are touched.
		if (!batch.isEmpty() && !inv.data.batchnum.toString().trim().equals(batch))
			return;
		// Items with nothing to undo are skipped without a write.
		if (inv.data.anlkey.isContentEmpty() && inv.data.batchnum.isContentEmpty() && !inv.data.iskoppelnummer.isTrue())
			return;
		String anlkey = inv.data.anlkey.toString().trim();
		// noaAnlBu is cleared as well. The application assignment stays.
		inv.data.noaAnlBu.setContent(false);
		inv.data.anlkey.setContent("");
		inv.data.iskoppelnummer.setContent(false);
		inv.data.batchnum.setContent("");
		if (schreibeInventar(inv.pKey, inv, "IUPD") != 0)
			throw new Exception(DialogController.getInstance().con.getMessage());
		protocol("UPD", inv.pKey.nummer.toString().trim(), anlkey.isEmpty() ? "Zuordnung zurückgenommen." : "Zuordnung zu " + anlkey + " zurückgenommen.");
	}

	/**
	 * Ordnet ein Inventargut mit Koppelnummer der Anlage mit dieser Koppelnummer zu.
	 */
	private void reimportiere(DtaInv inv) throws Exception {
		// For the reimport, anlkey holds the Koppelnummer. It must match a loaded one exactly
		// after trimming.
		String koppelnummer = inv.data.anlkey.toString().trim();
		Map<String, AnlTabField> anlage = koppelNummern.get(koppelnummer);
		if (anlage == null)
			throw new Exception("Koppelnummer " + koppelnummer + " ungültig.");
		Vector<DtaInv> vInv = new Vector<DtaInv>();
		vInv.add(inv);
		KaiClient.getInstance().getCtrlAnl().setZuordnungStatus(vInv, anlage, null, "X", true, false);
		protocol("UPD", inv.pKey.nummer.toString().trim(), "Anlagennummer reimportiert: " + Methods.getAnlPrintKey(anlage, null));
	}

	/**
	 * Die Anlagen der Anwendung nach ihrer Koppelnummer (Feld isKoppelNummer des Dialog-Tableaus).
	 */
	private Map<String, Map<String, AnlTabField>> ladeKoppelNummern() throws ImportAbortException {
		String applid = AnlBuProxy.getInstance().getApplID();
		// The field name comes from the Dialog definition of the application. Without one, the
		// reimport cannot match anything.
		String feld = XML.getValueFromDocument(applid, "Dialog", "//feld[@isKoppelNummer='X']", "./@name");
		if (feld == null)
			throw new ImportAbortException(null, "Die Anlagenbuchhaltung " + applid + " hat kein Feld für Koppelnummern.");
		Map<String, AnlTabField> felder = getAtfMap("Dialog");
		Map<String, Map<String, AnlTabField>> result = new TreeMap<String, Map<String, AnlTabField>>();
		B3MessageQryRequest req = AnlBuProxy.getInstance().createQryReq(CtrlAnl.cloneAtfMap(felder, 0));
		B3MessageQryResponse resp = AnlBuProxy.getInstance().createQryResp(true);
		int rc;
		while ((rc = AnlBuProxy.getInstance().anfragen3("ANLQRY", "EQRY", req, resp)) == 0 && resp.count.getContent() > 0) {
			for (int i = 0; i < resp.count.getContent(); i++) {
				B3DataGroupItem zeile = resp.getZeile(i);
				// A fresh copy of the fields for each row, so no two Anlagen share field objects.
				Map<String, AnlTabField> anlage = CtrlAnl.cloneAtfMap(felder, 0);
				XML.mapAnlDta2Atf(zeile, anlage);
				AnlTabField koppel = anlage.get(feld);
				String koppelnummer = koppel == null ? "" : koppel.getStringValue().trim();
				if (koppelnummer.isEmpty())
					continue;
				// For a duplicate Koppelnummer the later Anlage wins, and the duplicate is logged.
				if (result.put(koppelnummer, anlage) != null)
					protocol("CHK", Methods.getAnlPrintKey(anlage, null), "Koppelnummer " + koppelnummer + " mehrfach vergeben.");
			}
			if (resp.count.getContent() < resp.zeile.length)
				break;
			req.token.copyFrom(resp.token);
			resp = AnlBuProxy.getInstance().createQryResp(true);
		}
		if (rc != 0)
			throw new ImportAbortException(null, AnlBuProxy.getInstance().getMessage());
		return result;
	}

	/**
	 * Löscht ein beim Anlagen-Import angelegtes Inventargut. (Eine Überleitung nimmt der Import
	 * "Anlagenbuch" mit AnlBuReader über ihre Batch-Nummer zurück.)
	 */
	@Override
	protected boolean processUndoRecord(Object o) throws Exception {
		// Only item keys from legeInventarAn are undone. Other entries are left alone.
		if (!(o instanceof DtaInvPKey))
			return false;
		DtaInvPKey pKey = (DtaInvPKey) o;
		if (schreibeInventar(pKey, null, "IDEL") != 0)
			throw new Exception(DialogController.getInstance().con.getMessage());
		protocol("DEL", pKey.nummer.toString().trim(), "");
		return true;
	}

	@Override
	protected int getImportRecordCount() throws Exception {
		if (reader instanceof AnlBuReader)
			return zaehleInventare((B3MessageQryRequest) ((AnlBuReader) reader).getRecord());
		if (reader instanceof AnlBuReimportReader)
			return zaehleInventare((B3MessageQryRequest) ((AnlBuReimportReader) reader).getRecord());
		// If the Anlage count request fails, the reader's own count is used.
		if (reader instanceof AnlagenReader) {
			B3MessageQryResponse resp = MessageFactory.newQryResp(MessageFactory.qryCountResp);
			if (AnlBuProxy.getInstance().anfragen3("ANLQRY", "ICNT", (B3MessageQryRequest) ((AnlagenReader) reader).getSource(), resp) == 0)
				return ((DtaCountData) resp.getZeile(0)).count.getContent();
		}
		return reader.getRecordCount();
	}

	@Override
	protected int getExportRecordCount() throws Exception {
		return zaehleInventare(newInvQryReq());
	}

	@Override
	public String getType() {
		return "Anlagenbuch";
	}
}
