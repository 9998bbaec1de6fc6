/*
 * Turns a column map into a new DtaInv. Column names are trimmed and lower-cased first, so every
 * later lookup uses lower case. nummer is validated before any field is set, spalten copies the
 * plain columns, and "#name" columns feed the free items before their formulas run. An INVGET
 * request then decides between IWRT and IUPD against the import mode; with mode 1, an existing
 * number is rejected.
 */
package de.ixnovo.Kai.filter.standard;

import de.ixnovo.DataItems.B2DataElementItem;
import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.cache.RubrikCache;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.client.freeitemsdef.FidMethods;
import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.Kai.filter.IImportFilter;
import de.ixnovo.Kai.filterCtrl.ImportException;
import de.ixnovo.Kai.formatter.IInvNumFormatter;
import de.ixnovo.Kai.formatter.InvNumFormatterFactory;
import de.ixnovo.Kai.freeItems.FormelParser;
import de.ixnovo.Kai.freeItems.FreeItem;
import de.ixnovo.halloServer.messages.B3MessageGetRequest;
import de.ixnovo.halloServer.messages.B3MessageGetResponse;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Inventargüter. Die Spalten heißen wie im Inventar-Import des Servers (Groß-/Kleinschreibung
 * egal): BucKr, nummer, fremdschluessel, bezeichnung, beschreibung, haupttyp, untertyp, invMuster,
 * orgeinheit, UEinheit, Standort1..3, kzAbgang, datumZugang, datumAbgang (dd.MM.yyyy), menge,
 * einheit, grundabgang; "#NAME" ist der Wert des Freifelds NAME. Nur neue Inventargüter.
 */
public class Inventar implements IImportFilter {

	/** Spalten, deren Werte in Großbuchstaben übernommen werden */
	private static final Set<String> GROSS = Set.of("haupttyp", "untertyp", "orgeinheit", "ueinheit", "standort1", "standort2", "standort3",
		"kzabgang", "einheit");

