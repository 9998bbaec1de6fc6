/*
 * Import and export filter for fields of the asset tableaus ("Anlagen-Tableaus"). An import row
 * arrives as a map of column names to strings. processImportRecord looks the field up in the cache
 * for the user's manHH, builds a new or updated field record, an extension record holding the
 * remark, and a tableau record, and returns them with an action code. processExportRecord flattens
 * the same three records into a column map, and createRecordDescriptorList lists those columns in
 * the same order.
 */
package de.ixnovo.Kai.filter.standard;

import de.ixnovo.Kai.XML;
import de.ixnovo.Kai.cache.AnlTableauFieldCache;
import de.ixnovo.Kai.cache.KeyConverter;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.client.anl.CtrlAnl;
import de.ixnovo.Kai.data.DtaAnlTab;
import de.ixnovo.Kai.data.DtaAnlTabField;
import de.ixnovo.Kai.data.DtaAnlTabFieldExt;
import de.ixnovo.Kai.filter.IExportFilter;
import de.ixnovo.Kai.filter.IImportFilter;
import de.ixnovo.Kai.filterCtrl.ImportAbortException;
import de.ixnovo.Kai.filterCtrl.ImportException;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jdom2.Element;

/**
 * Anlagen-Tableaus Neuanlage
 */
public class AnlTab implements IImportFilter,IExportFilter {

