/*
 * Controller for free field definitions. On a ContextFidQry it loads the fields of a type and its
 * more general levels, grouped by rubric, and opens the selected row in a ContextFid editor. On a
 * ContextFid it saves or deletes the definition. checkFid validates the values and the conflicts
 * with fields on overlapping type levels, and it has a separate import mode. Saving writes the
 * field through FreeItemCache first and then sends its remark as a separate put request.
 */
package de.ixnovo.Kai.client.freeitemsdef;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.swing.JOptionPane;

import org.springframework.stereotype.Component;

import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.Const;
import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.cache.FreeItemCache;
import de.ixnovo.Kai.cache.KeyConverter;
import de.ixnovo.Kai.cache.RubrikCache;
import de.ixnovo.Kai.cache.cacheFilter.CacheFilterModes;
import de.ixnovo.Kai.client.SubCtrl;
import de.ixnovo.Kai.data.DtaFreeItem;
import de.ixnovo.Kai.data.DtaFreeItemErw;
import de.ixnovo.Kai.data.DtaFreeItemErwData;
import de.ixnovo.Kai.data.DtaMandantPKey;
import de.ixnovo.Kai.data.DtaRubrik;
import de.ixnovo.Kai.print.layouts.LayoutStammFreifelder;
import de.ixnovo.ScreenItems2.B2DialogContext;
import de.ixnovo.halloServer.messages.B3MessagePutRequest;
import de.ixnovo.javaPrint.output.Preview;

/**
 * Controller der Freifeld-Definitionen: die Liste eines Typs (ContextFidQry) und die Definition
 * eines Felds (ContextFid). Pruefung einer Definition (checkFid, auch fuer den Import), die
 * freien Suchfeldnummern eines Felds und die belegten Suchfelder eines Typs.
 */
@Component
public class CtrlFid extends SubCtrl {

	/** Kategorien eines Freifelds; leer: freie Eingabe. */
	public static final String[] KATEGORIEN = { "", "Werte", "Werte2", "Formel" };

	public CtrlFid() {
		super(ContextFid.class, ContextFidQry.class);
	}

	// ---------------------------------------------------------------------------------------
	// Pruefungen und Suchfelder
	// ---------------------------------------------------------------------------------------

	/** Schluessel eines Felds in der Pruefungs-Map: Haushalt, Haupttyp, Untertyp, Name. */
	public static String getKey(DtaFreeItem dta) {
		// The parts are joined untrimmed and without separators. Items that are equal in Haushalt,
		// Haupttyp, Untertyp and name get the same key, and that is how checkFid recognises the
		// stored version of the record it is checking.
		return dta.pKey.typeKey.hauptTypeKey.manHH.haushalt.toString() + dta.pKey.typeKey.hauptTypeKey.haupttyp.toString()
				+ dta.pKey.typeKey.untertyp.toString() + dta.pKey.name.toString();
	}

	/**
	 * Zwei Typebenen ueberschneiden sich, wenn die eine allgemeiner ist als die andere oder beide
	 * gleich sind (allgemein "   " umfasst alle Typen, ein Haupttyp seine Untertypen).
	 */
	private static boolean ueberschneiden(DtaFreeItem a, DtaFreeItem b) {
		// Examples: "   " against anything overlaps. "AB"/"   " against "AB"/"X" overlaps, because
		// an empty Untertyp covers all Untertypen. "AB"/"X" against "AB"/"Y" does not overlap, and
		// neither does "AB" against "CD".
		String ha = a.pKey.typeKey.hauptTypeKey.haupttyp.toString().trim(), hb = b.pKey.typeKey.hauptTypeKey.haupttyp.toString().trim();
		String ua = a.pKey.typeKey.untertyp.toString().trim(), ub = b.pKey.typeKey.untertyp.toString().trim();
		if (ha.isEmpty() || hb.isEmpty())
			return true;
		if (!ha.equals(hb))
			return false;
		return ua.isEmpty() || ub.isEmpty() || ua.equals(ub);
	}