	@Override
	public Object[] processImportRecord(Object o) throws Exception {
		DialogController dc = DialogController.getInstance();
		Map<String, String> m = new LinkedHashMap<>();
		((Map<?, ?>) o).forEach((k, v) -> {
			// Null keys are dropped and null values become empty strings. " Nummer " and "NUMMER"
			// both land on "nummer", and if both occur, the later one in the source map's order
			// wins.
			if (k != null)
				m.put(k.toString().trim().toLowerCase(), v == null ? "" : v.toString().trim());
		});

		DtaInv dta = new DtaInv();
		dta.pKey.manHH.copyFrom(dc.user.getManHH());
		String nummer = m.getOrDefault("nummer", "");
		if (nummer.isEmpty())
			throw new ImportException("", "Inventarnummer erforderlich.");
		// An empty BucKr column skips the check. Otherwise the upper-cased value must equal the
		// trimmed haushalt of the user's manHH, so "abc" passes when haushalt is ABC.
		String buckr = m.getOrDefault("buckr", "").toUpperCase();
		if (!buckr.isEmpty() && !buckr.equals(dta.pKey.manHH.haushalt.toString().trim()))
			throw new ImportException(nummer, "Falscher Buchungskreis " + buckr + ".");
		IInvNumFormatter formatter = (IInvNumFormatter) InvNumFormatterFactory.getInstance().getFormatter();
		// The formatter's last error becomes the message for this record.
		if (!formatter.isValidInvNr(nummer))
			throw new ImportException(nummer, formatter.getLastError());
		if (Methods.isInTemplateRange(nummer))
			throw new ImportException(nummer, "Inventar kann nicht als Muster importiert werden.");
		dta.pKey.nummer.fromExternalString(nummer);

		// A missing column leaves the field untouched, while a present but blank column writes an
		// empty string. Conversion errors name the column, for example "Spalte datumzugang: ...".
		for (Map.Entry<String, B2DataElementItem> e : spalten(dta).entrySet()) {
			String value = m.get(e.getKey());
			if (value == null)
				continue;
			try {
				e.getValue().fromExternalString(GROSS.contains(e.getKey()) ? value.toUpperCase() : value);
			} catch (RuntimeException ex) {
				throw new ImportException(nummer, "Spalte " + e.getKey() + ": " + ex.getMessage());
			}
		}

		// Freifelder des Typs mit den Werten der Spalten "#NAME", dann die Formeln
		Map<String, FreeItem> fiMap = new TreeMap<>();
		for (FreeItem fi : FidMethods.getFreeItems(dc.cacheManager, dta, null).values()) {
			// Matches the normalized keys, so free item Farbe reads column "#FARBE" or "#farbe".
			// Every free item enters fiMap, whether or not a column supplies it.
			String value = m.get("#" + fi.getName().trim().toLowerCase());
			if (value != null)
				fi.setStringValue(value);
			fiMap.put(fi.getName(), fi);
		}
		// Formulas run after the column values are set, so computed free items can use them.
		FormelParser fp = new FormelParser();
		fp.init(dta, fiMap, dc.user.getUserID());
		fp.computeAllFormeln(false);
		dta.data.freeItemsData.fromExternalString(FreeItem.freeItemsToXMLString(fiMap,
			dc.cacheManager.get(RubrikCache.class).getAll(dc.user.getManHH())));

		// Bit 1 der Import-Art erlaubt Neuanlagen, Bit 2 Änderungen
		B3MessageGetRequest req = MessageFactory.newGetReq(MessageFactory.getInvReq);
		B3MessageGetResponse resp = MessageFactory.newGetResp(MessageFactory.getInvResp);
		req.pKey.copyFrom(dta.pKey);
		// Only status 0 counts as present; any other status is treated as not present.
		boolean vorhanden = dc.con.anfragen3("INVGET", "IANZ", req, resp) == 0;
		// Mode 1 has bit 2 clear, so an existing item is rejected here.
		if (vorhanden && (getImportMode() & 2) != 2)
			throw new ImportException(nummer, "Inventargut bereits vorhanden.");
		if (!vorhanden && (getImportMode() & 1) != 1)
			throw new ImportException(nummer, "Inventargut nicht vorhanden.");
		return new Object[] {dta, vorhanden ? "IUPD" : "IWRT"};
	}

	/** Spaltenname (klein) -&gt; Feld des Inventarguts */
	private static Map<String, B2DataElementItem> spalten(DtaInv dta) {
		// Keys are lower case to match the normalized columns. ueinheit fills bereich, and
		// standort1 to 3 fill gebaeude, etage and raum. nummer is absent because it is handled
		// before this loop.
		Map<String, B2DataElementItem> result = new LinkedHashMap<>();
		result.put("fremdschluessel", dta.data.fremdschluessel);
		result.put("bezeichnung", dta.data.bez);
		result.put("beschreibung", dta.data.beschreib);
		result.put("haupttyp", dta.data.hauptTyp);
		result.put("untertyp", dta.data.unterTyp);
		result.put("invmuster", dta.data.invMuster);
		result.put("orgeinheit", dta.data.orgEinheit);
		result.put("ueinheit", dta.data.bereich);
		result.put("standort1", dta.data.gebaeude);
		result.put("standort2", dta.data.etage);
		result.put("standort3", dta.data.raum);
		result.put("kzabgang", dta.data.kzAbgang);
		result.put("datumzugang", dta.data.datumZugang);
		result.put("datumabgang", dta.data.datumAbgang);
		result.put("menge", dta.data.menge);
		result.put("einheit", dta.data.einheit);
		result.put("grundabgang", dta.data.grundabgang);
		return result;
	}

	@Override
	public int getImportMode() {
		// Bit 1 only: new items.
		return 1;
	}

	@Override
	public String getImportName() {
		return "Inventargüter Neuanlage";
	}

	@Override
	public String getExportName() {
		return "Inventare";
	}

	@Override
	public Map<String, Map<Integer, String>> createRecordDescriptorList(Object... params) {
		return null;
	}
}