	@Override
	public Object[] processImportRecord(final Object o) throws Exception {
		// The same DialogController instance supplies the cache manager, the user's manHH and the
		// buckr params throughout this method.
		final DialogController dc=DialogController.getInstance();
		DtaAnlTabField dtaAtf=null;
		DtaAnlTabFieldExt dtaAtfEx=null;
		DtaAnlTab dtaAnlTab=null;
		final Map<?,?> m=(Map<?,?>)o;
		// Result slots are: 0 the field record, 1 the action code "IWRT" for new or "IUPD" for
		// update, 2 the extension record, 3 the tableau record.
		final Object[] result=new Object[4];

		// A null lookup result means no field with this tabname and fieldname exists yet for the
		// user's manHH.
		dtaAtf=dc.cacheManager.get(AnlTableauFieldCache.class).get(KeyConverter.getAnlTableauFieldKey(dc.user.getManHH(),(String)m.get("tabname"),(String)m.get("fieldname")));
		if(dtaAtf==null) {
			dtaAtf=new DtaAnlTabField();
			// Bit 1 of the import mode allows new fields and bit 2 allows updates. With
			// getImportMode returning 1, a new field passes here, and an existing one fails the
			// test at the else branch.
			if((getImportMode()&1)!=1)
				throw new ImportException((String)m.get("tabname")+"-"+(String)m.get("fieldname"),"Feld nicht vorhanden.");
			result[1]="IWRT";
		} else {
			// Edits below go to the clone, not to the object held in the cache.
			dtaAtf=(DtaAnlTabField)dtaAtf.clone();
			if((getImportMode()&2)!=2)
				throw new ImportException((String)m.get("tabname")+"-"+(String)m.get("fieldname"),"Feld bereits vorhanden.");
			dtaAtfEx=CtrlAnl.getExtendetDaten(dtaAtf.pKey);
			result[1]="IUPD";
		}
		dtaAtfEx=new DtaAnlTabFieldExt();
		// The tableau record only carries manHH, applid and applmode from the row. Later it
		// selects the update prefixes and the Dialog-tableau check.
		dtaAnlTab=new DtaAnlTab();
		dtaAnlTab.pKey.manHH.copyFrom(dc.user.getManHH());
		dtaAnlTab.data.applid.fromExternalString((String)m.get("applid"));
		dtaAnlTab.data.applmode.fromExternalString((String)m.get("applmode"));

		// Only the key's manHH and the field name are set from the row. A name starting with
		// neither "Z" nor "X" gets no data values.
		if(result[1].equals("IWRT")) {
			// Neuanlage
			dtaAtf.pKey.tabKey.manHH.copyFrom(dc.user.getManHH());
			dtaAtf.pKey.fieldName.fromExternalString((String)m.get("fieldname"));
			// Z fields take their full definition from the row. Their category is forced to
			// "Formel" and their modus is cleared.
			if(dtaAtf.pKey.fieldName.toString().startsWith("Z")) {
				// freie Felder
				dtaAtf.data.bezeichnung.fromExternalString((String)m.get("bezeichnung"));
				dtaAtf.data.datatyp.fromExternalString((String)m.get("datatyp"));
				dtaAtf.data.len.fromExternalString((String)m.get("len"));
				dtaAtf.data.scale.fromExternalString((String)m.get("scale"));
				dtaAtf.data.dateformat.fromExternalString((String)m.get("dateformat"));
				dtaAtf.data.modus.setContent("");
				dtaAtf.data.kategorie.fromExternalString("Formel");
				dtaAtf.data.formel.fromExternalString((String)m.get("formel"));
				dtaAtf.data.werte.fromExternalString((String)m.get("werte"));
				dtaAtf.data.source.fromExternalString((String)m.get("source"));
			} else if(dtaAtf.pKey.fieldName.toString().startsWith("X")) {
				// X-Felder benötigen eine Quelle
				dtaAtf.data.kategorie.fromExternalString("Formel");
				dtaAtf.data.formel.fromExternalString((String)m.get("formel"));
				dtaAtf.data.werte.fromExternalString((String)m.get("werte"));
				// An absent "source" column is turned into an empty string, so the following check
				// rejects it the same way as a blank value.
				if(m.containsKey("source"))
					dtaAtf.data.source.fromExternalString((String)m.get("source"));
				else
					dtaAtf.data.source.fromExternalString("");
				if(dtaAtf.data.source.isContentEmpty()) {
					throw new ImportException(dtaAtf.pKey.fieldName.toString().trim(),"Wert für Spalte \"source\" erforderlich.");
				}
				// Any failure from initAnlTabXField is rethrown as an ImportException tagged with
				// the trimmed field name, keeping the original message.
				try {
					CtrlAnl.initAnlTabXField(dc, dtaAtf);
				} catch (final Exception e) {
					throw new ImportException(dtaAtf.pKey.fieldName.toString().trim(),e.getMessage());
				}
			}
		} else if(result[1].equals("IUPD")) {
			final String fixedFieldPrefix,freeFieldPrefix;
			// Prefixes depend on applmode. For example, with applmode "Import", field "I10" is
			// treated as fixed and "X3" as free. With any other mode, "A10" is fixed and "Z3" is
			// free.
			if(dtaAnlTab.data.applmode.toString().trim().equals("Import")) {
				fixedFieldPrefix="I";
				freeFieldPrefix="X";
			} else {
				fixedFieldPrefix="A";
				freeFieldPrefix="Z";
			}
			// Update
			if(dtaAtf.pKey.fieldName.toString().startsWith(fixedFieldPrefix)) {
				// feste Felder
				final Element element=XML.getElement(dtaAnlTab.data.applid.toString().trim(),dtaAnlTab.data.applmode.toString().trim(),dtaAtf.pKey.fieldName.toString().trim());
				if(element==null) {
					throw new ImportException(dtaAtf.pKey.fieldName.toString().trim(),"Feld-Definition nicht vorhanden.");
				}
				String s=element.getAttributeValue("ismodeprotected");
				// The attribute counts as set when it is present and not blank. For example,
				// ismodeprotected="x" keeps the stored modus even if the row has a "modus" column.
				final boolean ismodeprotected=s!=null && s.trim().length()!=0;
				s=element.getAttributeValue("isquelleprotected");
				final boolean isquelleprotected=s!=null && s.trim().length()!=0;
				if(!ismodeprotected && m.containsKey("modus")) {
					dtaAtf.data.modus.fromExternalString((String)m.get("modus"));
				}
				if(!isquelleprotected && m.containsKey("kategorie")) {
					dtaAtf.data.kategorie.fromExternalString((String)m.get("kategorie"));
				}
				// These columns are copied only when the row contains them, so missing columns
				// leave the cached values in place.
				if(m.containsKey("formel")) {
					dtaAtf.data.formel.fromExternalString((String)m.get("formel"));
				}
				if(m.containsKey("werte")) {
					dtaAtf.data.werte.fromExternalString((String)m.get("werte"));
				}
				if(m.containsKey("updatemode")) {
					dtaAtf.data.updatemode.fromExternalString((String)m.get("updatemode"));
				}
			} else if(dtaAtf.pKey.fieldName.toString().startsWith(freeFieldPrefix)){
				// frei definierte Felder
				if(m.containsKey("datatyp")) {
					dtaAtf.data.datatyp.fromExternalString((String)m.get("datatyp"));
				}
				if(m.containsKey("len")) {
					dtaAtf.data.len.fromExternalString((String)m.get("len"));
				}
				if(m.containsKey("scale")) {
					dtaAtf.data.scale.fromExternalString((String)m.get("scale"));
				}
				if(m.containsKey("dateformat")) {
					dtaAtf.data.dateformat.fromExternalString((String)m.get("dateformat"));
				}
				// Free fields always end up with an empty modus and category "Formel", whatever
				// the row says.
				dtaAtf.data.modus.fromExternalString("");
				dtaAtf.data.kategorie.fromExternalString("Formel");
				if(m.containsKey("formel")) {
					dtaAtf.data.formel.fromExternalString((String)m.get("formel"));
				}
			} else
				throw new ImportException((String)m.get("tabname")+"-"+(String)m.get("fieldname"),"Feldnamen müssen mit \""+fixedFieldPrefix+"\" oder \""+freeFieldPrefix+"\" beginnen.");
		}

		// The extension record's key is copied only after the branches above have set the field
		// key, so both records share it.
		dtaAtfEx.pKey.copyFrom(dtaAtf.pKey);
		dtaAtfEx.data.bemerkung.fromExternalString((String)m.get("bemerkung"));

		// For an Import-mode tableau, a Dialog tableau must exist. Its absence raises
		// ImportAbortException rather than the per-record ImportException.
		if(dtaAnlTab.data.applmode.toString().trim().equals("Import")) {
			final DtaAnlTab dtaAnlDlgTab=CtrlAnl.getDtaAnlTab(dc.cacheManager,dc.user.getBuckrParams(),dc.user.getManHH(),
					"Dialog");
			if(dtaAnlDlgTab==null) {
				throw new ImportAbortException(null,"Für den Import ist ein Dialog-Tableau erforderlich.");
			}
		}

		result[0]=dtaAtf;
		result[2]=dtaAtfEx;
		result[3]=dtaAnlTab;
		return result;
	}

