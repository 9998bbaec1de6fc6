/*
 * Import filter that assigns inventory records to the asset book ("Anlagenbuch") from file rows.
 * Each row is a map of column names to strings; column names are cut at ":". The inventory number
 * picks the record, which is then read from the server. That record must belong to the asset book
 * application and must not yet carry an asset key. Its tableau fields are computed from the Dialog
 * tableau, and each row value is checked against the field's value list and modus before being
 * stored. The field definitions are built on the first record by getAtfMap and reused for all
 * later records of this filter instance.
 */
package de.ixnovo.Kai.filter.standard;

import de.ixnovo.Kai.AnlBuProxy;
import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.cache.AnlTableauFieldCache;
import de.ixnovo.Kai.cache.KeyConverter;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.client.KaiClient;
import de.ixnovo.Kai.client.anl.CtrlAnl;
import de.ixnovo.Kai.data.DtaAnlTab;
import de.ixnovo.Kai.data.DtaAnlTabField;
import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.Kai.data.DtaInvPKey;
import de.ixnovo.Kai.filter.IImportFilter;
import de.ixnovo.Kai.filterCtrl.ImportAbortException;
import de.ixnovo.Kai.filterCtrl.ImportException;
import de.ixnovo.Kai.freeItems.AnlTabField;
import de.ixnovo.halloServer.messages.B3MessageGetRequest;
import de.ixnovo.halloServer.messages.B3MessageGetResponse;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Überleitung Anlagenbuch aus Datei
 */
public class AnlbuDatei implements IImportFilter {
	private DialogController dc=DialogController.getInstance();
	/**
	 * Field definitions from the Dialog tableau. This is null until getAtfMap first runs.
	 */
	private Map<String, AnlTabField> mAtf;
	
