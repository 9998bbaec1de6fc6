/*
 * Client controller for fixed-asset bookkeeping. It builds maps of tableau fields (name to
 * AnlTabField) from an application's XML definition plus the stored field settings, and uses them
 * for asset dialogs, the asset list and tableau maintenance. handleContext dispatches operation
 * codes by the type of the context on top of the stack, while onInitContext and onUpdateContext
 * fill newly pushed or refreshed contexts. Tableaus, fields and inventory items go through the
 * server connection dc.con; assets go through the AnlBuProxy of the external application. In both
 * cases a return code of 0 means success. The reconcile, switch and check jobs run under a
 * B2ProgressBar and stop when it is cancelled.
 */
package de.ixnovo.Kai.client.anl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.JOptionPane;

import org.jdom2.Element;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import de.ixnovo.Basics.B2ProgressBar;
import de.ixnovo.DataItems.B2DataElementDecimalItem;
import de.ixnovo.DataItems.B2DataElementIntegerItem;
import de.ixnovo.DataItems.B2DataElementItem;
import de.ixnovo.DataItems.B2DataElementNumericItem;
import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.DataItems.B3DataGroupItem;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.AnlBuProxy;
import de.ixnovo.Kai.Application;
import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.XML;
import de.ixnovo.Kai.cache.AnlTableauFieldCache;
import de.ixnovo.Kai.cache.CacheManager;
import de.ixnovo.Kai.cache.KeyConverter;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.client.SubCtrl;
import de.ixnovo.Kai.client.barcodes.ContextBarcodes;
import de.ixnovo.Kai.client.freeitemsdef.FidMethods;
import de.ixnovo.Kai.client.select.ContextSelect;
import de.ixnovo.Kai.data.DtaAnlTab;
import de.ixnovo.Kai.data.DtaAnlTabField;
import de.ixnovo.Kai.data.DtaAnlTabFieldExt;
import de.ixnovo.Kai.data.DtaAnlTabFieldPKey;
import de.ixnovo.Kai.data.DtaAnlTabPKey;
import de.ixnovo.Kai.data.DtaCountData;
import de.ixnovo.Kai.data.DtaFreeItem;
import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.Kai.data.DtaInvSKey01;
import de.ixnovo.Kai.data.DtaMandantPKey;
import de.ixnovo.Kai.freeItems.AnlTabField;
import de.ixnovo.Kai.freeItems.FormelParser;
import de.ixnovo.Kai.freeItems.FreeItem;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.FreifeldDef;
import de.ixnovo.Kai.print.layouts.LayoutAbgleichListeClient;
import de.ixnovo.Kai.print.layouts.LayoutAnlTabFields;
import de.ixnovo.Kai.print.layouts.LayoutZuordnungsListe;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.shared.enumeration.Zuordnung;
import de.ixnovo.ScreenItems2.B2DialogContext;
import de.ixnovo.halloServer.messages.B3MessageGetRequest;
import de.ixnovo.halloServer.messages.B3MessageGetResponse;
import de.ixnovo.halloServer.messages.B3MessagePutRequest;
import de.ixnovo.halloServer.messages.B3MessagePutResponse;
import de.ixnovo.halloServer.messages.B3MessageQryRequest;
import de.ixnovo.halloServer.messages.B3MessageQryResponse;
import de.ixnovo.javaPrint.output.Preview;

/**
 * Controller der Anlagenbuchhaltung im Client: Felder der Tableaus (AnlTabField-Maps "mAtf"),
 * Anlagen-Dialog (ContextAnlDlg, XML-Masken ContextAnlXmlDlg), Anlagenliste (ContextAnlQry),
 * Pflege der Tableaus (ContextAnlTabQry, ContextAnlTab, ContextAnlTabField) und die Arbeiten der
 * Schnittstelle (Zuordnung, Abgleich, Zuordnungsliste, Umstellung, Pruefung).
 * <p>
 * Sichtbarkeit eines Felds (getAtfMode): A ausgeblendet, B nur Anzeige, C Eingabe, D Pflicht; ein
 * Modus "Z.." nimmt den Wert des gleichnamigen Felds. origin waehlt die Sicht: 1 Suche, 2 Zuordnung,
 * 3 Inventar, 4 Anlage, 0 der Feldmodus.
 */
@Component
public class CtrlAnl extends SubCtrl {

	/**
	 * Injected by Spring and used to look up other Buchungskreise and to build the assignment list
	 * printout.
	 */
	@Autowired
	private ServiceProvider serviceProvider;

	public CtrlAnl() {
		// Passes the six dialog context classes of this controller to the base class.
		super(ContextAnlDlg.class, ContextAnlXmlDlg.class, ContextAnlQry.class, ContextAnlTab.class, ContextAnlTabField.class, ContextAnlTabQry.class);
	}

	// =======================================================================================
	// Tableaus und Felder
	// =======================================================================================

	/**
	 * Das Tableau des Buchungskreises fuer einen Modus ("Dialog", "Export", "Import"; sonst der
	 * Name eines Tableaus); null ohne Anlagenbuchhaltung oder Tableau.
	 */
	public static DtaAnlTab getDtaAnlTab(CacheManager cacheManager, Buchungskreis buckr, DtaMandantPKey manHH, String mode) {
		// Boolean.TRUE.equals treats a null flag as false, so only an explicit true switches asset
		// bookkeeping off.
		if (buckr == null || Boolean.TRUE.equals(buckr.getNoanlbu()))
			return null;
		// Maps the mode to a tableau name: "Export", for example, yields buckr.getExporttab(). Any
		// string other than the three keywords is used as the tableau name itself.
		String tabname = mode.equals("Dialog") ? buckr.getDialogtab() : mode.equals("Export") ? buckr.getExporttab()
				: mode.equals("Import") ? buckr.getImporttab() : mode;
		if (tabname == null || tabname.isBlank())
			return null;
		DtaAnlTabPKey key = KeyConverter.getAnlTableauKey(manHH, tabname.trim());
		DtaAnlTab result = leseTableau(key);
		// If nothing is found and the haushalt of manHH is not "0000", the same name is tried once
		// more under the Mandant with haushalt "0000". The result of that second read is returned
		// as it is, null included.
		if (result == null && !manHH.haushalt.toString().trim().equals("0000"))
			result = leseTableau(KeyConverter.getAnlTableauKey(KeyConverter.getMandantKey(manHH.mandant.toString(), "0000"), tabname.trim()));
		return result;
	}

	private static DtaAnlTab leseTableau(DtaAnlTabPKey key) {
		B3MessageGetRequest req = MessageFactory.newGetReq(MessageFactory.getAnlTabReq);
		B3MessageGetResponse resp = MessageFactory.newGetResp(MessageFactory.getAnlTabResp);
		req.pKey.copyFrom(key);
		// Any non-zero return code from ATBGET, whether the tableau is missing or the call failed,
		// reads as "no tableau".
		if (DialogController.getInstance().con.anfragen3("ATBGET", "IANZ", req, resp) != 0)
			return null;
		// The result's key is the requested key, not one taken from the response; only the data
		// part comes from the server.
		DtaAnlTab result = new DtaAnlTab();
		result.pKey.copyFrom(key);
		result.data.copyFrom(resp.data);
		return result;
	}

	/**
	 * Die Felder eines Tableaus der Anwendung, gewaehlt nach den Kennzeichen der XML-Definition
	 * (ohne Kennzeichen: alle), ergaenzt um die gespeicherten Einstellungen der Felder (dtaFields) und
	 * - mit data - um die freien (Z) und virtuellen (X) Felder des Tableaus.
	 */
	public static Map<String, AnlTabField> createAtfList(String applid, String tableau, boolean pkey, boolean skey, boolean data, boolean queryDisplay,
			Map<String, DtaAnlTabField> dtaFields) {
		// A TreeMap keeps fields sorted by name. getAnlKey and the key splitting in abgleich and
		// checkZuordnungen rely on that order to join and split the key fields.
		Map<String, AnlTabField> result = new TreeMap<String, AnlTabField>();
		// Stored settings are indexed by trimmed field name so that they match the names coming
		// from the XML definition.
		Map<String, DtaAnlTabField> gespeichert = new TreeMap<String, DtaAnlTabField>();
		if (dtaFields != null)
			for (DtaAnlTabField dta : dtaFields.values())
				gespeichert.put(dta.pKey.fieldName.toString().trim(), dta);
		try {
			if (XML.getAnlTabDocument(applid, tableau) != null) {
				// When no selection flag is set, every field of the definition is taken.
				boolean alle = !(pkey || skey || data || queryDisplay);
				for (Element e : XML.getResultList(applid, tableau, "//feld")) {
					// A field is kept if any requested flag has its attribute set to "X". For
					// example, with only pkey=true, a field with isPKey="X" is kept and one with
					// only isData="X" is skipped.
					if (!(alle || pkey && "X".equals(e.getAttributeValue("isPKey")) || skey && "X".equals(e.getAttributeValue("isSKey"))
							|| data && "X".equals(e.getAttributeValue("isData")) || queryDisplay && "X".equals(e.getAttributeValue("isQueryDisplay"))))
						continue;
					AnlTabField atf = new AnlTabField(e);
					DtaAnlTabField dta = gespeichert.get(atf.getName());
					// The stored settings are applied over the XML defaults of the same field.
					if (dta != null)
						atf.updateAnlTabField(dta);
					result.put(atf.getName(), atf);
				}
			}
			// Only with data are the stored free (Z) and virtual (X) fields added, and a name
			// already taken from the XML keeps its XML-based entry.
			if (data)
				for (DtaAnlTabField dta : gespeichert.values()) {
					String name = dta.pKey.fieldName.toString().trim();
					if ((name.startsWith("Z") || name.startsWith("X")) && !result.containsKey(name))
						result.put(name, new AnlTabField(dta));
				}
		} catch (Exception e) {
			// Every failure, including one during the XML lookup, is rethrown unchecked with
			// applid and tableau in the message.
			throw new IllegalStateException("Felder des Tableaus " + applid + "/" + tableau + ": " + e.getMessage(), e);
		}
		return result;
	}