	/**
	 * Prueft eine Definition vor dem Schreiben (opCode IWRT, IUPD, IDEL) gegen die uebrigen
	 * Felder des Mandanten in fiMap (Schluessel siehe getKey). Wirft eine Exception mit dem
	 * Grund; im Import (isImport) werden Felder nicht-allgemeiner Ebenen nur bei gleichem Namen
	 * verglichen.
	 */
	public void checkFid(DtaFreeItem dta, DtaFreeItemErwData erw, String opCode, Map<String, DtaFreeItem> fiMap, boolean isImport) throws Exception {
		// The name is checked first. For IDEL the name is the only requirement, and all other
		// checks are skipped.
		String name = dta.pKey.name.toString().trim();
		if (name.isEmpty())
			throw new ServiceException("Name des Freifelds erforderlich.", "edtName");
		if (opCode.equals("IDEL"))
			return;
		// Only ASCII letters, digits and underscore are allowed: "Farbe_2" passes, "Farbe-2"
		// fails.
		if (!name.matches("[A-Za-z0-9_]+"))
			throw new ServiceException("Der Name darf nur Buchstaben, Ziffern und _ enthalten.", "edtName");
		if (dta.data.bezeichnung.toString().trim().isEmpty())
			throw new ServiceException("Bezeichnung des Freifelds erforderlich.", "edtBezeichnung");
		String datatyp = dta.data.datatyp.toString().trim();
		if (!Arrays.asList(Const.fidDataTypes).contains(datatyp))
			throw new ServiceException("Unbekannter Datentyp \"" + datatyp + "\".", "cbxDatentyp");
		// Text, Zahlen and Schlüssel need a length above 0. For Zahlen the scale must lie in
		// 0..len-1, so length 5 allows 0 to 4 decimals.
		int len = dta.data.len.getContent();
		if ((datatyp.equals("Text") || datatyp.equals("Zahlen") || datatyp.equals("Schlüssel")) && len <= 0)
			throw new ServiceException("Bitte eine Länge angeben.", "edtLaenge");
		if (datatyp.equals("Zahlen") && (dta.data.scale.getContent() < 0 || dta.data.scale.getContent() >= len))
			throw new ServiceException("Die Nachkommastellen müssen kleiner als die Länge sein.", "edtScale");
		if (datatyp.equals("Text") && len > 255)
			throw new ServiceException("Texte sind höchstens 255 Zeichen lang.", "edtLaenge");
		String kategorie = dta.data.kategorie.toString().trim();
		// The empty category is valid and means free input.
		if (!Arrays.asList(KATEGORIEN).contains(kategorie))
			throw new ServiceException("Unbekannte Kategorie \"" + kategorie + "\".", "cbxKategorie");
		if (kategorie.equals("Werte") && dta.data.werte.toString().trim().isEmpty())
			throw new ServiceException("Bitte die Werte angeben.", "edtWerte");
		if ((kategorie.equals("Formel") || kategorie.equals("Werte2")) && dta.data.formel.toString().trim().isEmpty())
			throw new ServiceException("Bitte eine Formel angeben.", "edtFormel");
		if (dta.data.rubrik.toString().trim().isEmpty())
			throw new ServiceException("Bitte eine Rubrik wählen.", "cbxRubrik");
		// A missing rubric fails only outside the import. In the import, rubrik may stay null and
		// is passed to the compatibility check as null.
		DtaRubrik rubrik = dc.cacheManager.get(RubrikCache.class).get(KeyConverter.getRubrikKey(dta));
		if (rubrik == null && !isImport)
			throw new ServiceException("Die Rubrik " + dta.data.rubrik.toString().trim() + " ist nicht vorhanden.", "cbxRubrik");
		int suchfeld = dta.data.suchfeldnr.getContent();
		// 0 means no search field, so the valid range is 0 to Const.MAX_SUCHFELD.
		if (suchfeld < 0 || suchfeld > Const.MAX_SUCHFELD)
			throw new ServiceException("Suchfeld 1 bis " + Const.MAX_SUCHFELD + " (0: keins).", "cbxSuchfeld");

		// Compares against every field except the checked object itself and fields on
		// non-overlapping type levels.
		for (DtaFreeItem other : fiMap.values()) {
			if (other == dta || !ueberschneiden(dta, other))
				continue;
			// The stored version of this same record is skipped for updates and imports. For IWRT
			// outside the import it is kept, so the duplicate test below rejects it.
			boolean gleicherSatz = getKey(other).equals(getKey(dta));
			if (gleicherSatz && (isImport || !opCode.equals("IWRT")))
				continue;
			boolean gleicherName = other.pKey.name.toString().trim().equals(name);
			// A field with the same name on an overlapping level is a duplicate when IWRT uses the
			// identical type outside the import. Otherwise it must pass
			// Methods.checkFIDIsCompatible, and the message names the other level as "allgemein"
			// or as "Haupttyp Untertyp".
			if (gleicherName) {
				if (opCode.equals("IWRT") && !isImport && other.pKey.typeKey.isContentEqual(dta.pKey.typeKey))
					throw new ServiceException("Das Freifeld " + name + " ist bereits vorhanden.", "edtName");
				DtaRubrik otherRubrik = dc.cacheManager.get(RubrikCache.class).get(KeyConverter.getRubrikKey(other));
				if (!Methods.checkFIDIsCompatible(other.data, otherRubrik, dta.data, rubrik))
					throw new ServiceException("Das Freifeld " + name + " ist auf einer anderen Ebene ("
							+ (other.pKey.typeKey.hauptTypeKey.haupttyp.toString().trim().isEmpty() ? "allgemein" : other.pKey.typeKey.hauptTypeKey.haupttyp.toString().trim()
									+ " " + other.pKey.typeKey.untertyp.toString().trim()).trim()
							+ ") mit anderem Datentyp oder anderer Länge definiert.", "cbxDatentyp");
			} else if (suchfeld != 0 && other.data.suchfeldnr.getContent() == suchfeld) {
				// A field with a different name may not share a nonzero search number on an
				// overlapping level. 0 never conflicts.
				throw new ServiceException("Das Suchfeld " + suchfeld + " ist bereits durch " + other.pKey.name.toString().trim() + " belegt.", "cbxSuchfeld");
			}
		}
	}