	@Override
	public Object[] processImportRecord(final Object o) throws Exception {
		final Map<?,?> m0=(Map<?,?>)o;
		final Map<String,String> m=new LinkedHashMap<String, String>();
		// Spaltennamen ab ":" abschneiden
		m0.entrySet().forEach(e->{
			if(e.getKey()!=null) {
				final int idx=((String)e.getKey()).indexOf(":");
				if(idx!=-1) {
					m.put(((String)e.getKey()).substring(0, idx), (String)e.getValue());
				} else
					m.put((String)e.getKey(), (String)e.getValue());
			}
		});

		final DtaInv dtaInv=new DtaInv();
		dtaInv.pKey.manHH.copyFrom(dc.user.getManHH());
		final String invNum=m.get(dtaInv.pKey.nummer.getDbFieldName());
		// Only null or zero-length numbers are rejected; the value is trimmed afterwards.
		if(invNum==null || invNum.length()==0) {
			throw new ImportException("***","","Inventarnummer erforderlich.");
		}
		dtaInv.pKey.nummer.setContent(invNum.trim());

		final B3MessageGetRequest req=MessageFactory.newGetReq(MessageFactory.getInvReq);
		final B3MessageGetResponse resp=MessageFactory.newGetResp(MessageFactory.getInvResp);
		((DtaInvPKey)req.pKey).copyFrom(dtaInv.pKey);
		// Return codes 0 and 2 are both accepted. Any other code raises a plain Exception with the
		// connection's message text.
		int rc=dc.con.anfragen3("INVGET","IANZ",req,resp);
		if(rc!=0 && rc!=2) {
			throw new Exception(dc.con.getMessage());
		}
		dtaInv.copyFrom(resp.data);
		// The record must carry the asset book's applid and an empty anlkey. Otherwise it is
		// refused as not in status "Zuordnung Anlagegut offen".
		if(!dtaInv.data.applid.toString().trim().equals(AnlBuProxy.getInstance().getApplID())
			|| !dtaInv.data.anlkey.isContentEmpty()) {
			throw new ImportException("***",dtaInv.pKey.nummer.toString(),"Inventar nicht im Status \"Zuordnung Anlagegut offen\".");
		}

		final Vector<DtaInv> vInv=new Vector<DtaInv>();
		vInv.add(dtaInv);
		
		// A one-element vector is built because mapInvList2Atf takes a list of inventory records.
		final Map<String, AnlTabField> mAtfCalculated=KaiClient.getInstance().getCtrlAnl().mapInvList2Atf(vInv,getAtfMap());

		for(final Map.Entry<String, AnlTabField> entry:mAtfCalculated.entrySet()) {
			String modus=entry.getValue().getMode(0);
			String v=m.get(entry.getKey());

			// prüfe ob Wert in Wertevorrat?
			Object o1=entry.getValue().getWerteVorrat();
			// A value list arrives either as a String array or as a Map whose keys are the allowed
			// values. Comparisons are trimmed on both sides. An empty array skips the check, but
			// an empty map rejects every non-blank value.
			if(o1 instanceof String[]) {
				final String[] wertevorrat=(String[])o1;
				if(wertevorrat.length>0) {
					boolean found=false;
					if(v!=null) {
						for(final String s:wertevorrat) {
							if(s.trim().equals(v.trim())) {
								found=true;
								break;
							}
						}
					}
					// A column missing from the file (v null) or left empty is not checked against
					// the value list.
					if(!found && v!=null && !v.trim().isEmpty()) {
						throw new ImportException("***",dtaInv.pKey.nummer.toString(),
								"Wert \""+(v==null?"":v)+"\" für Feld "+entry.getKey()+" nicht im Wertevorrat vorhanden.");
					}
				}
			} else if(o1 instanceof Map) {
				boolean found=false;
				if(v!=null) {
					for(@SuppressWarnings("rawtypes") Map.Entry e:(((Map<?,?>)o1).entrySet())) {
						if(e.getKey().toString().trim().equals(v.trim())) {
							found=true;
							break;
						}
					}
				}
				if(!found && v!=null && !v.trim().isEmpty()) {
					throw new ImportException("***",dtaInv.pKey.nummer.toString(),
							"Wert \""+(v==null?"":v)+"\" für Feld "+entry.getKey()+" nicht im Wertevorrat vorhanden.");
				}
			}
			// Felder mit Modus "A" oder "B" dürfen nicht geändert werden
			if("A".equalsIgnoreCase(modus)||"B".equalsIgnoreCase(modus)) {
				// Modus A or B: the row may repeat the computed value (trimmed) or omit the
				// column, but any different value is refused.
				if(v!=null && entry.getValue().getStringValue().trim().equals(v.trim())==false) {
					throw new ImportException("***",dtaInv.pKey.nummer.toString(),"Feld "+entry.getKey()+" kann nicht geändert werden.");
				}
			} else {
				// Other modes take the row value. A missing column stores "", so it clears the
				// field instead of keeping the computed value.
				entry.getValue().setStringValue(v==null?"":v);
				// ist Feld "erforderlich"?
				if("D".equalsIgnoreCase(modus)) {
					// Modus D requires a non-blank value after it has been stored. For example, "
					// " fails here.
					if(v==null || entry.getValue().getStringValue().trim().isEmpty()) {
						throw new ImportException("***",dtaInv.pKey.nummer.toString(),"Wert für Feld "+entry.getKey()+" erforderlich.");
					}
				}
			}
		}
		// The second element is the same map whose field values were just overwritten from the
		// row.
		return new Object[] {dtaInv,mAtfCalculated};
	}
	
	private Map<String, AnlTabField> getAtfMap() throws ImportAbortException {
		// This is built only once per filter instance. Later calls return the same map even if the
		// tableau changes meanwhile.
		if(mAtf==null) {
			final DtaAnlTab dtaAnlTab=CtrlAnl.getDtaAnlTab(dc.cacheManager,dc.user.getBuckrParams(),dc.user.getManHH(),
					"Dialog");
			if(dtaAnlTab==null) {
				throw new ImportAbortException("","Für die Zuordnung ist ein Dialog-Tableau erforderlich.");
			}
			// All cached fields of the Dialog tableau are fetched for the user's manHH.
			Map<String,DtaAnlTabField> mDtaAtf=dc.cacheManager.get(AnlTableauFieldCache.class).getAll(KeyConverter.getAnlTableauKey(dc.user.getManHH(), dtaAnlTab.pKey.tabname.toString()));
			mAtf=CtrlAnl.createAtfList(AnlBuProxy.getInstance().getApplID(),dtaAnlTab.data.applmode.toString().trim(),
					true, false, true, true,mDtaAtf);
		}
		return mAtf;
	}

	@Override
	public boolean canVorschaltDialog() {
		return false;
	}

	@Override
	public Map<String, Map<Integer, String>> createRecordDescriptorList(Object... params) {
		// No column descriptor is provided for this filter.
		return null;
	}

	@Override
	public int getImportMode() {
		return 1;
	}

	@Override
	public String getImportName() {
		return "Überleitung Anlagenbuch aus Datei";
	}

	@Override
	public String getExportName() {
		return "Überleitung Anlagenbuch aus Datei";
	}

}