	/** Die Parameter des Buchungskreises zu manHH. */
	private Buchungskreis buckr(DtaMandantPKey manHH) {
		// A null key, or the key of the logged-in user, uses the session's parameters without a
		// service call.
		if (manHH == null || dc.user.getManHH().isContentEqual(manHH))
			return dc.user.getBuckrParams();
		try {
			// Any other Buchungskreis is read through the Mandanten service. A ServiceException
			// yields null, which getDtaAnlTab treats as "no asset bookkeeping".
			Buchungskreis b = serviceProvider.getMandantenService().getBuchungskreis(dc.user.getUser(), manHH.getMandant().trim(), manHH.getBucKr().trim());
			return b == null ? null : serviceProvider.getMandantenService().getBuchungskreisParams(dc.user.getUser(), b);
		} catch (ServiceException e) {
			return null;
		}
	}

	private String applid(DtaAnlTab tab) {
		// The proxy's application id takes precedence; the tableau's applid is used only when the
		// proxy has none. The result is never null and is "" when neither source has a value.
		String applid = AnlBuProxy.getInstance().getApplID();
		if ((applid == null || applid.isBlank()) && tab != null)
			applid = tab.data.applid.toString().trim();
		return applid == null ? "" : applid.trim();
	}

	/**
	 * Der Dialog einer Anlage: die Felder des Tableaus (pkey, skey, data, queryDisplay wie bei
	 * createAtfList; alleFelder nimmt alle Datenfelder hinzu), ihre Sicht origin und, mit anlData,
	 * deren Werte; withFormeln legt den Formelparser an, formatDlg rechnet "Z"-Modi auch fuer
	 * Anzeigefelder aus. null, wenn die Anwendung kein solches Tableau hat.
	 */
	public ContextAnlDlg createAnlContext(DtaMandantPKey manHH, B3DataGroupItem anlData, boolean pkey, boolean skey, boolean data, boolean queryDisplay,
			int origin, String tableau, boolean withFormeln, boolean formatDlg, boolean alleFelder) {
		Buchungskreis buckr = buckr(manHH);
		// The Dialog tableau is always read because it supplies the applid, even when a different
		// tableau is requested.
		DtaAnlTab dialogTab = getDtaAnlTab(dc.cacheManager, buckr, manHH, "Dialog");
		String applid = applid(dialogTab);
		// Without an applid or an XML definition for the requested tableau there is no dialog;
		// callers check for null.
		if (applid.isEmpty() || XML.getAnlTabDocument(applid, tableau) == null)
			return null;
		// Other tableau names are read separately. If no stored tableau exists, dtaFields stays
		// null and only the XML defaults are used.
		DtaAnlTab tab = tableau.equals("Dialog") ? dialogTab : getDtaAnlTab(dc.cacheManager, buckr, manHH, tableau);
		Map<String, DtaAnlTabField> dtaFields = tab == null ? null : dc.cacheManager.get(AnlTableauFieldCache.class).getAll(tab.pKey);
		ContextAnlDlg ctx = new ContextAnlDlg(dc);
		// alleFelder works by forcing the data flag, so the stored Z and X fields are added as
		// well.
		ctx.mAtf = createAtfList(applid, tableau, pkey, skey, data || alleFelder, queryDisplay, dtaFields);
		ctx.origin = origin;
		ctx.formatDlg = formatDlg;
		ctx.xmlFileName = tableau;
		ctx.anlData = anlData;
		// With asset data given, its values are mapped into the freshly built field map before any
		// formula setup.
		if (anlData != null)
			XML.mapAnlDta2Atf(anlData, ctx.mAtf);
		if (withFormeln) {
			// The parser is initialised here on the live field map; rechnen later re-initialises
			// it on a clone before each computation.
			ctx.formelParser = new FormelParser();
			try {
				ctx.formelParser.init(ctx.mAtf, dc.user.getUserID());
			} catch (Exception e) {
				throw new IllegalStateException(e.getMessage(), e);
			}
		}
		return ctx;
	}

	/**
	 * Eine XML-Maske (z. B. "/anlbu/searchView.xml") ueber die Felder mAtf; editierbar: Eingaben in
	 * Feldern mit Modus C/D. Die Sicht ist 1 (Suche) fuer Suchmasken, sonst 3 (Inventar).
	 */
	public static ContextAnlXmlDlg createAnlXmlContext(String xmlFile, boolean editierbar, Map<String, AnlTabField> mAtf) {
		// Uses the DialogController singleton because this method is static and has no dc.
		ContextAnlXmlDlg ctx = new ContextAnlXmlDlg(DialogController.getInstance(), xmlFile);
		ctx.mAtf = mAtf;
		ctx.editierbar = editierbar;
		// Case-insensitive test on the file name: "/anlbu/searchView.xml" contains "search" and
		// gets view 1; any other file gets view 3.
		ctx.origin = xmlFile.toLowerCase().contains("search") ? 1 : 3;
		return ctx;
	}

	/** Kopien der Felder (fuer Formelberechnungen, ohne die Werte der Maske zu veraendern). */
	public static Map<String, AnlTabField> cloneAtfMap(Map<String, AnlTabField> mAtf, int origin) {
		Map<String, AnlTabField> result = new TreeMap<String, AnlTabField>();
		// A null map gives an empty map rather than null, so callers can iterate without a check.
		if (mAtf == null)
			return result;
		try {
			for (Map.Entry<String, AnlTabField> e : mAtf.entrySet())
				result.put(e.getKey(), (AnlTabField) e.getValue().clone());
		} catch (CloneNotSupportedException e) {
			// AnlTabField is expected to support cloning, so the checked exception is rethrown
			// unchecked.
			throw new IllegalStateException(e);
		}
		return result;
	}

	/** Uebernimmt die Werte der gleichnamigen Felder von source nach target. */
	public static void copyAtfMapValues(Map<String, AnlTabField> source, Map<String, AnlTabField> target, int origin) {
		if (source == null || target == null)
			return;
		for (Map.Entry<String, AnlTabField> e : source.entrySet()) {
			AnlTabField t = target.get(e.getKey());
			// Only names present in both maps are copied. Values pass through the internal string
			// form, so the target keeps its own item objects and data types.
			if (t != null)
				t.getDataItem().fromInternalString(e.getValue().getDataItem().toInternalString());
		}
	}

	private static boolean leer(AnlTabField atf) {
		B2DataElementItem item = atf.getDataItem();
		// A numeric zero counts as empty, so a required integer field holding 0 fails
		// validateAnlbuFields just like a blank one.
		return item == null || item.isContentEmpty() || item instanceof B2DataElementNumericItem && ((B2DataElementNumericItem) item).isContentZero();
	}

	/** Alle Schluesselfelder sind gefuellt. */
	public static boolean isKeyComplete(Map<String, AnlTabField> mAtf) {
		// View 0 means no field is skipped as hidden; every key field must be filled.
		return isKeyComplete(mAtf, 0);
	}

	/** Alle Schluesselfelder, die in der Sicht origin nicht ausgeblendet sind, sind gefuellt. */
	public static boolean isKeyComplete(Map<String, AnlTabField> mAtf, int origin) {
		// found records whether any key field exists. A map without key fields therefore returns
		// false, not true.
		boolean found = false;
		for (AnlTabField atf : mAtf.values()) {
			if (!atf.isPKey())
				continue;
			found = true;
			// In a real view (origin not 0), a key field hidden there with mode A is not required.
			if (origin != 0 && "A".equals(atf.getMode(origin)))
				continue;
			if (leer(atf))
				return false;
		}
		return found;
	}

	/**
	 * Vervollstaendigt den Schluessel: offene Schluesselteile erfragt die Anwendung (ANLACTION/GKEY),
	 * sofern sie es kann; sonst bleiben sie leer und die Anwendung vergibt sie beim Anlegen.
	 */
	public static void generateKey(Map<String, AnlTabField> mAtf) {
		// Does nothing if the key is already complete or the proxy is not initialised.
		if (isKeyComplete(mAtf) || !AnlBuProxy.getInstance().isInitialized())
			return;
		B3MessagePutRequest req = AnlBuProxy.getInstance().createPutReq(mAtf);
		B3MessageGetResponse resp = AnlBuProxy.getInstance().createGetResp();
		// On a non-zero return code from GKEY the map is left unchanged, so the open key parts
		// stay empty.
		if (AnlBuProxy.getInstance().anfragen3("ANLACTION", "GKEY", req, resp) == 0) {
			Map<String, AnlTabField> keys = new TreeMap<String, AnlTabField>();
			// Only key fields that are still empty receive values from the response, so key parts
			// the user entered are not overwritten.
			for (Map.Entry<String, AnlTabField> e : mAtf.entrySet())
				if (e.getValue().isPKey() && leer(e.getValue()))
					keys.put(e.getKey(), e.getValue());
			XML.mapAnlDta2Atf(resp.data, keys);
		}
	}

	/** Der Schluessel einer Anlage zum Anzeigen ("1000-4711-0"). */
	public static String getPrintKey(Map<String, AnlTabField> mAtf) {
		return Methods.getAnlPrintKey(mAtf, null);
	}

	/** Der Schluessel einer Anlage im Inventar (anlkey): die Schluesselfelder hintereinander. */
	public static String getAnlKey(Map<String, AnlTabField> mAtf) {
		// Key fields are joined in map order with no separator, each in its external form. For
		// example, "1000", "4711" and "0" give "100047110". abgleich and checkZuordnungen split
		// such a key back using each item's extLen.
		StringBuilder sb = new StringBuilder();
		for (AnlTabField atf : mAtf.values())
			if (atf.isPKey())
				sb.append(atf.getDataItem().toExternalString());
		return sb.toString();
	}

