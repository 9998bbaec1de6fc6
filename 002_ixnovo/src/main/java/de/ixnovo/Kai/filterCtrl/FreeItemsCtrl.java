/*
 * Imports, exports and undoes free-item definitions ("Freifelder") through the server, with a
 * validation pass before the import pass. During validation each imported record is checked
 * against a key map of existing items seeded from the cache, marked with PAttribut 'U' if its
 * formula needs recomputing, and queued. After validation the formulas are recomputed for every
 * type level to surface errors. The import pass then sends the queued records in the same order
 * with FIDPUT and FDEPUT. Inserted keys go to the undo list so they can be deleted again.
 */
package de.ixnovo.Kai.filterCtrl;

import de.ixnovo.DataItems.B3AbstractDataGroupItem;
import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.cache.FreeItemCache;
import de.ixnovo.Kai.cache.HTypenCache;
import de.ixnovo.Kai.cache.KeyConverter;
import de.ixnovo.Kai.cache.RubrikCache;
import de.ixnovo.Kai.cache.UTypenCache;
import de.ixnovo.Kai.cache.cacheFilter.CacheFilterModes;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.client.KaiClient;
import de.ixnovo.Kai.client.freeitemsdef.FidMethods;
import de.ixnovo.Kai.data.DtaCountData;
import de.ixnovo.Kai.data.DtaFreeItem;
import de.ixnovo.Kai.data.DtaFreeItemErw;
import de.ixnovo.Kai.data.DtaFreeItemPKey;
import de.ixnovo.Kai.data.DtaHType;
import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.Kai.data.DtaRubrik;
import de.ixnovo.Kai.data.DtaRubrikPKey;
import de.ixnovo.Kai.data.DtaUType;
import de.ixnovo.Kai.data.DtaUTypePKey;
import de.ixnovo.Kai.filter.IExportFilter;
import de.ixnovo.Kai.filter.IImportFilter;
import de.ixnovo.Kai.freeItems.FormelParser;
import de.ixnovo.Kai.freeItems.FreeItem;
import de.ixnovo.Kai.freeItems.FreeItemException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.halloServer.messages.B3MessagePutRequest;
import de.ixnovo.halloServer.messages.B3MessageQryRequest;
import de.ixnovo.halloServer.messages.B3MessageQryResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FreeItemsCtrl extends FilterCtrl<Object> {
	/**
	 * Lookup of free items keyed by haushalt + haupttyp + untertyp + name, concatenated with no
	 * separator. It is created on the first validated record and is shared by validation,
	 * afterImportValidation and the import pass.
	 */
	private Map<String,DtaFreeItem> fiMap;
	/**
	 * FIFO queue of validated clones, carrying the PAttribut set during validation. The import
	 * pass consumes it from the head.
	 */
	private List<DtaFreeItem> records;

	/**
	 * Re-runs the filter on the record only to check its shape. The item actually written is the
	 * head of records, so this must be called for the same records and in the same order as the
	 * validation pass.
	 */
	@Override
	protected boolean processImportRecord(Object record) throws Exception {
		if (record != null) {
			DialogController dc = DialogController.getInstance();
			Object []data = ((IImportFilter)filter).processImportRecord(record);
			if (data.length==3 && data[0] instanceof DtaFreeItem && data[1] instanceof String && data[2] instanceof DtaFreeItemErw) {
				DtaFreeItem dta = records.get(0);
				DtaFreeItemErw dtae = (DtaFreeItemErw) data[2];
				records.remove(0);
				
				if (!fiMap.containsKey(dta.pKey.typeKey.hauptTypeKey.manHH.haushalt.toString() + dta.pKey.typeKey.hauptTypeKey.haupttyp.toString() + dta.pKey.typeKey.untertyp.toString()+dta.pKey.name.toString())) {
					data[1] = "IUPD";
				}

				// With import-mode bit 2 set, an insert removes its key. Example: two rows for the
				// same key, both "IWRT"; the first is inserted, the second finds no key and is
				// sent as "IUPD".
				if ((((IImportFilter)filter).getImportMode() & 2) == 2 && data[1].toString().equals("IWRT")) {
					fiMap.remove(dta.pKey.typeKey.hauptTypeKey.manHH.haushalt.toString() + dta.pKey.typeKey.hauptTypeKey.haupttyp.toString() + dta.pKey.typeKey.untertyp.toString()+dta.pKey.name.toString());
				}
				// Clears the 'U' recompute marker set during validation before the item goes to
				// the server.
				dta.pKey.name.setPAttribut(' ');
				
				try {
					B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putFreeItemReq);
					req.getPKeyZeile(0).copyFrom(dta.pKey);
					req.getDataZeile(0).copyFrom(dta.data);
					
					int returnCode = dc.con.anfragen3("FIDPUT",data[1].toString(),req,null);					
					// Return code 97 is reported as "record already exists"; any other non-zero
					// code uses the connection's message text.
					if (returnCode != 0) {
						if (returnCode == 97)
							throw new Exception("Datensatz bereits vorhanden.");
						else
							throw new Exception(dc.con.getMessage());
					}
					
					// Extended data is sent with the same operation code as the base item, after
					// the base item succeeded.
					req = MessageFactory.newPutReq(MessageFactory.putFreeItemErwReq);
					req.getPKeyZeile(0).copyFrom(dtae.pKey);
					req.getDataZeile(0).copyFrom(dtae.data);
					dc.con.anfragen3("FDEPUT", data[1].toString(), req, null);

					// Only inserts are queued for undo, since processUndoRecord deletes what it is
					// given.
					if (data[1].toString().equals("IWRT"))
						undoList.add(dta.pKey);

					protocol(data[1].equals("IWRT") ? "INS" : "UPD",getLabel(dta.pKey),dta.data.bezeichnung.toString());

				} catch (Exception e) {
					// Every failure, including those thrown above, is rewrapped with the item
					// label as its context.
					throw new ImportException(getLabel(dta.pKey),e.getMessage());
				}
			}
			return true;
		}

		return false;
	}
	
	/**
	 * Validation pass: works out insert versus update, checks the item, marks it for recomputation
	 * and queues a clone for the import pass.
	 */
	@Override
	protected boolean processImportValidationRecord(Object record) throws Exception {
		if (record != null) {
			DialogController dc = DialogController.getInstance();
			Object []data = ((IImportFilter)filter).processImportRecord(record);
			if (data.length==3 && data[0] instanceof DtaFreeItem && data[1] instanceof String && data[2] instanceof DtaFreeItemErw) {
				DtaFreeItem dta = (DtaFreeItem) data[0];
				DtaFreeItemErw dtae = (DtaFreeItemErw) data[2];
				
				// Seeds the map once with all cached items under mandant haushalt "0000" and blank
				// types, cloned so the cache entries stay unchanged.
				if (fiMap == null) {
					records = new ArrayList<>();
					fiMap = new TreeMap<>();
					List<CacheFilterModes> cacheFilterModesList = new ArrayList<>();
					cacheFilterModesList.add(CacheFilterModes.EXTENDEDVIEW);
					Map<String,DtaFreeItem> m = dc.cacheManager.get(FreeItemCache.class).getAll(KeyConverter.getUTypeKey(KeyConverter.getMandantKey(dc.user.getMandantString(),"0000"),"   ","   "),cacheFilterModesList);
					for (Map.Entry<String, DtaFreeItem> entry : m.entrySet()) {
						fiMap.put(getKey(entry.getValue()),(DtaFreeItem)entry.getValue().clone());
					}
				}
				
				// The operation code the filter supplied is kept for checkFid, before a key
				// already in fiMap turns it into "IUPD".
				String orginalOpCod = data[1].toString();
				if (fiMap.containsKey(getKey(dta)))
					data[1] = "IUPD";
								
				try {
					KaiClient.getInstance().getCtrlFid().checkFid(dta, dtae.data, orginalOpCod, fiMap, true);

					DtaFreeItem oldFreeItem = fiMap.get(dta.pKey.typeKey.hauptTypeKey.manHH.haushalt.toString() + dta.pKey.typeKey.hauptTypeKey.haupttyp.toString() + dta.pKey.typeKey.untertyp.toString()+dta.pKey.name.toString());
					// Mit PAttribut 'U' zur Neuberechnung markieren: bestehendes Freifeld inkompatibel oder mit geänderter Formel, bzw. neues Freifeld mit Formel
					if ((oldFreeItem!=null && (!Methods.checkFIDIsCompatible(oldFreeItem.data, null, dta.data, null) || !dta.data.formel.getContent().equals(oldFreeItem.data.formel.getContent())))
							|| (oldFreeItem==null && dta.data.formel.getContent().trim().length()>0) )
						dta.pKey.name.setPAttribut('U');
					// Later rows in the same import see this record as the existing one.
					fiMap.put(dta.pKey.typeKey.hauptTypeKey.manHH.haushalt.toString() + dta.pKey.typeKey.hauptTypeKey.haupttyp.toString() + dta.pKey.typeKey.untertyp.toString()+dta.pKey.name.toString(),dta);
					records.add((DtaFreeItem)dta.clone());
					
					protocol("CHK",getLabel(dta.pKey),dta.data.bezeichnung.toString());
				} catch (Exception e) {
					// Import errors keep their own type; any other exception becomes an
					// ImportException labelled with the item.
					if (!(e instanceof ImportException) && !(e instanceof ImportAbortException))
						throw new ImportException(getLabel(dta.pKey),e.getMessage());
					else
						throw e;
				}
			}
			return true;
		}

		return false;
	}
	
	/**
	 * Recomputes formulas with the imported items merged in: first at the blank-type level, then
	 * for every haupttyp, then for every untertyp of each haupttyp.
	 */
	@Override
	protected boolean afterImportValidation() throws Exception {
		DialogController dc = DialogController.getInstance();
		
		try {
			checkFreeItems(dc.user.getBucKreisString(),"   ","   ",fiMap);
			
			Map<String,DtaHType> htmap = dc.cacheManager.get(HTypenCache.class).getAll(dc.user.getManHH(),CacheFilterModes.EXTENDEDVIEW);
			for (DtaHType hauptTyp : htmap.values()) {
				checkFreeItems(dc.user.getBucKreisString(),hauptTyp.pKey.haupttyp.getContent(),"   ",fiMap);
				Map<String,DtaUType> utmap = dc.cacheManager.get(UTypenCache.class).getAll(KeyConverter.getHTypeKey(dc.user.getManHH(),hauptTyp.pKey.haupttyp.toString()),hauptTyp.pKey.manHH.haushalt.toString(),CacheFilterModes.EXTENDEDVIEW);
				for (DtaUType unterTyp : utmap.values()) {
					checkFreeItems(dc.user.getBucKreisString(),hauptTyp.pKey.haupttyp.getContent(),unterTyp.pKey.untertyp.getContent(),fiMap);
				}
			}
			return true;
		} catch (FreeItemException fie) {
			// Formula failures become an ImportException named after the failing item. The
			// RuntimeException for an unknown rubrik passes through unchanged.
			throw new ImportException(fie.getFreeItem().getName(),fie.getMessage());
		}

	}
	
	private String getKey(DtaFreeItem dta) {
		return dta.pKey.typeKey.hauptTypeKey.manHH.haushalt.toString() + dta.pKey.typeKey.hauptTypeKey.haupttyp.toString() + dta.pKey.typeKey.untertyp.toString()+dta.pKey.name.toString();
	}

	/**
	 * Builds a name-keyed set of FreeItems for one haushalt/type level and runs the formula parser
	 * over it, but only if some imported item there is marked 'U'.
	 */
	private void checkFreeItems(String haushalt, String hauptTyp, String unterTyp,Map<String,DtaFreeItem> sourceValuesMap) throws FreeItemException {
		DialogController dc = DialogController.getInstance();
		boolean compute = false;
		HashMap<String, FreeItem> fiMap = new HashMap<>();
		Buchungskreis buckr = dc.user.getBuckrParams();

		List<CacheFilterModes> cacheFilterModesList = new ArrayList<>();
		cacheFilterModesList.add(CacheFilterModes.EXTENDEDVIEW);
		// Cached items at this level are replaced by their imported version when the full key
		// matches.
		for (DtaFreeItem actFreeItem : dc.cacheManager.get(FreeItemCache.class).getAll(KeyConverter.getUTypeKey(KeyConverter.getMandantKey(dc.user.getMandantString(),haushalt),hauptTyp,unterTyp),cacheFilterModesList).values()) {
			DtaFreeItem newFreeItem = sourceValuesMap.get(getKey(actFreeItem));
			if (newFreeItem != null) {
				FreeItem freeItem = new FreeItem(newFreeItem);
				fiMap.put(freeItem.getName(), freeItem);

				if (newFreeItem.pKey.name.getPAttribut()=='U')
					compute = true;
			} else {
				FreeItem freeItem = new FreeItem(actFreeItem);
				fiMap.put(freeItem.getName(), freeItem);
			}
		}
		
		// Imported items not yet present by name are added when their haushalt is "0000" or equals
		// the given haushalt. Their types are not filtered.
		for (DtaFreeItem newFreeItem : sourceValuesMap.values()) {
			String actHaushalt = newFreeItem.pKey.typeKey.hauptTypeKey.manHH.haushalt.getContent();
			if (fiMap.get(newFreeItem.pKey.name.toString().trim()) == null && (actHaushalt.equals("0000") || actHaushalt.equals(haushalt))) {
				FreeItem freeItem = new FreeItem(newFreeItem);
				fiMap.put(freeItem.getName(), freeItem);

				if (newFreeItem.pKey.name.getPAttribut()=='U')
					compute = true;
			}
		}
		
		// Items are split by rubrik: items of rubriks with bewegung set are grouped per rubrik,
		// all others count as global.
		if (compute) {
			Map<String,Map<String,FreeItem>> rubrikFreeItems = new HashMap<>();
			Map<String,FreeItem> globaleFreeItems = new HashMap<>();
			for (Map.Entry<String,FreeItem> entry : fiMap.entrySet()) {
				DtaRubrikPKey dtaRubrikPKey = new DtaRubrikPKey();
				dtaRubrikPKey.rubrik.fromExternalString(entry.getValue().getRubrik());
				dtaRubrikPKey.manHH.haushalt.fromExternalString(entry.getValue().getBucKr());
				dtaRubrikPKey.manHH.mandant.fromExternalString(buckr.getMandant());
				DtaRubrik dtaRubrik = dc.cacheManager.get(RubrikCache.class).get(dtaRubrikPKey);
				// Each item's rubrik must exist in the cache for its own haushalt and the user's
				// mandant.
				if (dtaRubrik == null)
					throw new RuntimeException("Rubrik \""+entry.getValue().getRubrik()+"\" unbekannt.");
				if (dtaRubrik.data.bewegung.isTrue()) {
					if ( !rubrikFreeItems.containsKey( entry.getValue().getRubrik() ) ) {
						rubrikFreeItems.put(entry.getValue().getRubrik(),new HashMap<>());
					}
					rubrikFreeItems.get(entry.getValue().getRubrik()).put(entry.getKey(), entry.getValue());
				} else {
					globaleFreeItems.put(entry.getKey(), entry.getValue() );
				}
			}

			// Global items are computed alone first; then each bewegung rubrik is computed
			// together with all global items, with entries from the rubrik overriding global ones
			// that share a name.
			FormelParser fp = new FormelParser();
			fp.init(new DtaInv(), globaleFreeItems, dc.user.getID().toString());
			fp.computeAllFormeln(true);

			for (Map.Entry<String,Map<String,FreeItem>> mapEntry : rubrikFreeItems.entrySet()) {
				Map<String,FreeItem> computeFreeItems = new HashMap<>();
				computeFreeItems.putAll(globaleFreeItems);
				computeFreeItems.putAll(mapEntry.getValue());

				fp.init(new DtaInv(), computeFreeItems, dc.user.getID().toString());
				fp.computeAllFormeln(true);
			}
		}
	}

	/**
	 * Exports each cached item of the user's ManHH with blank types, together with its extended
	 * data. It returns false both when cancelled and when finished.
	 */
	@Override
	public boolean processExportRecord() throws Exception {
		DialogController dc = DialogController.getInstance();
		List<CacheFilterModes> cacheFilterModesList = new ArrayList<>();
		cacheFilterModesList.add(CacheFilterModes.EXTENDEDVIEW);
		Map<String,DtaFreeItem> map = dc.cacheManager.get(FreeItemCache.class).getAll(KeyConverter.getUTypeKey(dc.user.getManHH(),"   ","   "),cacheFilterModesList);
		
		Iterator<String> it = map.keySet().iterator();
		while (it.hasNext()) {
			if (progressMonitor.isCanceled())
				return false;
			
			DtaFreeItem dfi = map.get(it.next());
			DtaFreeItemErw dfe = FidMethods.getExtendedDaten(dfi.pKey);
			
			// The extended view can hold items of another ManHH; only exact matches are written.
			if (dfi.pKey.typeKey.hauptTypeKey.manHH.isContentEqual(dc.user.getManHH())) {
				Object []dtaFreeItem = new Object [] { new DtaFreeItem(), new DtaFreeItemErw() };
				((B3AbstractDataGroupItem)dtaFreeItem[0]).copyFrom(dfi);
				((B3AbstractDataGroupItem)dtaFreeItem[1]).copyFrom(dfe);

				writer.write(filter.getExportName(), ((IExportFilter)filter).processExportRecord(dtaFreeItem), new String[0]);
				protocol("EXP",getLabel(dfi.pKey),dfi.data.bezeichnung.toString());
			}
		}
		return false;
	}

	/**
	 * Deletes an item inserted during import with "IDEL"; any object that is not a DtaFreeItemPKey
	 * is ignored and gives false.
	 */
	@Override
	protected boolean processUndoRecord(Object o) throws Exception {
		if (o instanceof DtaFreeItemPKey) {
			DtaFreeItemPKey dta = (DtaFreeItemPKey) o;
			B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putFreeItemReq);
			((DtaFreeItemPKey)req.getPKeyZeile(0)).copyFrom(dta);
			DialogController.getInstance().con.anfragen3("FIDPUT","IDEL",req,null);
			protocol("DEL",getLabel(dta),"");
			return true;
		}
		
		return false;
	}

	@Override
	protected int getImportRecordCount() throws Exception {
		return reader.getRecordCount();
	}

	/**
	 * Asks the server to count items for the user's ManHH; any non-zero return code is thrown as a
	 * RuntimeException with the server message.
	 */
	@Override
	protected int getExportRecordCount() throws Exception {
		DialogController dc = DialogController.getInstance();
		B3MessageQryRequest req = MessageFactory.newQryReq(MessageFactory.qryFreeItemReq);
		B3MessageQryResponse resp = MessageFactory.newQryResp(MessageFactory.qryCountResp);
		((DtaUTypePKey)req.sKey).hauptTypeKey.manHH.copyFrom(dc.user.getManHH());
		if (dc.con.anfragen3("FIDQRY","CNT",req,resp)==0)
			return ((DtaCountData)resp.getZeile(0)).count.getContent();
		else
			throw new RuntimeException(dc.con.getMessage());
	}

	@Override
	public String getType() {
		return "Freifelder";
	}

	/**
	 * Builds "haupttyp-untertyp-name", trimmed; the untertyp is added only if the haupttyp is
	 * non-empty. Example: haupttyp "AB", empty untertyp, name "X1" gives "AB-X1".
	 */
	private String getLabel(DtaFreeItemPKey pKey) {
		StringBuffer sb = new StringBuffer();
		if (!pKey.typeKey.hauptTypeKey.haupttyp.isContentEmpty()) {
			sb.append(pKey.typeKey.hauptTypeKey.haupttyp.toString().trim()).append("-");
			if (!pKey.typeKey.untertyp.isContentEmpty()) {
				sb.append(pKey.typeKey.untertyp.toString().trim()).append("-");
			}
		}
		sb.append(pKey.name.toString().trim());
		return sb.toString();
	}
	
	
	/**
	 * Always true, so the validation pass and afterImportValidation run before any record is
	 * written.
	 */
	@Override
	protected boolean withValidation() {
		return true;
	}

	/**
	 * The first missing column among name, bezeichnung, datatyp and rubrik aborts the import.
	 */
	@Override
	public void checkColumns(String sheetName) throws ImportAbortException {
		List<String> columnNames = reader.getColumnNames(sheetName);

		if (!columnNames.contains("name"))
			throw new ImportAbortException(null,"Spalte name fehlt in der Import-Datei.");
		if (!columnNames.contains("bezeichnung"))
			throw new ImportAbortException(null,"Spalte bezeichnung fehlt in der Import-Datei.");
		if (!columnNames.contains("datatyp"))
			throw new ImportAbortException(null,"Spalte datatyp fehlt in der Import-Datei.");
		if (!columnNames.contains("rubrik"))
			throw new ImportAbortException(null,"Spalte rubrik fehlt in der Import-Datei.");
	}
}