	@Override
	public Object processExportRecord(final Object[] data) throws Exception {
		// The export input order is tableau at index 0, field at 1 and extension at 2. This
		// differs from the slot order of the import result.
		final DtaAnlTab dtaAnlTab=(DtaAnlTab)data[0];
		final DtaAnlTabField dtaAtf=(DtaAnlTabField)data[1];
		final DtaAnlTabFieldExt dtaAtfExt=(DtaAnlTabFieldExt)data[2];
		// A LinkedHashMap keeps the columns in insertion order. That order matches the indices
		// built in createRecordDescriptorList.
		final LinkedHashMap<String, String> result=new LinkedHashMap<>();

		result.put(dtaAnlTab.data.applid.getDbFieldName(), dtaAnlTab.data.applid.toString().trim());
		result.put(dtaAnlTab.data.applmode.getDbFieldName(), dtaAnlTab.data.applmode.toString().trim());
		result.put(dtaAtf.pKey.fieldName.getDbFieldName(), dtaAtf.pKey.fieldName.toString().trim());
		result.put(dtaAtf.data.bezeichnung.getDbFieldName(), dtaAtf.data.bezeichnung.toString().trim());
		result.put(dtaAtf.data.datatyp.getDbFieldName(), dtaAtf.data.datatyp.toString().trim());
		result.put(dtaAtf.data.len.getDbFieldName(), dtaAtf.data.len.toString().trim());
		result.put(dtaAtf.data.scale.getDbFieldName(), dtaAtf.data.scale.toString().trim());
		result.put(dtaAtf.data.dateformat.getDbFieldName(), dtaAtf.data.dateformat.toString().trim());
		result.put(dtaAtf.data.modus.getDbFieldName(), dtaAtf.data.modus.toString().trim());
		result.put(dtaAtf.data.updatemode.getDbFieldName(), dtaAtf.data.updatemode.toString().trim());
		result.put(dtaAtf.data.kategorie.getDbFieldName(), dtaAtf.data.kategorie.toString().trim());
		result.put(dtaAtf.data.formel.getDbFieldName(), dtaAtf.data.formel.toString().trim());
		result.put(dtaAtf.data.werte.getDbFieldName(), dtaAtf.data.werte.toString().trim());
		result.put(dtaAtf.data.source.getDbFieldName(), dtaAtf.data.source.toString().trim());
		result.put(dtaAtfExt.data.bemerkung.getDbFieldName(), dtaAtfExt.data.bemerkung.toString().trim());
		
		return result;
	}

