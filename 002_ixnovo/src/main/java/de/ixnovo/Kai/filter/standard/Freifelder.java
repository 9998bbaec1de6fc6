/*
 * Moves free-field definitions between a column map and the DtaFreeItem and DtaFreeItemErw pair.
 * Import builds the key from the user's manHH and the haupttyp, untertyp and name columns, copies
 * each data field whose name is a column, and picks IWRT or IUPD from FreeItemCache. Export writes
 * the same columns in the order createRecordDescriptorList numbers them, so an exported sheet can
 * be read back in.
 */
package de.ixnovo.Kai.filter.standard;

import de.ixnovo.DataItems.B2DataElementItem;
import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.Kai.cache.FreeItemCache;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.data.DtaFreeItem;
import de.ixnovo.Kai.data.DtaFreeItemErw;
import de.ixnovo.Kai.filter.IExportFilter;
import de.ixnovo.Kai.filter.IImportFilter;
import de.ixnovo.Kai.filterCtrl.ImportException;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Freifelddefinitionen. Spalten: haupttyp, untertyp (leer: global), name, die Felder der
 * Definition unter ihren Namen (bezeichnung, datatyp, len, ..., rubrik, ...) und bemerkung.
 */
public class Freifelder implements IImportFilter, IExportFilter {

	@Override
	public Object[] processImportRecord(Object o) throws Exception {
		DialogController dc = DialogController.getInstance();
		Map<?, ?> m = (Map<?, ?>) o;
		DtaFreeItem dta = new DtaFreeItem();
		dta.pKey.typeKey.hauptTypeKey.manHH.copyFrom(dc.user.getManHH());
		dta.pKey.typeKey.hauptTypeKey.haupttyp.fromExternalString(getValue(m, "haupttyp"));
		dta.pKey.typeKey.untertyp.fromExternalString(getValue(m, "untertyp"));
		dta.pKey.name.fromExternalString(getValue(m, "name"));
		// A name that is empty after trimming counts as missing; the error carries an empty key
		// because there is no name to show.
		if (dta.pKey.name.isContentEmpty())
			throw new ImportException("", "Name des Freifelds erforderlich.");
		for (B2DataItem item : dta.data.getFields()) {
			B2DataElementItem element = (B2DataElementItem) item;
			// An absent column leaves the field as constructed, while a column that is present
			// with a null or blank value sets the field to empty.
			if (m.containsKey(element.getFieldName()))
				element.fromExternalString(getValue(m, element.getFieldName()));
		}
		DtaFreeItemErw dtae = new DtaFreeItemErw();
		dtae.pKey.copyFrom(dta.pKey);
		dtae.data.bemerkung.fromExternalString(getValue(m, "bemerkung"));

		// Mode 3 allows both cases, so there is no mode check here; the cache alone decides
		// between a new record and an update.
		String opCode = dc.cacheManager.get(FreeItemCache.class).get(dta.pKey) == null ? "IWRT" : "IUPD";
		return new Object[] {dta, opCode, dtae};
	}

	private static String getValue(Map<?, ?> m, String column) {
		Object value = m.get(column);
		return value == null ? "" : value.toString().trim();
	}

	@Override
	public Object processExportRecord(Object[] data) throws Exception {
		// Expects the definition at index 0 and its extension at index 1.
		DtaFreeItem dta = (DtaFreeItem) data[0];
		DtaFreeItemErw dtae = (DtaFreeItemErw) data[1];
		LinkedHashMap<String, String> result = new LinkedHashMap<>();
		result.put("haupttyp", dta.pKey.typeKey.hauptTypeKey.haupttyp.toString().trim());
		result.put("untertyp", dta.pKey.typeKey.untertyp.toString().trim());
		result.put("name", dta.pKey.name.toString().trim());
		for (B2DataItem item : dta.data.getFields()) {
			B2DataElementItem element = (B2DataElementItem) item;
			// Data fields are written with toExternalString, while the key fields and bemerkung
			// use toString.
			result.put(element.getFieldName(), element.toExternalString().trim());
		}
		result.put("bemerkung", dtae.data.bemerkung.toString().trim());
		return result;
	}

	@Override
	public Map<String, Map<Integer, String>> createRecordDescriptorList(Object... params) {
		Map<String, Map<Integer, String>> result = new LinkedHashMap<>();
		Map<Integer, String> ird = new LinkedHashMap<>();
		// Numbering starts at 0: haupttyp is 0, untertyp 1, name 2, the data fields follow from 3,
		// and bemerkung comes last at 3 plus the number of data fields.
		int colIdx = 0;
		ird.put(colIdx++, "haupttyp");
		ird.put(colIdx++, "untertyp");
		ird.put(colIdx++, "name");
		for (B2DataItem item : new DtaFreeItem().data.getFields())
			ird.put(colIdx++, ((B2DataElementItem) item).getFieldName());
		ird.put(colIdx++, "bemerkung");
		result.put(getExportName(), ird);
		return result;
	}

	@Override
	public String getImportName() {
		return "Freifelder Neuanlage";
	}

	@Override
	public String getExportName() {
		return "Freifelder";
	}

	@Override
	public int getImportMode() {
		return 3;
	}
}