	/** Die Bemerkung eines Tableau-Felds (ATEGET); leer, wenn es keine gibt. */
	public static DtaAnlTabFieldExt getExtendetDaten(DtaAnlTabFieldPKey pKey) {
		// The result always carries the requested key; its data keeps default content when ATEGET
		// fails.
		DtaAnlTabFieldExt result = new DtaAnlTabFieldExt();
		result.pKey.copyFrom(pKey);
		B3MessageGetRequest req = MessageFactory.newGetReq(MessageFactory.getAnlTabFieldsErwReq);
		B3MessageGetResponse resp = MessageFactory.newGetResp(MessageFactory.getAnlTabFieldsErwResp);
		req.pKey.copyFrom(pKey);
		if (DialogController.getInstance().con.anfragen3("ATEGET", "IANZ", req, resp) == 0)
			result.data.copyFrom(resp.data);
		return result;
	}

	/**
	 * Ein virtuelles Feld ("X") uebernimmt Datentyp und Format seiner Quelle: eines allgemeinen
	 * Freifelds oder eines Grunddatenfelds des Inventars.
	 */
	public static void initAnlTabXField(DialogController dc, DtaAnlTabField dta) throws Exception {
		// The source names the field the virtual field copies its format from; a blank source is
		// rejected before any lookup.
		String source = dta.data.source.toString().trim();
		if (source.isEmpty())
			throw new Exception("Quelle erforderlich.");
		// General free item definitions of the user's Mandant and Buchungskreis are searched
		// first. The first name match copies all format attributes, and the label only when the
		// field has none, so an entered label is kept.
		for (DtaFreeItem fid : FidMethods.getFreeItemsDef(dc.cacheManager, dc.user.getMandantString(), dc.user.getBucKreisString(), "   ", "   ", null)
				.values()) {
			if (fid.pKey.name.toString().trim().equals(source)) {
				dta.data.datatyp.copyFrom(fid.data.datatyp);
				dta.data.len.copyFrom(fid.data.len);
				dta.data.scale.copyFrom(fid.data.scale);
				dta.data.withthousandseparator.copyFrom(fid.data.withthousandseparator);
				dta.data.withleadingzeroes.copyFrom(fid.data.withleadingzeroes);
				dta.data.blankwhenzeroes.copyFrom(fid.data.blankwhenzeroes);
				dta.data.withsign.copyFrom(fid.data.withsign);
				dta.data.keyformat.copyFrom(fid.data.keyformat);
				dta.data.fillchar.copyFrom(fid.data.fillchar);
				dta.data.alignment.copyFrom(fid.data.alignment);
				dta.data.dateformat.copyFrom(fid.data.dateformat);
				if (dta.data.bezeichnung.isContentEmpty())
					dta.data.bezeichnung.copyFrom(fid.data.bezeichnung);
				return;
			}
		}
		// Next come the inventory base-data fields: a null datatype becomes "Text", and a null
		// length or scale becomes 0. The date format and label are set only when the source
		// provides them.
		for (FreifeldDef ffd : Methods.createGrunddatenFreifeldDefs(dc.user.getBuckrParams())) {
			if (source.equals(ffd.getName())) {
				dta.data.datatyp.setContent(ffd.getDatatyp() == null ? "Text" : ffd.getDatatyp());
				dta.data.len.setContent(ffd.getLen() == null ? 0 : ffd.getLen());
				dta.data.scale.setContent(ffd.getScale() == null ? 0 : ffd.getScale());
				if (ffd.getDateformat() != null)
					dta.data.dateformat.setContent(ffd.getDateformat());
				if (dta.data.bezeichnung.isContentEmpty() && ffd.getBezeichnung() != null)
					dta.data.bezeichnung.setContent(ffd.getBezeichnung());
				return;
			}
		}
		// handleTabField shows this message in the status line and keeps the field dialog open.
		throw new Exception("Quelle \"" + source + "\" ist weder ein allgemeines Freifeld noch ein Grunddatenfeld.");
	}

	/** Suchtext eines Tableau-Felds fuer den Filter der Feldliste (gross geschrieben). */
	public static String getFilterText(ContextAnlTab context, DtaAnlTabField field) {
		StringBuilder sb = new StringBuilder();
		// The parts are joined with '|' so that a filter term can match any of them. For example,
		// a field named Z01 with category Formel yields a text starting "Z01|", with "FORMEL"
		// among its parts.
		sb.append(field.pKey.fieldName.toString().trim()).append('|').append(field.data.bezeichnung.toString().trim()).append('|')
				.append(field.data.datatyp.toString().trim()).append('|').append(field.data.kategorie.toString().trim()).append('|')
				.append(field.data.formel.toString().trim()).append('|').append(field.data.werte.toString().trim()).append('|')
				.append(field.data.source.toString().trim());
		String modus = field.data.modus.toString().trim();
		// Appends the readable text of the field's mode from modesAndRefs, so searching for
		// "EINGABE" finds fields with mode C.
		if (!modus.isEmpty() && context != null && context.modesAndRefs != null && context.modesAndRefs.get(modus) != null)
			sb.append('|').append(context.modesAndRefs.get(modus));
		return sb.toString().toUpperCase();
	}

	/** Die Modi der Felder mit Text; dazu die Felder "Z..", deren Wert den Modus bestimmt. */
	public Map<String, String> getModesAndRefs(Map<String, DtaAnlTabField> fields) {
		// A LinkedHashMap keeps A to D first, followed by the Z fields in the iteration order of
		// the given field map.
		Map<String, String> result = new LinkedHashMap<String, String>();
		result.put("A", "ausgeblendet");
		result.put("B", "nur Anzeige");
		result.put("C", "Eingabe");
		result.put("D", "Pflichteingabe");
		if (fields != null)
			for (DtaAnlTabField f : fields.values()) {
				String name = f.pKey.fieldName.toString().trim();
				// Each Z field becomes a selectable mode whose key is its own name; getAtfMode
				// resolves such a mode to that field's value.
				if (name.startsWith("Z"))
					result.put(name, "wie Feld " + name + " (" + f.data.bezeichnung.toString().trim() + ")");
			}
		return result;
	}

	// =======================================================================================
	// Felder im Dialog
	// =======================================================================================

	/** Die Sichtbarkeit eines Felds in der Sicht origin (siehe Klassenbeschreibung). */
	public String getAtfMode(AnlTabField atf, int origin, Map<String, AnlTabField> mAtf) {
		String mode = atf.getMode(origin);
		// A field without a mode in this view defaults to C, which means input.
		if (mode == null || mode.isEmpty())
			mode = "C";
		// A "Z.." mode takes the trimmed value of the field with that name, clamped by string
		// comparison: "" becomes "A", "E" becomes "D", "B" stays "B". If no such field exists, the
		// text "Z.." is returned as is; getFelder then shows the field and isEditierbar treats it
		// as not editable.
		if (mode.startsWith("Z") && mAtf != null) {
			AnlTabField zField = mAtf.get(mode);
			if (zField != null) {
				mode = zField.getStringValue() == null ? "" : zField.getStringValue().trim();
				if (mode.compareTo("A") < 0)
					mode = "A";
				else if (mode.compareTo("D") > 0)
					mode = "D";
			}
		}
		return mode;
	}

	/** Prueft die Pflichtfelder (Modus D); die Meldung zum ersten leeren, sonst null. */
	public String validateAnlbuFields(Map<String, AnlTabField> mAtf) {
		for (AnlTabField atf : mAtf.values()) {
			// Always evaluated in view 0, and only the first empty required field in name order is
			// reported.
			if (getAtfMode(atf, 0, mAtf).equals("D") && leer(atf)) {
				// Marks the item with the 'X' F-attribute, the same mark this controller sets on
				// other missing inputs.
				atf.getDataItem().setFAttribut('X');
				return "Feld \"" + atf.getBezeichnung() + "\" erforderlich.";
			}
		}
		return null;
	}

	/** Die Felder einer XML-Maske, die in ihrer Sicht nicht ausgeblendet sind. */
	public List<AnlTabField> getFelder(ContextAnlXmlDlg context) {
		List<AnlTabField> result = new ArrayList<AnlTabField>();
		if (context.mAtf != null)
			for (AnlTabField atf : context.mAtf.values())
				if (!getAtfMode(atf, context.origin, context.mAtf).equals("A"))
					result.add(atf);
		return result;
	}

	public boolean isEditierbar(ContextAnlXmlDlg context, AnlTabField atf) {
		String mode = getAtfMode(atf, context.origin, context.mAtf);
		// Three conditions must all hold: the mask is editable, the resolved mode is C or D, and
		// the field is not a formula field (category "Formel").
		return context.editierbar && (mode.equals("C") || mode.equals("D")) && !"Formel".equals(atf.getKategorie());
	}

	/** Die Spalten der Anlagenliste: die Anzeigefelder des Dialog-Tableaus. */
	public List<AnlTabField> getQueryDisplayFields(ContextAnlQry context) {
		// Only the query-display flag is set, so the columns are the fields marked isQueryDisplay
		// in the Dialog tableau.
		Map<String, AnlTabField> m = dialogFelder(context.manHH, false, false, true);
		return new ArrayList<AnlTabField>(m.values());
	}

