/*
 * Converts between a column map and either DtaHType or DtaUType, chosen by whether untertyp is
 * blank. Import fills key and data, asks the matching cache whether the key exists, and sets IWRT
 * or IUPD according to the import mode bits. Export writes the same four columns, with untertyp
 * empty for main types, so a re-import rebuilds the same kind.
 */
package de.ixnovo.Kai.filter.standard;

import de.ixnovo.Kai.cache.HTypenCache;
import de.ixnovo.Kai.cache.UTypenCache;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.data.DtaHType;
import de.ixnovo.Kai.data.DtaUType;
import de.ixnovo.Kai.filter.IExportFilter;
import de.ixnovo.Kai.filter.IImportFilter;
import de.ixnovo.Kai.filterCtrl.ImportException;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Haupt- und Untertypen. Ein Satz mit leerem untertyp ist ein Haupttyp, sonst ein Untertyp.
 * Spalten: haupttyp, untertyp, bezeichnung, fremdschluessel.
 */
public class Typen implements IImportFilter, IExportFilter {

	/**
	 * Column order shared by export and createRecordDescriptorList.
	 */
	private static final String[] COLUMNS = {"haupttyp", "untertyp", "bezeichnung", "fremdschluessel"};

	@Override
	public Object[] processImportRecord(Object o) throws Exception {
		DialogController dc = DialogController.getInstance();
		Map<?, ?> m = (Map<?, ?>) o;
		String haupttyp = getValue(m, "haupttyp");
		String untertyp = getValue(m, "untertyp");
		// When haupttyp is missing, the error key is the untertyp, which may itself be empty.
		if (haupttyp.isEmpty())
			throw new ImportException(untertyp, "Haupttyp erforderlich.");

		Object[] result = new Object[2];
		boolean vorhanden;
		// A blank value counts as empty after trimming, so an untertyp of "  " yields a main type.
		if (untertyp.isEmpty()) {
			DtaHType dta = new DtaHType();
			dta.pKey.manHH.copyFrom(dc.user.getManHH());
			dta.pKey.haupttyp.fromExternalString(haupttyp);
			dta.data.bezeichnung.fromExternalString(getValue(m, "bezeichnung"));
			dta.data.fremdschluessel.fromExternalString(getValue(m, "fremdschluessel"));
			// Existence is checked in the cache, not on the server; the same holds for subtypes
			// below.
			vorhanden = dc.cacheManager.get(HTypenCache.class).get(dta.pKey) != null;
			result[0] = dta;
		} else {
			DtaUType dta = new DtaUType();
			dta.pKey.hauptTypeKey.manHH.copyFrom(dc.user.getManHH());
			dta.pKey.hauptTypeKey.haupttyp.fromExternalString(haupttyp);
			dta.pKey.untertyp.fromExternalString(untertyp);
			dta.data.bezeichnung.fromExternalString(getValue(m, "bezeichnung"));
			dta.data.fremdschluessel.fromExternalString(getValue(m, "fremdschluessel"));
			vorhanden = dc.cacheManager.get(UTypenCache.class).get(dta.pKey) != null;
			result[0] = dta;
		}
		// Error key, for example "EDV-PC" for haupttyp EDV and untertyp PC, or just "EDV" for a
		// main type.
		String key = untertyp.isEmpty() ? haupttyp : haupttyp + "-" + untertyp;
		// Bit 1 der Import-Art erlaubt Neuanlagen, Bit 2 Änderungen
		if (vorhanden) {
			// Mode 1 lacks bit 2, so an existing type is rejected; the else branch accepts new
			// types.
			if ((getImportMode() & 2) != 2)
				throw new ImportException(key, "Typ bereits vorhanden.");
			result[1] = "IUPD";
		} else {
			if ((getImportMode() & 1) != 1)
				throw new ImportException(key, "Typ nicht vorhanden.");
			result[1] = "IWRT";
		}
		return result;
	}

	private static String getValue(Map<?, ?> m, String column) {
		Object value = m.get(column);
		return value == null ? "" : value.toString().trim();
	}

	@Override
	public Object processExportRecord(Object[] data) throws Exception {
		LinkedHashMap<String, String> result = new LinkedHashMap<>();
		// Anything that is not a DtaHType is cast to DtaUType.
		if (data[0] instanceof DtaHType) {
			DtaHType dta = (DtaHType) data[0];
			result.put(COLUMNS[0], dta.pKey.haupttyp.toString().trim());
			result.put(COLUMNS[1], "");
			result.put(COLUMNS[2], dta.data.bezeichnung.toString().trim());
			result.put(COLUMNS[3], dta.data.fremdschluessel.toString().trim());
		} else {
			DtaUType dta = (DtaUType) data[0];
			result.put(COLUMNS[0], dta.pKey.hauptTypeKey.haupttyp.toString().trim());
			result.put(COLUMNS[1], dta.pKey.untertyp.toString().trim());
			result.put(COLUMNS[2], dta.data.bezeichnung.toString().trim());
			result.put(COLUMNS[3], dta.data.fremdschluessel.toString().trim());
		}
		return result;
	}

	@Override
	public Map<String, Map<Integer, String>> createRecordDescriptorList(Object... params) {
		Map<String, Map<Integer, String>> result = new LinkedHashMap<>();
		Map<Integer, String> ird = new LinkedHashMap<>();
		// Numbers the columns 0 to 3 in COLUMNS order.
		for (int i = 0; i < COLUMNS.length; i++)
			ird.put(i, COLUMNS[i]);
		result.put(getExportName(), ird);
		return result;
	}

	@Override
	public String getImportName() {
		return "Typen Neuanlage";
	}

	@Override
	public String getExportName() {
		return "Typen";
	}

	@Override
	public int getImportMode() {
		// Bit 1 only: new types.
		return 1;
	}
}