	/** Alle Freifelder des Mandanten (mit Buchungskreis "0000") als Pruefungs-Map. */
	private Map<String, DtaFreeItem> pruefungsMap(DtaMandantPKey manHH) {
		// Keyed by getKey, so a later definition with the same key replaces an earlier one.
		Map<String, DtaFreeItem> result = new TreeMap<String, DtaFreeItem>();
		for (DtaFreeItem fid : FidMethods.getAllFreeItemsDef(manHH, CacheFilterModes.EXTENDEDVIEW).values())
			result.put(getKey(fid), fid);
		return result;
	}

	/**
	 * Die Suchfeldnummern, die ein Feld belegen kann: "0" (keins) und die Nummern, die kein
	 * anderes Feld derselben oder einer ueberschneidenden Typebene belegt.
	 */
	public String[] getAvailableSuchfelder(ContextFid context, String mandant, String buckr, String name, String haupttyp, String untertyp) {
		// self is a stub that carries only the Mandant and the types; it is used for the overlap
		// test alone.
		DtaFreeItem self = new DtaFreeItem();
		self.pKey.typeKey.hauptTypeKey.manHH.copyFrom(KeyConverter.getMandantKey(mandant, buckr));
		self.pKey.typeKey.hauptTypeKey.haupttyp.setContent(haupttyp);
		self.pKey.typeKey.untertyp.setContent(untertyp);
		TreeSet<Integer> belegt = new TreeSet<Integer>();
		// Fields with the same name are skipped, so a field does not block its own number.
		for (DtaFreeItem other : pruefungsMap(KeyConverter.getMandantKey(mandant, buckr)).values())
			if (!other.pKey.name.toString().trim().equals(name.trim()) && ueberschneiden(self, other) && other.data.suchfeldnr.getContent() != 0)
				belegt.add(other.data.suchfeldnr.getContent());
		List<String> result = new ArrayList<String>();
		result.add("0");
		// Example: if numbers 2 and 5 are taken and the edited item currently holds 5, the result
		// keeps 5 but drops 2. context may be null, and then no number is kept back.
		for (int i = 1; i <= Const.MAX_SUCHFELD; i++)
			if (!belegt.contains(i) || (context != null && context.editItem != null && context.editItem.data.suchfeldnr.getContent() == i))
				result.add(String.valueOf(i));
		return result.toArray(new String[0]);
	}