	private Map<String, AnlTabField> dialogFelder(DtaMandantPKey manHH, boolean pkey, boolean data, boolean queryDisplay) {
		// A null key falls back to the user's current Mandant and haushalt.
		if (manHH == null)
			manHH = dc.user.getManHH();
		// Built in view 4 without formulas. A missing Dialog tableau gives an empty map, so
		// callers simply loop over nothing.
		ContextAnlDlg ctx = createAnlContext(manHH, null, pkey, false, data, queryDisplay, 4, "Dialog", false, false, false);
		return ctx == null ? new TreeMap<String, AnlTabField>() : ctx.mAtf;
	}

	/** Der Schluessel (anlkey) einer Anlage aus einer Antwortzeile der Anwendung. */
	private String anlKeyOf(B3DataGroupItem anl) {
		// Builds a fresh map of key fields on every call.
		Map<String, AnlTabField> keys = dialogFelder(dc.user.getManHH(), true, false, false);
		for (AnlTabField atf : keys.values())
			atf.getDataItem().fromExternalString("");
		XML.mapAnlDta2Atf(anl, keys);
		return getAnlKey(keys);
	}

	/** Der Barcode einer Anlage: ihr Schluessel. */
	public String getAnlBarcode(B3DataGroupItem anl) {
		return anlKeyOf(anl).trim();
	}

	/** Die Zahl der Inventargueter, die einer Anlage zugeordnet sind. */
	public int getInventarCount(B3DataGroupItem anl) {
		String key = anlKeyOf(anl);
		// A blank key means the asset cannot be identified; it counts as having no inventory, and
		// no query is sent.
		if (key.trim().isEmpty())
			return 0;
		B3MessageQryRequest req = MessageFactory.newQryReq(MessageFactory.qryInvReq);
		B3MessageQryResponse resp = MessageFactory.newQryResp(MessageFactory.qryCountResp);
		DtaInvSKey01 sKey = (DtaInvSKey01) req.sKey;
		sKey.manHH.copyFrom(dc.user.getManHH());
		// The two placeholders of ZUORDNUNG are filled in the order given by zuordnungWerte:
		// applid first, then the key.
		sKey.whereKlausel.setContent(ZUORDNUNG);
		sKey.setWerte(zuordnungWerte(key));
		// A failed count query reads as 0, so the asset shows no inventory lines.
		if (dc.con.anfragen3("INVQRY", "CNT", req, resp) != 0)
			return 0;
		return ((DtaCountData) resp.getZeile(0)).count.getContent();
	}

	/** Die Inventargueter einer Anlage (Werte: zuordnungWerte). */
	private static final String ZUORDNUNG = "i.aapplid=? and i.anlkey=?";

	private static List<String> zuordnungWerte(String key) {
		// The order must match the placeholders "i.aapplid=? and i.anlkey=?": the proxy's applid,
		// then the trimmed key.
		return List.of(AnlBuProxy.getInstance().getApplID().trim(), key.trim());
	}

	/** Die Inventargueter einer Where-Klausel mit den Werten ihrer Platzhalter (INVQRY/IQRY, alle Seiten). */
	private List<DtaInv> inventare(String where, List<String> werte) {
		B3MessageQryRequest req = MessageFactory.newQryReq(MessageFactory.qryInvReq);
		B3MessageQryResponse resp = MessageFactory.newQryResp(MessageFactory.qryInvResp);
		DtaInvSKey01 sKey = (DtaInvSKey01) req.sKey;
		sKey.manHH.copyFrom(dc.user.getManHH());
		sKey.whereKlausel.setContent(where);
		sKey.setWerte(werte);
		List<DtaInv> result = new ArrayList<DtaInv>();
		int rc;
		// Pages are read until an error, an empty page, or a page shorter than the response
		// capacity zeile.length. For example, with capacity 50 and 120 rows, pages of 50, 50 and
		// 20 are read, and the loop stops after the third. The token from each response continues
		// the query.
		while ((rc = dc.con.anfragen3("INVQRY", "IQRY", req, resp)) == 0 && resp.count.getContent() > 0) {
			for (int i = 0; i < resp.count.getContent(); i++)
				result.add((DtaInv) resp.getZeile(i).clone());
			if (resp.count.getContent() < resp.zeile.length)
				break;
			req.token.copyFrom(resp.token);
		}
		// An error on any page throws, and the rows already collected are discarded.
		if (rc != 0)
			throw new IllegalStateException(dc.con.getMessage());
		return result;
	}

	/** Die Bedingung der Inventarsuche zur gewaehlten Zuordnung (leer: keine), wie im Stapel. */
	public String getAnlBuWhere(ContextSelect contextSelect) {
		// An unknown or empty selection gives "", meaning no condition. Otherwise the enum name
		// selects the clause from Application.zuordnungWhere.
		Zuordnung z = Zuordnung.fromString(contextSelect.zuordnung.toString());
		return z == null ? "" : Application.zuordnungWhere(z.name());
	}

