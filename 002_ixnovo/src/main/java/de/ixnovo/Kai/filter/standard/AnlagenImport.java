/*
 * getAtfMap supplies the field templates, which are built once and kept in mAtf. For each record
 * the reader delivers, processImportRecord fills a per-record map from the record, then from the
 * full asset fetched with ANLGET, and runs the formulas. When I0001 trims to J, it turns the
 * I-fields into a DtaInv and the X-fields into that item's free items. Records without that flag
 * return null; all others return the item with IWRT.
 */
package de.ixnovo.Kai.filter.standard;

import de.ixnovo.DataItems.B2DataElementItem;
import de.ixnovo.DataItems.B3DataGroupItem;
import de.ixnovo.Kai.AnlBuProxy;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.XML;
import de.ixnovo.Kai.cache.AnlTableauFieldCache;
import de.ixnovo.Kai.cache.RubrikCache;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.client.anl.CtrlAnl;
import de.ixnovo.Kai.client.freeitemsdef.FidMethods;
import de.ixnovo.Kai.data.DtaAnlTab;
import de.ixnovo.Kai.data.DtaAnlTabField;
import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.Kai.filter.IImportFilter;
import de.ixnovo.Kai.filterCtrl.ImportAbortException;
import de.ixnovo.Kai.filterCtrl.ImportException;
import de.ixnovo.Kai.freeItems.AnlTabField;
import de.ixnovo.Kai.freeItems.FormelParser;
import de.ixnovo.Kai.freeItems.FreeItem;
import de.ixnovo.halloServer.messages.B3MessageGetRequest;
import de.ixnovo.halloServer.messages.B3MessageGetResponse;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Anlagen der Anlagenbuchhaltung als neue Inventargüter, wie der Anlagen-Import des Servers
 * (AnlagenInventarProcessor): die Felder des Dialog- und des Import-Tableaus werden mit der Anlage
 * gefüllt, die Formeln der übrigen Felder berechnet; ein Feld I0001 = "J" legt ein Inventargut an,
 * die I-Felder sind seine Daten (I0010 Nummer, I0020 Bezeichnung, ...), die X-Felder die Werte der
 * Freifelder ihrer Quelle. Das Inventargut wird der Anlage zugeordnet.
 */
public class AnlagenImport implements IImportFilter {

	/**
	 * Templates built on the first call of getAtfMap and reused for every later record; nothing
	 * resets them, so tableau changes only reach a new filter instance.
	 */
	private Map<String, AnlTabField> mAtf;

	@Override
	public Object[] processImportRecord(Object o) throws Exception {
		DialogController dc = DialogController.getInstance();
		// Works on the map that cloneAtfMap returns instead of on mAtf, so the cached templates do
		// not collect each record's values.
		Map<String, AnlTabField> felder = CtrlAnl.cloneAtfMap(getAtfMap(), 0);
		// die ganze Anlage lesen; die Felder der Anlage kommen aus ihr, alle übrigen sind leer
		XML.mapAnlDta2Atf((B3DataGroupItem) o, felder);
		B3MessageGetRequest req = AnlBuProxy.getInstance().createGetReq(felder);
		B3MessageGetResponse resp = AnlBuProxy.getInstance().createGetResp();
		// Computed before the server call so that both error paths can name the asset.
		String anlKey = Methods.getAnlPrintKey(felder, null);
		// Any status other than 0 counts as failure; the message is taken from the proxy after the
		// call.
		if (AnlBuProxy.getInstance().anfragen3("ANLGET", "IANZ", req, resp) != 0)
			throw new ImportException(anlKey, AnlBuProxy.getInstance().getMessage());
		// Formulas run only after both mappings, so they see the asset as the server returned it.
		XML.mapAnlDta2Atf(resp.data, felder);
		FormelParser fp = new FormelParser();
		fp.init(felder, dc.user.getUserID());
		fp.computeAllFormeln(false);

		AnlTabField kennz = felder.get("I0001");
		// Case and surrounding blanks are ignored, so " j " continues. A missing field, "N" or a
		// blank value returns null, and no item is created for this asset.
		if (kennz == null || !kennz.getStringValue().trim().equalsIgnoreCase("J"))
			return null;
		DtaInv dta = new DtaInv();
		// manHH always comes from the logged-in user, never from the asset.
		dta.pKey.manHH.copyFrom(dc.user.getManHH());
		Map<String, B2DataElementItem> iFelder = iFelder(dta);
		// Copies only fields named in iFelder, with trimmed values. A conversion error becomes an
		// ImportException keyed by anlKey, such as "I0130: <message>".
		for (AnlTabField atf : felder.values()) {
			B2DataElementItem item = iFelder.get(atf.getName());
			if (item != null) {
				try {
					item.fromExternalString(atf.getStringValue().trim());
				} catch (RuntimeException e) {
					throw new ImportException(anlKey, atf.getName() + ": " + e.getMessage());
				}
			}
		}
		// Set after the I-field loop; none of these four fields is in iFelder, so the tableau
		// cannot supply them. applid and anlkey tie the item to its asset.
		dta.data.noaAnlBu.setContent(false);
		dta.data.applid.setContent(AnlBuProxy.getInstance().getApplID());
		dta.data.anlkey.setContent(CtrlAnl.getAnlKey(felder));
		dta.data.iskoppelnummer.setContent(false);

		// X-Felder in die Freifelder ihrer Quelle
		Map<String, FreeItem> fiMap = new TreeMap<>();
		// Called after the I-fields are filled, so it gets the free items for the item as
		// imported; the TreeMap orders them by name.
		for (FreeItem fi : FidMethods.getFreeItems(dc.cacheManager, dta, null).values())
			fiMap.put(fi.getName(), fi);
		for (AnlTabField atf : felder.values()) {
			// X-fields are matched by their source, not by their own name: an X-field with source
			// FARBE writes into free item FARBE, and an unmatched source is skipped. Values are
			// not trimmed here.
			FreeItem fi = atf.getName().startsWith("X") ? fiMap.get(atf.getSource()) : null;
			if (fi != null)
				fi.setStringValue(atf.getStringValue());
		}
		// A fresh parser over the item and its free items recomputes their formulas with the X
		// values already in place.
		fp = new FormelParser();
		fp.init(dta, fiMap, dc.user.getUserID());
		fp.computeAllFormeln(false);
		// Serializes the free items with all rubrics of the user's manHH into freeItemsData.
		dta.data.freeItemsData.fromExternalString(FreeItem.freeItemsToXMLString(fiMap,
			dc.cacheManager.get(RubrikCache.class).getAll(dc.user.getManHH())));
		// Always a new item, in line with import mode 1.
		return new Object[] {dta, "IWRT"};
	}