	/** Die belegten Suchfelder eines Typs (mit den allgemeinen und denen des Haupttyps), z. B. "1,4,7". */
	public String getSuchfeldDef(String mandant, String buckr, String haupttyp, String untertyp) {
		// The TreeSet sorts the numbers and drops repeats, so fields with 4, 1, 4 and 7 give
		// "1,4,7".
		TreeSet<Integer> belegt = new TreeSet<Integer>();
		for (DtaFreeItem fid : FidMethods.getFreeItemsDef(dc.cacheManager, mandant, buckr, haupttyp, untertyp, null).values())
			if (fid.data.suchfeldnr.getContent() != 0)
				belegt.add(fid.data.suchfeldnr.getContent());
		StringBuilder sb = new StringBuilder();
		for (Integer nr : belegt)
			sb.append(sb.length() == 0 ? "" : ",").append(nr);
		return sb.toString();
	}

	// ---------------------------------------------------------------------------------------
	// Kontexte
	// ---------------------------------------------------------------------------------------

	@Override
	public void onInitContext(String opecod, B2DialogContext oldContext, B2DialogContext newContext) throws Throwable {
		// The Mandant defaults to the user's and the sort order to "Name". filterModes must run
		// before ladeListe, because it decides whether EXTENDEDVIEW is used for loading.
		if (newContext instanceof ContextFidQry) {
			ContextFidQry context = (ContextFidQry) newContext;
			if (context.manHH.mandant.isContentEmpty())
				context.manHH.copyFrom(dc.user.getManHH());
			if (context.sortText.isContentEmpty())
				context.sortText.setContent("Name");
			filterModes(context);
			ladeListe(context);
		} else if (newContext instanceof ContextFid) {
			ContextFid context = (ContextFid) newContext;
			if (context.cacheFilterModesList == null)
				context.cacheFilterModesList = new ArrayList<CacheFilterModes>();
			// catList gets a fresh copy of KATEGORIEN, so the panel's changes do not touch the
			// constant.
			context.catList = new ArrayList<String>(Arrays.asList(KATEGORIEN));
		}
	}

	@Override
	public void onUpdateContext(String opecod, B2DialogContext oldContext, B2DialogContext newContext) throws Throwable {
		// An update reloads the list with the current modes but does not rerun filterModes; a
		// change of extended takes effect only through "EXT".
		if (newContext instanceof ContextFidQry)
			ladeListe((ContextFidQry) newContext);
	}

	private void filterModes(ContextFidQry context) {
		// The mode is removed first and then added only if extended is set, so repeated calls do
		// not add it twice.
		context.cacheFilterModesList.remove(CacheFilterModes.EXTENDEDVIEW);
		if (context.extended.isTrue())
			context.cacheFilterModesList.add(CacheFilterModes.EXTENDEDVIEW);
	}