	/**
	 * Setzt die Zuordnung der Inventargueter zur Anlage mAtf: "X" zugeordnet (Schluessel), "K" mit
	 * Koppelnummer (der Schluessel wird spaeter zur Anlage), "?" fehlgeschlagen (nur die Batch-Nummer).
	 * vorhanden: die Anlage bestand bereits; pruefen: ein Inventargut darf noch keiner anderen Anlage
	 * zugeordnet sein.
	 */
	public void setZuordnungStatus(Vector<DtaInv> vInv, Map<String, AnlTabField> mAtf, String batchNum, String status, boolean vorhanden, boolean pruefen)
			throws Exception {
		// The key is built once from mAtf and used for every inventory item.
		String key = getAnlKey(mAtf);
		String applid = AnlBuProxy.getInstance().getApplID();
		for (DtaInv inv : vInv) {
			// With pruefen, an item already linked to a different non-empty key aborts the loop;
			// items written before it stay written.
			if (pruefen && !inv.data.anlkey.isContentEmpty() && !inv.data.anlkey.toString().trim().equals(key.trim()))
				throw new Exception("Inventargut " + inv.pKey.nummer.toExternalString().trim() + " ist bereits der Anlage "
						+ inv.data.anlkey.toString().trim() + " zugeordnet.");
			// Every status clears the no-asset flag and sets the current application id.
			inv.data.noaAnlBu.setContent(false);
			inv.data.applid.setContent(applid);
			if (status.equals("X")) {
				inv.data.anlkey.setContent(key);
				inv.data.iskoppelnummer.setContent(false);
				inv.data.batchnum.setContent("");
			} else if (status.equals("K")) {
				inv.data.anlkey.setContent(key);
				inv.data.iskoppelnummer.setContent(true);
				inv.data.batchnum.setContent(batchNum == null ? "" : batchNum);
			} else {
				// Any status other than "X" or "K" leaves anlkey and the coupling flag untouched
				// and only records the batch number.
				inv.data.batchnum.setContent(batchNum == null ? "" : batchNum);
			}
			B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putInvReq);
			req.getPKeyZeile(0).copyFrom(inv.pKey);
			req.getDataZeile(0).copyFrom(inv.data);
			// Each item is written separately with INVPUT/IUPD, and the first failure throws with
			// the server message.
			if (dc.con.anfragen3("INVPUT", "IUPD", req, MessageFactory.newPutResp(MessageFactory.putInvResp)) != 0)
				throw new Exception(dc.con.getMessage());
		}
	}

	/**
	 * Die Felder einer Anlage aus ihren Inventarguetern: Felder mit Quelle nehmen den Wert des
	 * Freifelds bzw. Inventarfelds des ersten Inventarguts, additive Zahlenfelder die Summe aller;
	 * danach werden die Formeln berechnet.
	 */
	public Map<String, AnlTabField> mapInvList2Atf(Vector<DtaInv> vInv, Map<String, AnlTabField> atfMap) {
		// Works on a clone, so atfMap keeps its values; an empty or null list returns the clone
		// unchanged.
		Map<String, AnlTabField> result = cloneAtfMap(atfMap, 0);
		if (vInv == null || vInv.isEmpty())
			return result;
		try {
			List<Map<String, FreeItem>> freifelder = new ArrayList<Map<String, FreeItem>>();
			// freifelder holds one free-item map per inventory item, at the same index as in vInv.
			for (DtaInv inv : vInv)
				freifelder.add(FidMethods.getFreeItems(dc.cacheManager, inv, null));
			for (AnlTabField atf : result.values()) {
				String source = atf.getSource() == null ? "" : atf.getSource().trim();
				// Fields without a source keep the values they had in atfMap.
				if (source.isEmpty())
					continue;
				// Only decimal and integer fields can be additive; any other field, even one
				// marked additive, takes its value from the first item.
				if (atf.isAdditiv() && (atf.getDataItem() instanceof B2DataElementDecimalItem || atf.getDataItem() instanceof B2DataElementIntegerItem)) {
					BigDecimal summe = BigDecimal.ZERO;
					for (int i = 0; i < vInv.size(); i++) {
						String v = wert(vInv.get(i), freifelder.get(i), source);
						if (v != null && !v.isBlank())
							summe = summe.add(new BigDecimal(v.trim().replace(".", "").replace(',', '.')));
					}
					if (atf.getDataItem() instanceof B2DataElementDecimalItem)
						((B2DataElementDecimalItem) atf.getDataItem()).setContent(summe);
					else
						((B2DataElementIntegerItem) atf.getDataItem()).setContent(summe.intValue());
				} else {
					String v = wert(vInv.get(0), freifelder.get(0), source);
					// A source found on neither the free items nor the inventory data gives null,
					// and the field keeps its value.
					if (v != null)
						atf.getDataItem().fromExternalString(v);
				}
			}
			// Formulas see the first item's free items, plus the result fields, which replace any
			// free item of the same name.
			Map<String, FreeItem> alle = new TreeMap<String, FreeItem>(freifelder.get(0));
			alle.putAll(result);
			FormelParser fp = new FormelParser();
			fp.init(vInv.get(0), alle, dc.user.getUserID());
			fp.computeAllFormeln(false);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
		return result;
	}

	private static String wert(DtaInv inv, Map<String, FreeItem> freifelder, String source) {
		// A free item of that name wins. Otherwise the inventory record is searched for a data
		// item with that name, and null means neither exists.
		FreeItem fi = freifelder.get(source);
		if (fi != null)
			return fi.getDataItem().toExternalString().trim();
		B2DataElementItem item = inv.deepSearchItemByName(source, true);
		return item == null ? null : item.toExternalString().trim();
	}

	// =======================================================================================
	// Arbeiten der Schnittstelle (B2ProgressBar)
	// =======================================================================================

	/**
	 * Abgleich: die Inventargueter mit Anlage, die seit dem Datum (yyyyMMdd) geaendert wurden, gegen
	 * ihre Anlage; Abweichungen der Felder mit Abgleichmodus werden gelistet und - ausser im
	 * Testmodus - die automatischen ("A") in die Anlage geschrieben.
	 * params: Formatter, DtaMandantPKey, Boolean testModus, String Datum.
	 */
	public Object anlagenAbgleich(B2ProgressBar sender, Object[] params) throws Exception {
		// params[2] is the test flag, where null counts as false, and params[3] is the date in
		// yyyyMMdd.
		boolean test = Boolean.TRUE.equals(params[2]);
		String datum = (String) params[3];
		B3MessageQryRequest req = MessageFactory.newQryReq(MessageFactory.qryInvReq);
		DtaInvSKey01 sKey = (DtaInvSKey01) req.sKey;
		sKey.listArt.setContent("Änderung");
		sKey.kennzDatumVon.setContent("von");
		sKey.datumVon.setContent(datum == null ? "" : datum);
		// Selects linked items (anlkey not blank) of the current application, excluding
		// coupling-number entries, whose key is not yet an asset.
		String where = "i.anlkey<>' ' and i.aapplid=? and (i.iskoppelnummer is null or i.iskoppelnummer<>'X')";
		sKey.manHH.copyFrom(dc.user.getManHH());
		sKey.whereKlausel.setContent(where);
		sKey.setWerte(List.of(AnlBuProxy.getInstance().getApplID().trim()));
		B3MessageQryResponse resp = MessageFactory.newQryResp(MessageFactory.qryInvResp);
		List<DtaInv> liste = new ArrayList<DtaInv>();
		int rc;
		// Same paging as inventare, but an error throws a plain Exception.
		while ((rc = dc.con.anfragen3("INVQRY", "IQRY", req, resp)) == 0 && resp.count.getContent() > 0) {
			for (int i = 0; i < resp.count.getContent(); i++)
				liste.add((DtaInv) resp.getZeile(i).clone());
			if (resp.count.getContent() < resp.zeile.length)
				break;
			req.token.copyFrom(resp.token);
		}
		if (rc != 0)
			throw new Exception(dc.con.getMessage());
		if (liste.isEmpty())
			return "Keine geänderten Inventargüter mit Anlage seit " + datum + ".";
		// Key, data and display fields of the Dialog tableau; each item is compared against a
		// clone of this map.
		Map<String, AnlTabField> felder = dialogFelder(dc.user.getManHH(), true, true, true);
		// A LinkedHashMap keeps the items in query order for the printed list.
		Map<DtaInv, AnlChangeSet> changes = new LinkedHashMap<DtaInv, AnlChangeSet>();
		sender.setProgressRange(0, liste.size());
		int n = 0;
		for (DtaInv inv : liste) {
			// Cancelling returns at once; assets already updated for earlier items stay updated.
			if (sender.isCancelled())
				return "Vorgang abgebrochen.";
			sender.setProgressValue(++n);
			// abgleich does not throw; a failure is recorded in the set it returns.
			AnlChangeSet set = abgleich(inv, felder, test);
			if (!set.isEmpty())
				changes.put(inv, set);
		}
		if (changes.isEmpty())
			return n + " Inventargüter geprüft, keine Abweichungen.";
		// A preview is shown only when some item has a difference.
		new Preview().execute(null, "Anlagenabgleich", 1, 1, -1,
				new LayoutAbgleichListeClient(sender, changes, test, test ? "Testlauf, die Anlagen wurden nicht geändert." : null));
		return n + " Inventargüter geprüft, " + changes.size() + " mit Abweichungen.";
	}

	private AnlChangeSet abgleich(DtaInv inv, Map<String, AnlTabField> felder, boolean test) {
		AnlChangeSet result = new AnlChangeSet();
		try {
			// Each item works on its own clone, so nothing carries over between items.
			Map<String, AnlTabField> anlage = cloneAtfMap(felder, 0);
			// Splits the stored anlkey back into the key fields in name order, each taking up to
			// its extLen characters. For example, "10004711" with widths 4 and 4 gives "1000" and
			// "4711"; a key that is too short leaves the later fields empty.
			String key = inv.data.anlkey.toString();
			for (AnlTabField atf : anlage.values()) {
				if (!atf.isPKey())
					continue;
				int len = Math.min(key.length(), atf.getDataItem().extLen());
				atf.getDataItem().fromExternalString(key.substring(0, len));
				key = key.substring(len);
			}
			// The print key is set before the read, so an error entry can still name the asset.
			result.setAnlkey(getPrintKey(anlage));
			B3MessageGetRequest req = AnlBuProxy.getInstance().createGetReq(anlage);
			B3MessageGetResponse resp = AnlBuProxy.getInstance().createGetResp();
			if (AnlBuProxy.getInstance().anfragen3("ANLGET", "IANZ", req, resp) != 0)
				throw new Exception("Anlage " + inv.data.anlkey.toString().trim() + ": " + AnlBuProxy.getInstance().getMessage());
			XML.mapAnlDta2Atf(resp.data, anlage);
			// The label is made of the non-key display fields, joined with single spaces.
			StringBuilder bez = new StringBuilder();
			for (AnlTabField atf : anlage.values())
				if (!atf.isPKey() && atf.isQueryDisplay())
					bez.append(atf.getStringValue().trim()).append(' ');
			result.setAnlbez(bez.toString().trim());
			Vector<DtaInv> v = new Vector<DtaInv>();
			v.add(inv);
			// Recomputes the fields from this one inventory item; sources and formulas are applied
			// over the values just read.
			Map<String, AnlTabField> berechnet = mapInvList2Atf(v, anlage);
			Map<String, AnlTabField> aenderung = new TreeMap<String, AnlTabField>();
			for (AnlTabField atf : berechnet.values()) {
				// Only fields with an update mode take part in the comparison.
				String mode = atf.getUpdateMode();
				if (mode == null || mode.isBlank())
					continue;
				// Compares the trimmed strings of the value read and the computed value; the clone
				// has the same names, so the lookup finds the field.
				String alt = anlage.get(atf.getName()).getStringValue().trim();
				String neu = atf.getStringValue().trim();
				if (!alt.equals(neu)) {
					result.add(new AnlChangeItem(atf.getName(), atf.getDataItem().getFieldName(), atf.getBezeichnung(), mode, alt, neu));
					// Mode "A" changes are written to the asset; any other mode, such as "M", is
					// only listed.
					if (mode.equals("A"))
						aenderung.put(atf.getName(), atf);
				}
			}
			// Only the "A" fields are overwritten in the map read from the application, so all
			// other fields are written back with the application's own values.
			if (!test && !aenderung.isEmpty()) {
				for (AnlTabField atf : anlage.values())
					if (aenderung.containsKey(atf.getName()))
						atf.getDataItem().fromInternalString(aenderung.get(atf.getName()).getDataItem().toInternalString());
				B3MessagePutRequest put = AnlBuProxy.getInstance().createPutReq(anlage);
				if (AnlBuProxy.getInstance().anfragen3("ANLPUT", "IUPD", put, AnlBuProxy.getInstance().createPutResp()) != 0)
					throw new Exception(AnlBuProxy.getInstance().getMessage());
			}
		} catch (Exception e) {
			// On failure the unsplit anlkey stands in for a missing print key, and the set is
			// flagged with the message.
			if (result.getAnlkey() == null || result.getAnlkey().isEmpty())
				result.setAnlkey(inv.data.anlkey.toString().trim());
			result.setErrorOccured(true);
			result.setMessage(e.getMessage());
		}
		return result;
	}

	/** Druckt die Zuordnungsliste (Anlagen mit ihren Inventarguetern). params: Formatter. */
	public Object printZuordnungsListe(B2ProgressBar sender, Object[] params) throws Exception {
		new Preview().execute(null, "Zuordnungsliste", 1, 1, -1,
				new LayoutZuordnungsListe(serviceProvider, dc.user.getUser(), dc.user.getBuckrParams(), (message, count, total) -> {
					sender.setCaption(message);
					sender.setProgressRange(0, total);
					sender.setProgressValue(count);
				}));
		return "Zuordnungsliste erstellt.";
	}

	/**
	 * Umstellung der Anlagenbuchhaltung: alle zugeordneten Inventargueter einer anderen Anwendung
	 * werden der neuen Anwendung zugeordnet (die Schluessel bleiben). params: Formatter, applid.
	 */
	public Object switchAnlBu(B2ProgressBar sender, Object[] params) throws Exception {
		// params[1] is the new application id.
		String neu = ((String) params[1]).trim();
		// Takes every linked item whose applid differs, coupling-number entries included. Only
		// applid is changed; the keys stay.
		List<DtaInv> liste = inventare("i.anlkey<>' ' and i.aapplid<>?", List.of(neu));
		sender.setProgressRange(0, liste.size());
		int n = 0;
		for (DtaInv inv : liste) {
			if (sender.isCancelled())
				return n + " Inventargüter umgestellt, Vorgang abgebrochen.";
			inv.data.applid.setContent(neu);
			B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putInvReq);
			req.getPKeyZeile(0).copyFrom(inv.pKey);
			req.getDataZeile(0).copyFrom(inv.data);
			// The first failed write throws with the item number; earlier items stay switched.
			if (dc.con.anfragen3("INVPUT", "IUPD", req, MessageFactory.newPutResp(MessageFactory.putInvResp)) != 0)
				throw new Exception(inv.pKey.nummer.toExternalString().trim() + ": " + dc.con.getMessage());
			sender.setProgressValue(++n);
		}
		return n + " Inventargüter auf " + neu + " umgestellt.";
	}

	/**
	 * Prueft die Zuordnungen: gibt es die Anlage jedes zugeordneten Inventarguts noch? Liefert die
	 * Zahl der ungueltigen Zuordnungen. params: Formatter.
	 */
	public Object checkZuordnungen(B2ProgressBar sender, Object[] params) throws Exception {
		// Same selection as the reconcile job, without the date limit.
		List<DtaInv> liste = inventare("i.anlkey<>' ' and i.aapplid=? and (i.iskoppelnummer is null or i.iskoppelnummer<>'X')",
				List.of(AnlBuProxy.getInstance().getApplID().trim()));
		// Only key fields are requested, so every entry of the cloned map below takes a slice of
		// the key.
		Map<String, AnlTabField> felder = dialogFelder(dc.user.getManHH(), true, false, false);
		// Results are cached per untrimmed key, so each asset is read only once, however many
		// items point to it.
		Map<String, Boolean> geprueft = new TreeMap<String, Boolean>();
		List<String> ungueltig = new ArrayList<String>();
		sender.setProgressRange(0, liste.size());
		int n = 0;
		for (DtaInv inv : liste) {
			if (sender.isCancelled())
				return "Vorgang abgebrochen.";
			sender.setProgressValue(++n);
			String key = inv.data.anlkey.toString();
			Boolean ok = geprueft.get(key);
			if (ok == null) {
				Map<String, AnlTabField> anlage = cloneAtfMap(felder, 0);
				String rest = key;
				for (AnlTabField atf : anlage.values()) {
					int len = Math.min(rest.length(), atf.getDataItem().extLen());
					atf.getDataItem().fromExternalString(rest.substring(0, len));
					rest = rest.substring(len);
				}
				// The asset counts as existing exactly when ANLGET returns 0; any error therefore
				// counts as invalid.
				ok = AnlBuProxy.getInstance().anfragen3("ANLGET", "IANZ", AnlBuProxy.getInstance().createGetReq(anlage),
						AnlBuProxy.getInstance().createGetResp()) == 0;
				geprueft.put(key, ok);
			}
			if (!ok)
				ungueltig.add(inv.pKey.nummer.toExternalString().trim() + " (" + key.trim() + ")");
		}
		if (ungueltig.isEmpty())
			return n + " Zuordnungen geprüft, alle gültig.";
		// At most ten invalid items are named, with ", ..." when there are more.
		return n + " Zuordnungen geprüft, " + ungueltig.size() + " ohne Anlage: " + String.join(", ", ungueltig.subList(0, Math.min(10, ungueltig.size())))
				+ (ungueltig.size() > 10 ? ", ..." : "");
	}

	// =======================================================================================
	// Kontexte
	// =======================================================================================

	@Override
	public void onInitContext(String opecod, B2DialogContext oldContext, B2DialogContext newContext) throws Throwable {
		if (newContext instanceof ContextAnlTabQry) {
			ladeTableaus((ContextAnlTabQry) newContext);
		} else if (newContext instanceof ContextAnlTab) {
			ContextAnlTab context = (ContextAnlTab) newContext;
			// The three application modes offered for a tableau; they match the keywords of
			// getDtaAnlTab.
			context.applModes = new String[] { "Dialog", "Export", "Import" };
			initTab(context);
		} else if (newContext instanceof ContextAnlTabField) {
			ContextAnlTabField context = (ContextAnlTabField) newContext;
			// The filter list is created only once and kept across re-initialisation.
			if (context.cacheFilterModesList == null)
				context.cacheFilterModesList = new ArrayList<>();
		} else if (newContext instanceof ContextAnlQry) {
			ContextAnlQry context = (ContextAnlQry) newContext;
			// The asset list defaults to the user's current Mandant and haushalt.
			if (context.manHH == null)
				context.manHH = dc.user.getManHH();
		}
	}

	@Override
	public void onUpdateContext(String opecod, B2DialogContext oldContext, B2DialogContext newContext) throws Throwable {
		// Only the tableau list and the tableau dialog reload on update; other contexts keep their
		// state.
		if (newContext instanceof ContextAnlTabQry)
			ladeTableaus((ContextAnlTabQry) newContext);
		else if (newContext instanceof ContextAnlTab)
			initTab((ContextAnlTab) newContext);
	}

	private void ladeTableaus(ContextAnlTabQry context) {
		B3MessageQryRequest req = MessageFactory.newQryReq(MessageFactory.qryAnlTabReq);
		B3MessageQryResponse resp = MessageFactory.newQryResp(MessageFactory.qryAnlTabResp);
		req.sKey.copyFrom(dc.user.getManHH());
		// The previous selection is remembered and cleared, so that after reload it points to the
		// new object with the same key, or stays null.
		context.tableaus.clear();
		DtaAnlTab alt = context.selectedItem;
		context.selectedItem = null;
		int rc;
		while ((rc = dc.con.anfragen3("ATBQRY", "IQRY", req, resp)) == 0 && resp.count.getContent() > 0) {
			for (int i = 0; i < resp.count.getContent(); i++) {
				DtaAnlTab tab = new DtaAnlTab();
				tab.copyFrom(resp.getZeile(i));
				context.tableaus.add(tab);
				// Entries are matched by key content because the reloaded objects are new
				// instances.
				if (alt != null && alt.pKey.isContentEqual(tab.pKey))
					context.selectedItem = tab;
			}
			if (resp.count.getContent() < resp.zeile.length)
				break;
			req.token.copyFrom(resp.token);
		}
		// On error the rows already loaded stay in the list, and the message goes to the status
		// line when a window exists.
		if (rc != 0 && context.getWindow() != null)
			context.getWindow().setStatusText(dc.con.getMessage());
	}

	private void initTab(ContextAnlTab context) {
		// Mode 1 is a new tableau that has no stored fields yet; otherwise its fields come from
		// the field cache.
		Map<String, DtaAnlTabField> felder = context.mode == 1 ? null : dc.cacheManager.get(AnlTableauFieldCache.class).getAll(context.editItem.pKey);
		context.modesAndRefs = getModesAndRefs(felder);
		String applid = context.editItem.data.applid.toString().trim();
		context.anlbuUpdModes = null;
		// Update modes are offered only when the application class reports canAnlagenAbgleich;
		// otherwise the field stays null.
		if (!applid.isEmpty() && kann(applid, "canAnlagenAbgleich")) {
			context.anlbuUpdModes = new LinkedHashMap<Object, String>();
			context.anlbuUpdModes.put("A", "automatisch");
			context.anlbuUpdModes.put("M", "manuell");
		}
		try {
			// If the free items cannot be built, an empty map is used and the dialog still opens.
			context.globalFiMap = FidMethods.createFreeItems(dc.cacheManager, dc.user.getMandantString(), dc.user.getBucKreisString(), "   ", "   ", null);
		} catch (Exception e) {
			context.globalFiMap = new TreeMap<String, FreeItem>();
		}
		// Drops a selected field that no longer belongs to the reloaded fields, for example after
		// it was deleted.
		if (context.selectedItem instanceof DtaAnlTabField && felder != null && !felder.containsValue(context.selectedItem))
			context.selectedItem = null;
	}

	/** Die Anwendung hat die Faehigkeit (statische Methode ihrer Application-Klasse liefert true). */
	private static boolean kann(String applid, String methodName) {
		try {
			// Calls the static no-argument method of "de.ixnovo.<applid>.Application" by
			// reflection. Any failure (class or method missing, exception, non-Boolean result)
			// gives false.
			Object r = Class.forName("de.ixnovo." + applid + ".Application").getMethod(methodName).invoke(null);
			return Boolean.TRUE.equals(r);
		} catch (Throwable e) {
			return false;
		}
	}

	@Override
	public boolean handleContext(String opecod, B2DataItem currentDataItem, Stack<B2DialogContext> contextStack) throws Throwable {
		// Only the top context is handled; a ContextAnlXmlDlg or any other context returns false.
		B2DialogContext top = contextStack.peek();
		if (top instanceof ContextAnlQry)
			return handleAnlQry((ContextAnlQry) top, opecod, currentDataItem, contextStack);
		if (top instanceof ContextAnlDlg)
			return handleAnlDlg((ContextAnlDlg) top, opecod);
		if (top instanceof ContextAnlTabQry)
			return handleTabQry((ContextAnlTabQry) top, opecod, currentDataItem, contextStack);
		if (top instanceof ContextAnlTab)
			return handleTab((ContextAnlTab) top, opecod, currentDataItem, contextStack);
		if (top instanceof ContextAnlTabField)
			return handleTabField((ContextAnlTabField) top, opecod);
		return false;
	}

	// --- Anlagenliste ----------------------------------------------------------------------

	private boolean handleAnlQry(ContextAnlQry context, String opecod, B2DataItem currentDataItem, Stack<B2DialogContext> contextStack) throws Exception {
		if (opecod.equals("GO")) {
			// A click only selects rows that belong to the current result list.
			if (currentDataItem instanceof B3DataGroupItem && context.result.contains(currentDataItem))
				context.selectedItem = (B3DataGroupItem) currentDataItem;
		} else if (opecod.equals("IGO")) {
			if (currentDataItem instanceof DtaInv)
				context.getWindow().setStatusText("Inventargut " + ((DtaInv) currentDataItem).pKey.nummer.toExternalString().trim());
		} else if (opecod.equals("GOGO") || opecod.equals("IANZ") || opecod.equals("IAEN")) {
			// GOGO selects the clicked row and opens it; IANZ and IAEN open the current selection.
			if (opecod.equals("GOGO") && currentDataItem instanceof B3DataGroupItem && context.result.contains(currentDataItem))
				context.selectedItem = (B3DataGroupItem) currentDataItem;
			if (context.selectedItem == null)
				return true;
			// Opens with key and data fields in view 4 and with formulas.
			ContextAnlDlg dlg = createAnlContext(context.manHH, context.selectedItem, true, false, true, false, 4, "Dialog", true, false, false);
			if (dlg == null) {
				context.getWindow().setStatusText("Kein Dialog-Tableau der Anlagenbuchhaltung.");
				return true;
			}
			B3MessageGetRequest req = AnlBuProxy.getInstance().createGetReq(dlg.mAtf);
			B3MessageGetResponse resp = AnlBuProxy.getInstance().createGetResp();
			// Re-reads the asset from the application. On failure the dialog still opens with the
			// listed values, and the message is shown.
			if (AnlBuProxy.getInstance().anfragen3("ANLGET", "IANZ", req, resp) == 0)
				XML.mapAnlDta2Atf(resp.data, dlg.mAtf);
			else
				context.getWindow().setStatusText(AnlBuProxy.getInstance().getMessage());
			// IAEN gives mode 1 only if the application allows creating assets in the dialog;
			// every other case gives mode 3.
			dlg.mode = opecod.equals("IAEN") && AnlBuProxy.getInstance().canDialogNeuanlage() ? 1 : 3;
			dlg.infoCaption = "Anlagegut " + getPrintKey(dlg.mAtf);
			contextStack.push(dlg);
		} else if (opecod.equals("INVL")) {
			B3DataGroupItem anl = context.selectedItem;
			// Only assets that have an entry in invLines toggle, and MORE adds entries only for
			// assets with inventory. A null entry loads the list; a loaded list is set back to
			// null.
			if (anl != null && context.invLines.containsKey(anl)) {
				if (context.invLines.get(anl) != null)
					context.invLines.put(anl, null);
				else
					context.invLines.put(anl, inventare(ZUORDNUNG, zuordnungWerte(anlKeyOf(anl))));
			}
		} else if (opecod.equals("MORE")) {
			// Further pages need the search context that started the query.
			if (context.contextAnlSKey == null)
				return true;
			B3MessageQryRequest req = AnlBuProxy.getInstance().createQryReq(context.contextAnlSKey.mAtf);
			B3MessageQryResponse resp = AnlBuProxy.getInstance().createQryResp();
			req.token.copyFrom(context.token);
			if (AnlBuProxy.getInstance().anfragen3("ANLQRY", "IQRY", req, resp) == 0) {
				for (int i = 0; i < resp.count.getContent(); i++) {
					B3DataGroupItem anl = resp.getZeile(i);
					context.result.add(anl);
					// Sends one count query per row; an asset with at least one inventory item
					// gets a collapsed (null) entry.
					if (getInventarCount(anl) > 0)
						context.invLines.put(anl, null);
				}
				context.token.copyFrom(resp.token);
				// A full page suggests more rows, so the button stays visible.
				context.showMoreButton = resp.count.getContent() == resp.zeile.length;
			} else {
				context.getWindow().setStatusText(AnlBuProxy.getInstance().getMessage());
			}
		} else if (opecod.equals("BARC")) {
			context.getWindow().pushContext(new ContextBarcodes());
		} else {
			// Unknown codes return false.
			return false;
		}
		return true;
	}

	// --- Anlagen-Dialog --------------------------------------------------------------------

	private boolean handleAnlDlg(ContextAnlDlg context, String opecod) throws Exception {
		// UP is returned unhandled.
		if (opecod.equals("UP"))
			return false;
		if (opecod.equals("REFR")) {
			rechnen(context);
		} else if (opecod.equals("ANLS")) {
			// Required fields are checked first; formulas run only on valid input, just before
			// ANLPUT.
			String msg = validateAnlbuFields(context.mAtf);
			if (msg != null) {
				context.getWindow().setStatusText(msg);
				return true;
			}
			rechnen(context);
			B3MessagePutRequest req = AnlBuProxy.getInstance().createPutReq(context.mAtf);
			B3MessagePutResponse resp = AnlBuProxy.getInstance().createPutResp();
			if (AnlBuProxy.getInstance().anfragen3("ANLPUT", "IUPD", req, resp) == 0) {
				// The response data is mapped back, so values set by the application are shown
				// after saving.
				XML.mapAnlDta2Atf(resp.data, context.mAtf);
				context.getWindow().setStatusText("Anlagegut gespeichert.");
			} else {
				context.getWindow().setStatusText(AnlBuProxy.getInstance().getMessage());
			}
		} else {
			// Aktion an die Anlagenbuchhaltung weiterreichen
			B3MessagePutRequest req = AnlBuProxy.getInstance().createPutReq(context.mAtf);
			B3MessageGetResponse resp = AnlBuProxy.getInstance().createGetResp();
			// Any other code is sent as the operation of ANLACTION. On success the response is
			// mapped into the fields and the formulas are recomputed.
			if (AnlBuProxy.getInstance().anfragen3("ANLACTION", opecod, req, resp) != 0) {
				context.getWindow().setStatusText(AnlBuProxy.getInstance().getMessage());
				return true;
			}
			XML.mapAnlDta2Atf(resp.data, context.mAtf);
			rechnen(context);
		}
		return true;
	}

	private void rechnen(ContextAnlDlg context) throws Exception {
		// Without a parser (dialog opened without formulas) nothing is computed.
		if (context.formelParser == null)
			return;
		// The parser is re-initialised on a fresh clone each time, and the results are copied back
		// by name in internal string form.
		Map<String, AnlTabField> mAtf = cloneAtfMap(context.mAtf, context.origin);
		context.formelParser.init(mAtf, dc.user.getUserID());
		context.formelParser.computeAllFormeln(false);
		copyAtfMapValues(mAtf, context.mAtf, context.origin);
	}

	// --- Tableaus ----------------------------------------------------------------------------

	private ContextAnlTab tabContext(DtaAnlTab tab, int mode) {
		ContextAnlTab ctx = new ContextAnlTab(dc);
		ctx.mode = mode;
		ctx.editItem = new DtaAnlTab();
		// A new tableau starts with the user's key, the proxy's application id and mode "Dialog".
		if (tab == null) {
			ctx.editItem.pKey.manHH.copyFrom(dc.user.getManHH());
			ctx.editItem.data.applid.setContent(AnlBuProxy.getInstance().getApplID());
			ctx.editItem.data.applmode.setContent("Dialog");
		} else {
			ctx.editItem.copyFrom(tab);
		}
		// origItem is a separate clone, so it keeps the state at opening while editItem changes.
		ctx.origItem = (DtaAnlTab) ctx.editItem.clone();
		return ctx;
	}

	private boolean handleTabQry(ContextAnlTabQry context, String opecod, B2DataItem currentDataItem, Stack<B2DialogContext> contextStack) throws Exception {
		if (opecod.equals("GO")) {
			if (currentDataItem instanceof DtaAnlTab)
				context.selectedItem = (DtaAnlTab) currentDataItem;
		} else if (opecod.equals("GOGO") || opecod.equals("IANZ") || opecod.equals("IAEN")) {
			if (opecod.equals("GOGO") && currentDataItem instanceof DtaAnlTab)
				context.selectedItem = (DtaAnlTab) currentDataItem;
			if (context.selectedItem != null)
				contextStack.push(tabContext(context.selectedItem, opecod.equals("IANZ") ? 3 : 2));
		} else if (opecod.equals("INEU")) {
			contextStack.push(tabContext(null, 1));
		} else if (opecod.equals("IDEL")) {
			if (context.selectedItem == null)
				return true;
			if (JOptionPane.showConfirmDialog(context.getWindow().getDesktopPane(), "Soll das Tableau " + context.selectedItem.pKey.tabname.toString().trim()
					+ " mit seinen Feldern gelöscht werden?", "Anlagen-Tableau löschen", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
				return true;
			B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putAnlTabReq);
			req.getPKeyZeile(0).copyFrom(context.selectedItem.pKey);
			req.getDataZeile(0).copyFrom(context.selectedItem.data);
			// Deletes with ATBPUT/ADEL, sending both key and data.
			if (dc.con.anfragen3("ATBPUT", "ADEL", req, MessageFactory.newPutResp(MessageFactory.putAnlTabResp)) != 0) {
				context.getWindow().setStatusText(dc.con.getMessage());
				return true;
			}
			// Clears the whole cache manager, so no cached field list of the deleted tableau
			// remains.
			dc.cacheManager.clear();
			context.selectedItem = null;
			ladeTableaus(context);
			context.getWindow().setStatusText("Tableau gelöscht.");
		} else if (opecod.equals("DRUC")) {
			if (context.selectedItem != null)
				new Preview().execute(null, "Anlagen-Tableau", 1, 1, -1, new LayoutAnlTabFields(context.selectedItem,
						getModesAndRefs(dc.cacheManager.get(AnlTableauFieldCache.class).getAll(context.selectedItem.pKey))));
		} else {
			return false;
		}
		return true;
	}

	private ContextAnlTabField fieldContext(ContextAnlTab tab, DtaAnlTabField field, int mode) {
		ContextAnlTabField ctx = new ContextAnlTabField(dc);
		ctx.mode = mode;
		ctx.dtaAnlTab = tab.editItem;
		// Separate clones keep edits apart from both the origItem copy and the cached field.
		ctx.editItem = (DtaAnlTabField) field.clone();
		ctx.origItem = (DtaAnlTabField) field.clone();
		// A new field starts with an empty remark. An existing one reads its remark with ATEGET.
		// Either way the remark gets the field's key.
		ctx.editErw = mode == 1 ? new DtaAnlTabFieldExt() : getExtendetDaten(field.pKey);
		ctx.editErw.pKey.copyFrom(field.pKey);
		String name = field.pKey.fieldName.toString().trim();
		ctx.isvirtual = name.startsWith("X");
		// For existing virtual fields the source is protected, since their type was taken from
		// that source when they were created.
		ctx.isquelleprotected = mode != 1 && ctx.isvirtual;
		// Looks up the XML definition of the field by applid, mode and name; a field with no
		// definition has no admin or mode protection.
		Element element = XML.getElement(tab.editItem.data.applid.toString().trim(), tab.editItem.data.applmode.toString().trim(), name);
		ctx.onlyadmin = element != null && "X".equals(element.getAttributeValue("onlyadmin"));
		ctx.ismodeprotected = element != null && element.getChild("visibility") != null;
		// A Z field counts as a control field only if initTab listed it in modesAndRefs; a field
		// created just now is not listed.
		ctx.isControlField = name.startsWith("Z") && tab.modesAndRefs != null && tab.modesAndRefs.containsKey(name);
		ctx.isDialog = tab.editItem.data.applmode.toString().trim().equals("Dialog");
		// Admin-only fields are write-protected for users without the ADMIN right.
		ctx.writeProtected = ctx.onlyadmin && !dc.user.granted(dc.user.getMandantString(), dc.user.getBucKreisString(), 1, de.ixnovo.Kai.UserSession.ADMIN);
		// These maps are shared with the tableau context, not copied.
		ctx.modesAndRefs = tab.modesAndRefs;
		ctx.globalFiMap = tab.globalFiMap;
		ctx.anlbuUpdModes = tab.anlbuUpdModes;
		return ctx;
	}

	private boolean handleTab(ContextAnlTab context, String opecod, B2DataItem currentDataItem, Stack<B2DialogContext> contextStack) throws Exception {
		AnlTableauFieldCache cache = dc.cacheManager.get(AnlTableauFieldCache.class);
		if (opecod.equals("GO")) {
			// Any clicked item becomes the selection; opening only reacts to DtaAnlTabField.
			context.selectedItem = currentDataItem;
		} else if (opecod.equals("APPL") || opecod.equals("FILT")) {
			initTab(context);
		} else if (opecod.equals("GOGO") || opecod.equals("FAEN") || opecod.equals("FANZ")) {
			if (opecod.equals("GOGO"))
				context.selectedItem = currentDataItem;
			// A tableau not yet saved (mode 1) has no fields to open; a tableau opened for display
			// opens its fields in display mode too.
			if (context.mode != 1 && context.selectedItem instanceof DtaAnlTabField)
				contextStack.push(fieldContext(context, (DtaAnlTabField) context.selectedItem, opecod.equals("FANZ") || context.mode == 3 ? 3 : 2));
		} else if (opecod.equals("FNEU")) {
			// The next Z number is the highest numeric suffix plus one, formatted with two digits.
			// For example, Z01, Z07 and ZAB give Z08, and Z99 gives Z100.
			int max = 0;
			for (DtaAnlTabField f : cache.getAll(context.editItem.pKey).values()) {
				String name = f.pKey.fieldName.toString().trim();
				if (name.startsWith("Z"))
					try {
						max = Math.max(max, Integer.parseInt(name.substring(1)));
					} catch (NumberFormatException e) {
						// andere Namen zaehlen nicht
					}
			}
			DtaAnlTabField neu = new DtaAnlTabField();
			neu.pKey.tabKey.copyFrom(context.editItem.pKey);
			neu.pKey.fieldName.setContent(String.format("Z%02d", max + 1));
			// New free fields default to a 20-character text formula field.
			neu.data.datatyp.setContent("Text");
			neu.data.len.setContent(20);
			neu.data.kategorie.setContent("Formel");
			contextStack.push(fieldContext(context, neu, 1));
		} else if (opecod.equals("IWRT")) {
			String applid = context.editItem.data.applid.toString().trim();
			String mode = context.editItem.data.applmode.toString().trim();
			// The tableau name is required; the field is marked and nothing is sent.
			if (context.editItem.pKey.tabname.isContentEmpty()) {
				context.editItem.pKey.tabname.setFAttribut('X');
				context.getWindow().setStatusText("Name des Tableaus erforderlich.");
				return true;
			}
			// Creating needs an XML definition for the chosen application and mode, because the
			// fields are built from it.
			if (applid.isEmpty() || mode.isEmpty() || XML.getAnlTabDocument(applid, mode) == null) {
				context.getWindow().setStatusText("Für diese Anwendung und diesen Modus gibt es keine Tableau-Definition.");
				return true;
			}
			// The tableau is always created under the user's current key.
			context.editItem.pKey.manHH.copyFrom(dc.user.getManHH());
			B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putAnlTabReq);
			req.getPKeyZeile(0).copyFrom(context.editItem.pKey);
			req.getDataZeile(0).copyFrom(context.editItem.data);
			if (dc.con.anfragen3("ATBPUT", "IWRT", req, MessageFactory.newPutResp(MessageFactory.putAnlTabResp)) != 0) {
				context.getWindow().setStatusText(dc.con.getMessage());
				return true;
			}
			java.util.Set<String> fidNames = FidMethods.getFreeItemsDef(dc.cacheManager, dc.user.getMandantString(), dc.user.getBucKreisString(), "   ", "   ", null)
					.keySet();
			// After the tableau is written, each field of the XML definition is inserted into the
			// field cache; the free item names are passed to the conversion.
			for (Element e : XML.getResultList(applid, mode, "//feld"))
				cache.insert(XML.createDtaAnlTabFieldFromXml(context.editItem.pKey, e, fidNames));
			// Switching to mode 2 lets the new tableau's fields be opened and edited.
			context.mode = 2;
			initTab(context);
			context.getWindow().setStatusText("Tableau angelegt.");
		} else if (opecod.equals("IUPD")) {
			B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putAnlTabReq);
			req.getPKeyZeile(0).copyFrom(context.editItem.pKey);
			req.getDataZeile(0).copyFrom(context.editItem.data);
			// Saves with ATBPUT/IUPD; the result only shows in the status line, and the dialog
			// stays open.
			if (dc.con.anfragen3("ATBPUT", "IUPD", req, MessageFactory.newPutResp(MessageFactory.putAnlTabResp)) != 0)
				context.getWindow().setStatusText(dc.con.getMessage());
			else
				context.getWindow().setStatusText("Tableau gespeichert.");
		} else if (opecod.equals("DRUC")) {
			new Preview().execute(null, "Anlagen-Tableau", 1, 1, -1, new LayoutAnlTabFields(context.editItem, context.modesAndRefs));
		} else {
			return false;
		}
		return true;
	}

	private boolean handleTabField(ContextAnlTabField context, String opecod) throws Exception {
		AnlTableauFieldCache cache = dc.cacheManager.get(AnlTableauFieldCache.class);
		// REFR only redisplays.
		if (opecod.equals("REFR"))
			return true;
		if (opecod.equals("IWRT") || opecod.equals("IUPD")) {
			DtaAnlTabField f = context.editItem;
			String kategorie = f.data.kategorie.toString().trim();
			// Checks run in order (label, formula, values), and only the first missing input is
			// marked and reported.
			if (f.data.bezeichnung.isContentEmpty()) {
				f.data.bezeichnung.setFAttribut('X');
				context.getWindow().setStatusText("Bezeichnung erforderlich.");
				return true;
			}
			// Categories "Formel" and "Werte2" need a formula; "Werte" needs a value list.
			if ((kategorie.equals("Formel") || kategorie.equals("Werte2")) && f.data.formel.isContentEmpty()) {
				f.data.formel.setFAttribut('X');
				context.getWindow().setStatusText("Formel erforderlich.");
				return true;
			}
			if (kategorie.equals("Werte") && f.data.werte.isContentEmpty()) {
				f.data.werte.setFAttribut('X');
				context.getWindow().setStatusText("Werte erforderlich.");
				return true;
			}
			try {
				// A new virtual field takes type and format from its source before insertion; an
				// unknown source stops saving with the message.
				if (context.isvirtual && opecod.equals("IWRT"))
					initAnlTabXField(dc, f);
				if (opecod.equals("IWRT"))
					cache.insert(f);
				else
					cache.update(f);
			} catch (Exception e) {
				context.getWindow().setStatusText(e.getMessage());
				return true;
			}
			// The remark takes the field's current key before ATEPUT, and then the dialog closes.
			context.editErw.pKey.copyFrom(f.pKey);
			B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putAnlTabFieldsErwReq);
			req.getPKeyZeile(0).copyFrom(context.editErw.pKey);
			req.getDataZeile(0).copyFrom(context.editErw.data);
			dc.con.anfragen3("ATEPUT", "IUPD", req, MessageFactory.newPutResp(MessageFactory.putAnlTabFieldsErwResp));
			context.getWindow().popContext();
			return true;
		}
		if (opecod.equals("IDEL")) {
			if (JOptionPane.showConfirmDialog(context.getWindow().getDesktopPane(), "Soll das Feld " + context.origItem.pKey.fieldName.toString().trim()
					+ " gelöscht werden?", "Feld löschen", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
				return true;
			try {
				// Deletes by the key of origItem, so the key at opening is used even if the name
				// was edited.
				cache.delete(context.origItem.pKey);
			} catch (Exception e) {
				context.getWindow().setStatusText(e.getMessage());
				return true;
			}
			context.getWindow().popContext();
			return true;
		}
		return false;
	}
}