	@Override
	public String getImportName() {
		return "Anlagen-Tableaus Neuanlage";
	}

	@Override
	public String getExportName() {
		return "Anlagen-Tableaus";
	}

	@Override
	public int getImportMode() {
		// Value 1 sets only the "new" bit tested in processImportRecord.
		return 1;
	}

	@Override
	public Map<String, Map<Integer,String>> createRecordDescriptorList(final Object... params) {
		// A single sheet keyed by getExportName maps column indices 0 to 14 to database field
		// names. The new records serve only to read those names.
		final Map<String, Map<Integer,String>> result=new LinkedHashMap<>();
		final Map<Integer,String> ird=new LinkedHashMap<>();
		result.put(getExportName(), ird);
		int colIdx=0;

		final DtaAnlTab dtaAnlTab=new DtaAnlTab();
		final DtaAnlTabField dtaAtf=new DtaAnlTabField();
		final DtaAnlTabFieldExt dtaAtfExt=new DtaAnlTabFieldExt();
		ird.put(colIdx++, dtaAnlTab.data.applid.getDbFieldName());
		ird.put(colIdx++, dtaAnlTab.data.applmode.getDbFieldName());
		ird.put(colIdx++, dtaAtf.pKey.fieldName.getDbFieldName());
		ird.put(colIdx++, dtaAtf.data.bezeichnung.getDbFieldName());
		ird.put(colIdx++, dtaAtf.data.datatyp.getDbFieldName());
		ird.put(colIdx++, dtaAtf.data.len.getDbFieldName());
		ird.put(colIdx++, dtaAtf.data.scale.getDbFieldName());
		ird.put(colIdx++, dtaAtf.data.dateformat.getDbFieldName());
		ird.put(colIdx++, dtaAtf.data.modus.getDbFieldName());
		ird.put(colIdx++, dtaAtf.data.updatemode.getDbFieldName());
		ird.put(colIdx++, dtaAtf.data.kategorie.getDbFieldName());
		ird.put(colIdx++, dtaAtf.data.formel.getDbFieldName());
		ird.put(colIdx++, dtaAtf.data.werte.getDbFieldName());
		ird.put(colIdx++, dtaAtf.data.source.getDbFieldName());
		ird.put(colIdx++, dtaAtfExt.data.bemerkung.getDbFieldName());

		return result;
	}

}