	/** Die Felder des Typs und der allgemeineren Ebenen, nach Rubriken gegliedert. */
	private void ladeListe(ContextFidQry context) {
		FreeItemCache cache = dc.cacheManager.get(FreeItemCache.class);
		Map<String, DtaFreeItem> felder = new TreeMap<String, DtaFreeItem>();
		String ht = context.haupttyp.toString(), ut = context.untertyp.toString();
		// Merged in the order general ("   "), Haupttyp, Untertyp. The Untertyp level is loaded
		// only when a Haupttyp is set.
		felder.putAll(cache.getAll(KeyConverter.getUTypeKey(context.manHH, "   ", "   "), context.cacheFilterModesList));
		if (!ht.trim().isEmpty()) {
			felder.putAll(cache.getAll(KeyConverter.getUTypeKey(context.manHH, ht, "   "), context.cacheFilterModesList));
			if (!ut.trim().isEmpty())
				felder.putAll(cache.getAll(KeyConverter.getUTypeKey(context.manHH, ht, ut), context.cacheFilterModesList));
		}
		Map<String, DtaRubrik> rubriken = new TreeMap<String, DtaRubrik>();
		Map<String, Map<String, DtaFreeItem>> jeRubrik = new TreeMap<String, Map<String, DtaFreeItem>>();
		// Rubrics are ordered by their "Position" sort key. jeRubrik is keyed by the trimmed
		// rubric code, so each field can find its rubric.
		for (DtaRubrik r : dc.cacheManager.get(RubrikCache.class).getAll(context.manHH, context.cacheFilterModesList).values()) {
			String key = Methods.getRubrikSortKey(r, "Position");
			rubriken.put(key, r);
			jeRubrik.put(r.pKey.rubrik.toString().trim(), new TreeMap<String, DtaFreeItem>());
		}
		for (DtaFreeItem fid : felder.values()) {
			Map<String, DtaFreeItem> m = jeRubrik.get(fid.data.rubrik.toString().trim());
			// Fields whose rubric is not among the loaded rubrics do not appear in the list.
			if (m != null)
				m.put(FidMethods.getSortKey(fid, context.sortText.toString().trim()), fid);
		}
		context.lines.clear();
		// The old selection is restored only if a field with the same getKey shows up again in an
		// opened rubric. A selected rubric is not restored here.
		B2DataItem alt = context.selectedItem;
		context.selectedItem = null;
		for (DtaRubrik r : rubriken.values()) {
			context.lines.add(r);
			boolean offen = false;
			// An open rubric is matched by the content of its rubric code, not by object identity.
			for (DtaRubrik o : context.openRubrikLines)
				if (o.pKey.rubrik.isContentEqual(r.pKey.rubrik))
					offen = true;
			if (!offen)
				continue;
			// Only the fields of open rubrics are added, each directly after its rubric row.
			for (DtaFreeItem fid : jeRubrik.get(r.pKey.rubrik.toString().trim()).values()) {
				context.lines.add(fid);
				if (alt instanceof DtaFreeItem && getKey((DtaFreeItem) alt).equals(getKey(fid)))
					context.selectedItem = fid;
			}
		}
	}