	/** Die Datenfelder des Inventarguts zu den I-Feldern */
	private static Map<String, B2DataElementItem> iFelder(DtaInv dta) {
		// Maps each I-field name to a DtaInv element. I0001 is not in the map, so the flag itself
		// is never copied.
		Map<String, B2DataElementItem> result = new LinkedHashMap<>();
		result.put("I0010", dta.pKey.nummer);
		result.put("I0015", dta.data.fremdschluessel);
		result.put("I0020", dta.data.bez);
		result.put("I0030", dta.data.beschreib);
		result.put("I0040", dta.data.hauptTyp);
		result.put("I0050", dta.data.unterTyp);
		result.put("I0060", dta.data.gebaeude);
		result.put("I0070", dta.data.etage);
		result.put("I0080", dta.data.raum);
		result.put("I0090", dta.data.orgEinheit);
		result.put("I0100", dta.data.bereich);
		result.put("I0110", dta.data.menge);
		result.put("I0120", dta.data.einheit);
		result.put("I0130", dta.data.datumZugang);
		result.put("I0140", dta.data.datumAbgang);
		result.put("I0150", dta.data.grundabgang);
		result.put("I0160", dta.data.kzAbgang);
		result.put("I0170", dta.data.invMuster);
		return result;
	}

	/**
	 * Die Felder des Dialog-Tableaus und des Import-Tableaus (mit seinen I- und X-Feldern); die
	 * Anlagenfelder werden nur übernommen, nicht berechnet.
	 */
	private Map<String, AnlTabField> getAtfMap() throws Exception {
		if (mAtf == null) {
			DialogController dc = DialogController.getInstance();
			DtaAnlTab dialogTab = CtrlAnl.getDtaAnlTab(dc.cacheManager, dc.user.getBuckrParams(), dc.user.getManHH(), "Dialog");
			// A missing tableau throws ImportAbortException rather than ImportException, with an
			// empty key because no record is involved.
			if (dialogTab == null)
				throw new ImportAbortException("", "Zum Import ist ein Dialog-Tableau erforderlich.");
			DtaAnlTab importTab = CtrlAnl.getDtaAnlTab(dc.cacheManager, dc.user.getBuckrParams(), dc.user.getManHH(), "Import");
			if (importTab == null)
				throw new ImportAbortException("", "Zum Import ist ein Import-Tableau erforderlich.");
			mAtf = felder(dialogTab);
			// Dialog fields win on a name clash: putIfAbsent keeps the dialog entry and adds only
			// import fields that are not yet present.
			felder(importTab).forEach(mAtf::putIfAbsent);
			// Every A-field from either tableau gets the category Manuell.
			for (AnlTabField atf : mAtf.values())
				if (atf.getName().startsWith("A"))
					atf.setKategorie("Manuell");
		}
		return mAtf;
	}

	private static Map<String, AnlTabField> felder(DtaAnlTab tab) throws Exception {
		// May be null; createAtfList receives it as is, and the loop below checks for null.
		Map<String, DtaAnlTabField> mDtaAtf = DialogController.getInstance().cacheManager.get(AnlTableauFieldCache.class).getAll(tab.pKey);
		Map<String, AnlTabField> result = CtrlAnl.createAtfList(AnlBuProxy.getInstance().getApplID(), tab.data.applmode.toString().trim(),
			true, false, true, false, mDtaAtf);
		if (mDtaAtf != null)
			for (DtaAnlTabField dta : mDtaAtf.values()) {
				String name = dta.pKey.fieldName.toString().trim();
				// Adds I-fields that createAtfList did not return, so every I-field defined in the
				// tableau is present; existing entries are not replaced.
				if (name.startsWith("I") && !result.containsKey(name))
					result.put(name, new AnlTabField(dta));
			}
		return result;
	}

	@Override
	public int getImportMode() {
		// Bit 1 only, for new items, which is why processImportRecord returns IWRT without an
		// existence check.
		return 1;
	}

	@Override
	public String getImportName() {
		return "Anlagen als Inventargüter";
	}

	@Override
	public String getExportName() {
		return "Anlagen-Import";
	}

	@Override
	public Map<String, Map<Integer, String>> createRecordDescriptorList(Object... params) {
		// Returns no column description for any sheet.
		return null;
	}
}