	/**
	 * mode 1 creates a new field, 2 edits one and 3 only displays one. The view settings are
	 * copied so that the editor sees the same rubrics and modes as the list.
	 */
	private ContextFid neuerFidContext(ContextFidQry qry, int mode, DtaFreeItem fid) {
		ContextFid cf = new ContextFid(dc);
		cf.mode = mode;
		cf.haupttyp.copyFrom(qry.haupttyp);
		cf.untertyp.copyFrom(qry.untertyp);
		cf.extended.copyFrom(qry.extended);
		cf.cacheFilterModesList = new ArrayList<CacheFilterModes>(qry.cacheFilterModesList);
		cf.sortText.copyFrom(qry.sortText);
		cf.editItem = new DtaFreeItem();
		if (fid == null) {
			// A new field gets the query's Mandant and types and defaults to Text with length 50.
			// Its rubric is the selected rubric, or else the first opened one.
			cf.editItem.pKey.typeKey.copyFrom(KeyConverter.getUTypeKey(qry.manHH, qry.haupttyp.toString(), qry.untertyp.toString()));
			cf.editItem.data.datatyp.setContent("Text");
			cf.editItem.data.len.setContent(50);
			cf.editItem.data.musterflag.setContent("N");
			cf.editItem.data.pflichtfeld.setContent(1);
			cf.editItem.data.laptoppflichtfeld.setContent(1);
			// vorbelegt: die Rubrik des gewaehlten bzw. der ersten aufgeklappten Rubrik
			if (qry.selectedItem instanceof DtaRubrik)
				cf.editItem.data.rubrik.copyFrom(((DtaRubrik) qry.selectedItem).pKey.rubrik);
			else if (!qry.openRubrikLines.isEmpty())
				cf.editItem.data.rubrik.copyFrom(qry.openRubrikLines.get(0).pKey.rubrik);
			cf.editErw = new DtaFreeItemErw();
			// The key is copied before a name is entered; speichern copies it again before it
			// sends the remark.
			cf.editErw.pKey.copyFrom(cf.editItem.pKey);
		} else {
			cf.editItem.copyFrom(fid);
			try {
				// If loading the remark throws, an empty one with the field's key is used, so the
				// editor still opens.
				cf.editErw = FidMethods.getExtendedDaten(fid.pKey);
			} catch (RuntimeException e) {
				cf.editErw = new DtaFreeItemErw();
				cf.editErw.pKey.copyFrom(fid.pKey);
			}
		}
		// origItem is a snapshot taken before editing. IUPD takes its Mandant from it and IDEL
		// deletes it.
		cf.origItem = new DtaFreeItem();
		cf.origItem.copyFrom(cf.editItem);
		cf.selectedItem = fid;
		return cf;
	}

	@Override
	public boolean handleContext(String opecod, B2DataItem currentDataItem, Stack<B2DialogContext> contextStack) throws Throwable {
		if (contextStack.peek() instanceof ContextFidQry) {
			ContextFidQry context = (ContextFidQry) contextStack.peek();
			if (opecod.equals("GO")) {
				context.selectedItem = currentDataItem;
			} else if (opecod.equals("RUBR")) {
				if (currentDataItem instanceof DtaRubrik) {
					DtaRubrik rubrik = (DtaRubrik) currentDataItem;
					context.selectedItem = rubrik;
					// removeIf returns true when the rubric was open and closes it; otherwise the
					// rubric is opened. The selection is set again afterwards because ladeListe
					// clears a rubric selection.
					if (!context.openRubrikLines.removeIf(r -> r.pKey.rubrik.isContentEqual(rubrik.pKey.rubrik)))
						context.openRubrikLines.add(rubrik);
					ladeListe(context);
					context.selectedItem = rubrik;
				}
			} else if (opecod.equals("GOGO") || opecod.equals("IANZ") || opecod.equals("IAEN")) {
				if (opecod.equals("GOGO"))
					context.selectedItem = currentDataItem;
				DtaFreeItem fid = context.getSelectedFreeItem();
				if (fid == null) {
					context.getWindow().setStatusText("Bitte ein freies Feld wählen.");
					return true;
				}
				boolean aenderbar = PanelFidQry.isEigenes(fid, context);
				// && binds before ||, so the mode is 2 only for IAEN or GOGO on a field of one's
				// own (isEigenes). IANZ and inherited fields open read-only in mode 3.
				contextStack.push(neuerFidContext(context, opecod.equals("IAEN") && aenderbar || opecod.equals("GOGO") && aenderbar ? 2 : 3, fid));
			} else if (opecod.equals("INEU")) {
				contextStack.push(neuerFidContext(context, 1, null));
			} else if (opecod.equals("IDEL")) {
				DtaFreeItem fid = context.getSelectedFreeItem();
				// The list reloads only after a confirmed and successful delete.
				if (fid != null && loeschen(context, fid)) {
					context.selectedItem = null;
					ladeListe(context);
				}
			} else if (opecod.equals("SORT")) {
				ladeListe(context);
			} else if (opecod.equals("EXT")) {
				filterModes(context);
				// The selection is cleared because the changed modes can change which rows exist.
				context.selectedItem = null;
				ladeListe(context);
			} else if (opecod.equals("DRUC")) {
				new Preview().execute(null, "Freifelder", 1, 1, -1, new LayoutStammFreifelder());
			} else {
				// false leaves an unknown code unhandled; every handled code returns true.
				return false;
			}
			return true;
		}
		if (contextStack.peek() instanceof ContextFid) {
			ContextFid context = (ContextFid) contextStack.peek();
			if (opecod.equals("REFR")) {
				// Datentyp, Kategorie oder Pruefung geaendert: die Maske passt sich an
				return true;
			} else if (opecod.equals("IWRT") || opecod.equals("IUPD")) {
				// The editor closes only after a successful save. On failure it stays open with
				// the reason in the status line.
				if (speichern(context, opecod))
					context.getWindow().popContext();
				return true;
			} else if (opecod.equals("IDEL")) {
				if (loeschen(context, context.origItem))
					context.getWindow().popContext();
				return true;
			}
		}
		return false;
	}

	private boolean speichern(ContextFid context, String opecod) {
		DtaFreeItem dta = context.editItem;
		// The user's Mandant is set first, but IUPD takes the original's Mandant, so the update
		// hits the stored record.
		dta.pKey.typeKey.hauptTypeKey.manHH.copyFrom(dc.user.getManHH());
		if (opecod.equals("IUPD"))
			dta.pKey.typeKey.hauptTypeKey.manHH.copyFrom(context.origItem.pKey.typeKey.hauptTypeKey.manHH);
		try {
			checkFid(dta, context.editErw.data, opecod, pruefungsMap(dc.user.getManHH()), false);
			FreeItemCache cache = dc.cacheManager.get(FreeItemCache.class);
			if (opecod.equals("IWRT"))
				cache.insert(dta);
			else
				cache.update(dta);
			// The remark key is copied again from dta, because the name and type may have been
			// entered after editErw was created.
			context.editErw.pKey.copyFrom(dta.pKey);
			B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putFreeItemErwReq);
			req.getPKeyZeile(0).copyFrom(context.editErw.pKey);
			req.getDataZeile(0).copyFrom(context.editErw.data);
			// A nonzero result means the remark failed. The field itself is already saved, so the
			// method still returns true and only the status line reports the failure.
			if (dc.con.anfragen3("FDEPUT", "IUPD", req, MessageFactory.newPutResp(MessageFactory.putFreeItemErwResp)) != 0)
				context.getWindow().setStatusText("Bemerkung nicht gespeichert: " + dc.con.getMessage());
			else
				context.getWindow().setStatusText(cache.getLastMessage());
			return true;
		} catch (ServiceException e) {
			markieren(context, e);
			context.getWindow().setStatusText(e.getMessage());
		} catch (Exception e) {
			context.getWindow().setStatusText(e.getMessage());
		}
		return false;
	}

	private void markieren(ContextFid context, ServiceException e) {
		// Only messages that contain "Name" mark the name field with 'X'; "Name des Freifelds
		// erforderlich." does, a Bezeichnung message does not.
		if (e.getMessage() != null && e.getMessage().contains("Name"))
			context.editItem.pKey.name.setFAttribut('X');
	}

	private boolean loeschen(B2DialogContext context, DtaFreeItem fid) {
		// Any answer other than Yes, including closing the dialog, cancels without deleting.
		if (JOptionPane.showConfirmDialog(context.getWindow().getDesktopPane(), "Soll das freie Feld " + fid.pKey.name.toString().trim() + " gelöscht werden?",
				"Freies Feld löschen", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION)
			return false;
		try {
			dc.cacheManager.get(FreeItemCache.class).delete(fid.pKey);
			context.getWindow().setStatusText(dc.cacheManager.get(FreeItemCache.class).getLastMessage());
			return true;
		} catch (RuntimeException e) {
			context.getWindow().setStatusText(e.getMessage());
			return false;
		}
	}
}
