/*
 * Drives four inventory dialogs: the master data with its status steps, the room-by-room counting
 * of one aisle, the count statistics and the site overview. Data enters a context through
 * onInitContext and onUpdateContext, which read from the cache manager, and leaves through the
 * action methods and the handleContext opcodes, which write through the caches or through paged
 * server requests on dc.con. The checks isEroeffnen to isAbschliessen each hold for one status, 0
 * to 3; the step methods do not test the status themselves, and each ends in setzeStatus, which
 * stores the whole edited inventory and reloads the list. Starting fills count lists, counting
 * sets their actual fields, ending copies them into result rows, and closing writes those rows
 * into the inventory items.
 */
package de.ixnovo.Kai.client.abi;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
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
import de.ixnovo.Kai.PojoConverter;
import de.ixnovo.Kai.cache.AbiBereichCache;
import de.ixnovo.Kai.cache.AbiStammCache;
import de.ixnovo.Kai.cache.GangCache;
import de.ixnovo.Kai.cache.KeyConverter;
import de.ixnovo.Kai.cache.RaumListeCache;
import de.ixnovo.Kai.cache.ZaehllisteCache;
import de.ixnovo.Kai.client.SubCtrl;
import de.ixnovo.Kai.client.abiUebersicht.ContextAbiUebersicht;
import de.ixnovo.Kai.client.abiUebersicht.RaumDaten;
import de.ixnovo.Kai.client.gang.ContextGangQry;
import de.ixnovo.Kai.client.gang.ContextGangSelect;
import de.ixnovo.Kai.client.inventar.CtrlInventar;
import de.ixnovo.Kai.data.DtaAbiBereich;
import de.ixnovo.Kai.data.DtaAbiStamm;
import de.ixnovo.Kai.data.DtaAbiStammPKey;
import de.ixnovo.Kai.data.DtaErgListe;
import de.ixnovo.Kai.data.DtaErgListeSKey01;
import de.ixnovo.Kai.data.DtaGang;
import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.Kai.data.DtaInvSKey01;
import de.ixnovo.Kai.data.DtaInvStatistik;
import de.ixnovo.Kai.data.DtaMandant;
import de.ixnovo.Kai.data.DtaRaumListe;
import de.ixnovo.Kai.data.DtaZaehlListe;
import de.ixnovo.Kai.print.layouts.LayoutInventurUebersicht;
import de.ixnovo.Kai.print.layouts.LayoutSachplan;
import de.ixnovo.Kai.print.layouts.LayoutUebersichtInventarStandorte;
import de.ixnovo.ScreenItems2.B2DialogContext;
import de.ixnovo.halloServer.B2Connection;
import de.ixnovo.halloServer.messages.B3MessagePutRequest;
import de.ixnovo.halloServer.messages.B3MessageQryRequest;
import de.ixnovo.halloServer.messages.B3MessageQryResponse;
import de.ixnovo.jGoodies.table.model.XmlTableModel;
import de.ixnovo.javaPrint.output.Preview;

/**
 * Controller der Inventur (ABI): Stammdaten der Inventuren mit Bereichen und Statusschritten
 * (ContextInventur), Raumerfassung eines Gangs (ContextRaumSelect), Zaehlstand (ContextAbiStatistik)
 * und Uebersicht nach Standorten (ContextAbiUebersicht).
 * <p>
 * Statusschritte: eroeffnen (0 → 1); starten (1 → 2) legt die Zaehllisten der Gaenge aus den
 * Inventarguetern ihrer Standorte und der Bereiche der Inventur an; Zaehlung beenden (2 → 3)
 * schreibt die Ergebnisliste aus den Zaehllisten; abschliessen (3 → 4) uebernimmt die gezaehlten
 * Standorte und das Inventurdatum in die Inventargueter und markiert die als Abgang gekennzeichneten.
 */
@Component
public class CtrlAbi extends SubCtrl {

	public CtrlAbi() {
		super(ContextInventur.class, ContextRaumSelect.class, ContextAbiStatistik.class, ContextAbiUebersicht.class);
	}

	// ---------------------------------------------------------------------------------------
	// Ergebnisliste, Bereiche (auch fuer die Drucke)
	// ---------------------------------------------------------------------------------------

	/**
	 * Die Teile der Ergebnisliste einer Inventur: je Gang (Schluessel Gangnummer) der Suchschluessel
	 * seiner Ergebnisse.
	 */
	public static Map<String, DtaErgListeSKey01> getErgHeadMap(B2Connection con, String mandant, String haushalt, String abiNr) {
		B3MessageQryRequest req = MessageFactory.newQryReq(MessageFactory.qryGangReq);
		B3MessageQryResponse resp = MessageFactory.newQryResp(MessageFactory.qryGangResp);
		DtaAbiStammPKey abiKey = new DtaAbiStammPKey();
		abiKey.manHH.copyFrom(KeyConverter.getMandantKey(mandant, haushalt));
		abiKey.abinummer.setContent(abiNr);
		// The query key is only the inventory key (mandant/haushalt plus inventory number), so the
		// aisle rows are not narrowed any further.
		req.sKey.copyFrom(abiKey);
		// A TreeMap keyed by the trimmed aisle number iterates in string order, so aisle "10"
		// comes before "2"; a repeated aisle number keeps the last key built.
		Map<String, DtaErgListeSKey01> result = new TreeMap<String, DtaErgListeSKey01>();
		int rc;
		// Paging: each call fills at most resp.zeile.length rows. A short page ends the loop; a
		// full page copies the response token into the request to fetch the next one. With 50
		// slots and 120 rows the pages are 50, 50 and 20, and the third breaks. With exactly 100
		// rows, a third call returns count 0 and ends the loop with rc 0.
		while ((rc = con.anfragen3("GANGQRY", "IQRY", req, resp)) == 0 && resp.count.getContent() > 0) {
			for (int i = 0; i < resp.count.getContent(); i++) {
				DtaGang gang = new DtaGang();
				gang.copyFrom(resp.getZeile(i));
				DtaErgListeSKey01 sKey = new DtaErgListeSKey01();
				sKey.abikey.copyFrom(abiKey);
				sKey.gangnr.copyFrom(gang.pKey.gangnr);
				result.put(gang.pKey.gangnr.toString().trim(), sKey);
			}
			if (resp.count.getContent() < resp.zeile.length)
				break;
			req.token.copyFrom(resp.token);
		}
		// Only a failed call throws; an empty result with rc 0 returns an empty map.
		if (rc != 0)
			throw new RuntimeException(con.getMessage());
		return result;
	}

	/** Die Ergebnisse eines Gangs (ELSTQRY), Schluessel Inventarnummer. */
	public static Map<String, DtaErgListe> getErgListe(B2Connection con, DtaErgListeSKey01 ergTeil) {
		B3MessageQryRequest req = MessageFactory.newQryReq(MessageFactory.qryElstReq);
		B3MessageQryResponse resp = MessageFactory.newQryResp(MessageFactory.qryElstResp);
		req.sKey.copyFrom(ergTeil);
		Map<String, DtaErgListe> result = new TreeMap<String, DtaErgListe>();
		int rc;
		// Same paging scheme as getErgHeadMap, keyed by the aisle's search key ergTeil.
		while ((rc = con.anfragen3("ELSTQRY", "IQRY", req, resp)) == 0 && resp.count.getContent() > 0) {
			for (int i = 0; i < resp.count.getContent(); i++) {
				DtaErgListe dta = new DtaErgListe();
				dta.copyFrom(resp.getZeile(i));
				// Rows are keyed by the trimmed inventory number, so callers can test whether a
				// number already has a result row.
				result.put(dta.pKey.nummer.toString().trim(), dta);
			}
			if (resp.count.getContent() < resp.zeile.length)
				break;
			req.token.copyFrom(resp.token);
		}
		if (rc != 0)
			throw new RuntimeException(con.getMessage());
		return result;
	}

	/** Die Bereiche einer Inventur nach Standort, Org.-Einheit und Typ sortiert. */
	public Map<String, DtaAbiBereich> getSortedBereiche(DtaAbiStammPKey abiKey) {
		Map<String, DtaAbiBereich> result = new TreeMap<String, DtaAbiBereich>();
		// The key joins the compare strings of location, org. unit, area and types, with the area
		// number last. Two areas with equal attributes still get distinct keys, ordered by their
		// number.
		for (DtaAbiBereich b : dc.cacheManager.get(AbiBereichCache.class).getAll(abiKey).values())
			result.put(b.data.gebaeude.toCompareString() + b.data.etage.toCompareString() + b.data.raum.toCompareString()
					+ b.data.orgeinheit.toCompareString() + b.data.bereich.toCompareString() + b.data.hauptTyp.toCompareString()
					+ b.data.unterTyp.toCompareString() + b.pKey.bernummer.toCompareString(), b);
		return result;
	}

	// ---------------------------------------------------------------------------------------
	// Kontexte
	// ---------------------------------------------------------------------------------------

	@Override
	public void onInitContext(String opecod, B2DialogContext oldContext, B2DialogContext newContext) throws Throwable {
		if (newContext instanceof ContextInventur) {
			ContextInventur context = (ContextInventur) newContext;
			// Only a context without an edit item gets a fresh one, stamped with the user's
			// mandant/haushalt; a reused context keeps what it was editing.
			if (context.editItem == null) {
				context.editItem = new DtaAbiStamm();
				context.editItem.pKey.manHH.copyFrom(dc.user.getManHH());
			}
			// An empty year filter defaults to the current calendar year, so the list opens on
			// this year's inventories.
			if (context.editYearItem.isContentEmpty())
				context.editYearItem.setContent(new SimpleDateFormat("yyyy").format(new Date()));
			ladeInventuren(context);
			// Runs after ladeInventuren so the blank area editor takes the final edit item's key.
			neuesBereich(context);
			context.setCaption("Inventuren");
		} else if (newContext instanceof ContextRaumSelect) {
			ContextRaumSelect context = (ContextRaumSelect) newContext;
			// The mandant data comes from the user's buckr parameters, converted into a DtaMandant
			// data group.
			context.dtaMandant = PojoConverter.convertToDataGroup(dc.user.getBuckrParams(), DtaMandant.class);
			ladeRaeume(context);
		} else if (newContext instanceof ContextAbiStatistik) {
			ContextAbiStatistik context = (ContextAbiStatistik) newContext;
			// The list is cleared before refilling so a repeated init does not duplicate entries;
			// only inventories with status above 0 are offered.
			context.inventuren.clear();
			for (DtaAbiStamm abi : dc.cacheManager.get(AbiStammCache.class).getAll(dc.user.getManHH()).values())
				if (abi.data.status.getContent() > 0)
					context.inventuren.add(abi);
			// Coming from the aisle selection with an aisle chosen, that aisle's inventory is
			// preselected.
			if (oldContext instanceof ContextGangSelect && ((ContextGangSelect) oldContext).selectedItem != null)
				context.abiStamm = dc.cacheManager.get(AbiStammCache.class).get(((ContextGangSelect) oldContext).selectedItem.pKey.abikey);
			// Fallback: the first offered inventory, replaced by every one with status 2, so the
			// last status-2 entry wins. Statuses 1, 2, 3, 2 pick the fourth; statuses 1, 3 pick
			// the first.
			if (context.abiStamm == null)
				for (DtaAbiStamm abi : context.inventuren)
					if (context.abiStamm == null || abi.data.status.getContent() == 2)
						context.abiStamm = abi;
			aktualisieren(context);
			context.setCaption("Zählstand der Inventur");
		} else if (newContext instanceof ContextAbiUebersicht) {
			ContextAbiUebersicht context = (ContextAbiUebersicht) newContext;
			// Distinct filter values: the year is the first four characters of the start date,
			// cycles and leaders are trimmed, and blanks are left out.
			TreeSet<String> jahre = new TreeSet<String>(), zyklen = new TreeSet<String>(), leiter = new TreeSet<String>();
			for (DtaAbiStamm abi : dc.cacheManager.get(AbiStammCache.class).getAll(dc.user.getManHH()).values()) {
				if (abi.data.datumstart.getContent().length() >= 4)
					jahre.add(abi.data.datumstart.getContent().substring(0, 4));
				if (!abi.data.zyklus.isContentEmpty())
					zyklen.add(abi.data.zyklus.toString().trim());
				if (!abi.data.inventurleiter.isContentEmpty())
					leiter.add(abi.data.inventurleiter.toString().trim());
			}
			// Years are offered newest first; cycles and leaders stay in ascending order.
			context.jahre = new ArrayList<String>(jahre.descendingSet());
			context.zyklen = new ArrayList<String>(zyklen);
			context.inventurLeiter = new ArrayList<String>(leiter);
			suchen(context);
			context.setCaption("Übersicht der Inventuren");
		}
	}

	@Override
	public void onUpdateContext(String opecod, B2DialogContext oldContext, B2DialogContext newContext) throws Throwable {
		if (newContext instanceof ContextInventur) {
			// aus den Gaengen zurueck: Stand der Inventur neu lesen
			ladeInventuren((ContextInventur) newContext);
		} else if (newContext instanceof ContextRaumSelect) {
			// Rereads the rooms and count list; ladeRaeume keeps the room selection by key.
			ladeRaeume((ContextRaumSelect) newContext);
		}
	}

	// ---------------------------------------------------------------------------------------
	// Inventuren (inventur.xml)
	// ---------------------------------------------------------------------------------------

	private void ladeInventuren(ContextInventur context) {
		TreeSet<String> jahre = new TreeSet<String>();
		// The current year is always offered, even when no inventory starts in it.
		jahre.add(new SimpleDateFormat("yyyy").format(new Date()));
		List<DtaAbiStamm> liste = new ArrayList<DtaAbiStamm>();
		String jahr = context.editYearItem.toString().trim();
		for (DtaAbiStamm abi : dc.cacheManager.get(AbiStammCache.class).getAll(dc.user.getManHH()).values()) {
			// An inventory's year is the first four characters of its start date, or empty when
			// the date is shorter.
			String j = abi.data.datumstart.getContent().length() >= 4 ? abi.data.datumstart.getContent().substring(0, 4) : "";
			if (!j.isEmpty())
				jahre.add(j);
			// An empty filter shows everything, and an inventory without a start date appears
			// under every year.
			if (jahr.isEmpty() || j.isEmpty() || j.equals(jahr))
				liste.add(abi);
		}
		context.jahre = new ArrayList<String>(jahre.descendingSet());
		context.model = new XmlTableModel<DtaAbiStamm>(liste);
		// The selection is cleared and later restored only for a stored edit item found again in
		// the new list.
		context.selectedValue = null;
		if (!context.neu) {
			// Rereads the edited inventory by key; when the cache no longer holds it, the form
			// switches to a new, empty inventory.
			DtaAbiStamm aktuell = dc.cacheManager.get(AbiStammCache.class).get(context.editItem.pKey);
			if (aktuell == null) {
				neu(context);
			} else {
				// Copies into the existing edit item so it shows the stored state, then reselects
				// the matching table row by key equality.
				context.editItem.copyFrom(aktuell);
				for (DtaAbiStamm abi : liste)
					if (abi.pKey.isContentEqual(aktuell.pKey))
						context.selectedValue = abi;
			}
		}
		// Loads areas last, so they follow the final neu flag and key.
		ladeBereiche(context);
	}

	private void ladeBereiche(ContextInventur context) {
		List<DtaAbiBereich> liste = new ArrayList<DtaAbiBereich>();
		// An unsaved inventory has no stored areas, so its list stays empty.
		if (!context.neu)
			liste.addAll(getSortedBereiche(context.editItem.pKey).values());
		context.bereichModel = new XmlTableModel<DtaAbiBereich>(liste);
		context.selectedBereich = null;
	}

	private void neuesBereich(ContextInventur context) {
		context.editBereich = new DtaAbiBereich();
		// Ties the blank area to the current inventory key. It must run after editItem changes, or
		// a new area would carry the previous inventory's key.
		context.editBereich.pKey.abistammPKey.copyFrom(context.editItem.pKey);
	}

	/** Statustext einer Inventur (Tabellenspalte). */
	public String getStatusText(DtaAbiStamm abi) {
		int s = abi.data.status.getContent();
		// A status outside the label array shows as its number, e.g. a negative status prints its
		// digits with the minus sign.
		return s >= 0 && s < Const.inventurStatus.length ? Const.inventurStatus[s] : String.valueOf(s);
	}

	public String getEditStatusText(ContextInventur context) {
		return context.neu ? "(neu)" : getStatusText(context.editItem);
	}

	private int status(ContextInventur context) {
		// An unsaved inventory reports -1, so none of the four step checks below holds for it.
		return context.neu ? -1 : context.editItem.data.status.getContent();
	}

	/**
	 * Each of the four checks holds for exactly one status: 0 for opening, 1 for starting, 2 for
	 * ending the count, 3 for closing.
	 */
	public boolean isEroeffnen(ContextInventur context) {
		return status(context) == 0;
	}

	public boolean isStarten(ContextInventur context) {
		return status(context) == 1;
	}

	public boolean isBeenden(ContextInventur context) {
		return status(context) == 2;
	}

	public boolean isAbschliessen(ContextInventur context) {
		return status(context) == 3;
	}

	/** Stammdaten und Bereiche sind bis zum Start aenderbar. */
	public boolean isAenderbar(ContextInventur context) {
		// Editable while unsaved or at status 0 or 1; from status 2 on, count lists exist.
		return context.neu || context.editItem.data.status.getContent() < 2;
	}

	public boolean isGespeichert(ContextInventur context) {
		return !context.neu;
	}

	public void jahrGewaehlt(ContextInventur context) {
		// Reloads the list with the newly chosen year as filter.
		ladeInventuren(context);
	}

	public void selectionChanged(ContextInventur context) {
		if (context.selectedValue == null)
			return;
		// Copies the row into a fresh object, so edits do not change the table row until they are
		// saved.
		context.editItem = new DtaAbiStamm();
		context.editItem.copyFrom(context.selectedValue);
		context.neu = false;
		ladeBereiche(context);
		neuesBereich(context);
	}

	/**
	 * Resets to an unsaved inventory of the user's mandant/haushalt, clears selection and areas,
	 * and moves focus to the number field.
	 */
	public void neu(ContextInventur context) {
		context.editItem = new DtaAbiStamm();
		context.editItem.pKey.manHH.copyFrom(dc.user.getManHH());
		context.neu = true;
		context.selectedValue = null;
		ladeBereiche(context);
		neuesBereich(context);
		context.setFocusCandidateName("abinummer");
	}

	public void speichern(ContextInventur context) throws ServiceException {
		if (context.editItem.pKey.abinummer.isContentEmpty())
			throw new ServiceException("Bitte eine Inventurnummer angeben.", "abinummer");
		if (context.editItem.data.bezeichnung.isContentEmpty())
			throw new ServiceException("Bitte eine Bezeichnung angeben.", "bezeichnung");
		// Dates are compared as strings, which orders correctly for the equal-length yyyyMMdd
		// values this class writes. An empty start or end date skips the check.
		if (!context.editItem.data.datumstart.isContentEmpty() && !context.editItem.data.datumende.isContentEmpty()
				&& context.editItem.data.datumende.getContent().compareTo(context.editItem.data.datumstart.getContent()) < 0)
			throw new ServiceException("Das Ende liegt vor dem Beginn.", "datumstart", "datumende");
		// The key always carries the logged-in user's mandant/haushalt before writing.
		context.editItem.pKey.manHH.copyFrom(dc.user.getManHH());
		AbiStammCache cache = dc.cacheManager.get(AbiStammCache.class);
		try {
			if (context.neu)
				cache.insert(context.editItem);
			else
				cache.update(context.editItem);
		} catch (RuntimeException e) {
			// A failing insert marks the number field, a failing update the description field; neu
			// stays unchanged, so the user can retry.
			throw new ServiceException(e.getMessage(), context.neu ? "abinummer" : "bezeichnung");
		}
		// Set only after a successful write, so later saves become updates.
		context.neu = false;
		// Moves the year filter to the saved inventory's start year, so the reloaded list contains
		// it.
		if (context.editItem.data.datumstart.getContent().length() >= 4)
			context.editYearItem.setContent(context.editItem.data.datumstart.getContent().substring(0, 4));
		ladeInventuren(context);
		context.getWindow().setStatusText("Inventur gespeichert.");
	}

	public void loeschen(ContextInventur context) throws ServiceException {
		if (context.neu)
			return;
		// Inventories at status 2 or later already have count lists and cannot be deleted.
		if (context.editItem.data.status.getContent() >= 2)
			throw new ServiceException("Eine gestartete Inventur kann nicht gelöscht werden.");
		if (JOptionPane.showConfirmDialog(context.getWindow().getDesktopPane(), "Soll die Inventur " + context.editItem.pKey.abinummer.toString().trim()
				+ " mit ihren Bereichen und Gängen gelöscht werden?", "Inventur löschen", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
			return;
		try {
			// Deletes by key with operation code "ADEL"; the confirmation names areas and aisles
			// as part of the delete.
			dc.cacheManager.get(AbiStammCache.class).delete(context.editItem.pKey, "ADEL");
		} catch (RuntimeException e) {
			throw new ServiceException(e.getMessage());
		}
		// Clears every cache, since entries of deleted areas and aisles would otherwise stay
		// cached.
		dc.cacheManager.clear();
		// neu already reloads the areas; ladeInventuren then refreshes the table without the
		// deleted row.
		neu(context);
		ladeInventuren(context);
		context.getWindow().setStatusText("Inventur gelöscht.");
	}

	public void bereichGewaehlt(ContextInventur context) {
		if (context.selectedBereich == null)
			return;
		context.editBereich = new DtaAbiBereich();
		// Edits a copy, so the table row stays unchanged until saved.
		context.editBereich.copyFrom(context.selectedBereich);
	}

	public void bereichNeu(ContextInventur context) {
		context.selectedBereich = null;
		neuesBereich(context);
	}

	public void bereichSpeichern(ContextInventur context) throws ServiceException {
		if (context.neu)
			throw new ServiceException("Bitte zuerst die Inventur speichern.");
		if (!isAenderbar(context))
			throw new ServiceException("Die Inventur ist bereits gestartet.");
		// Location, org. unit and type are each hierarchical. A floor or room needs a building, an
		// area needs an org. unit, a subtype needs a main type: building empty with room given is
		// rejected.
		if (context.editBereich.data.gebaeude.isContentEmpty() && !(context.editBereich.data.etage.isContentEmpty() && context.editBereich.data.raum.isContentEmpty()))
			throw new ServiceException("Etage und Raum nur mit Gebäude.", "bereichGebaeude");
		if (context.editBereich.data.orgeinheit.isContentEmpty() && !context.editBereich.data.bereich.isContentEmpty())
			throw new ServiceException("Bereich nur mit Org.-Einheit.", "bereichOrgeinheit");
		if (context.editBereich.data.hauptTyp.isContentEmpty() && !context.editBereich.data.unterTyp.isContentEmpty())
			throw new ServiceException("Untertyp nur mit Haupttyp.", "bereichHaupttyp");
		AbiBereichCache cache = dc.cacheManager.get(AbiBereichCache.class);
		// The area always belongs to the inventory being edited, whatever key it carried before.
		context.editBereich.pKey.abistammPKey.copyFrom(context.editItem.pKey);
		try {
			// An empty area number means a new area. It gets the highest numeric number plus one,
			// and non-numeric numbers are skipped: existing "1", "3" and "X" give "4", no areas
			// give "1".
			if (context.editBereich.pKey.bernummer.isContentEmpty()) {
				int max = 0;
				for (DtaAbiBereich b : cache.getAll(context.editItem.pKey).values())
					try {
						max = Math.max(max, Integer.parseInt(b.pKey.bernummer.toString().trim()));
					} catch (NumberFormatException e) {
						// nicht numerische Nummern zaehlen nicht
					}
				context.editBereich.pKey.bernummer.setContent(String.valueOf(max + 1));
				cache.insert(context.editBereich);
			} else {
				cache.update(context.editBereich);
			}
		} catch (RuntimeException e) {
			throw new ServiceException(e.getMessage());
		}
		// After saving, the list is reloaded and the editor cleared for the next area.
		ladeBereiche(context);
		neuesBereich(context);
	}

	public void bereichLoeschen(ContextInventur context) throws ServiceException {
		if (context.selectedBereich == null)
			throw new ServiceException("Bitte einen Bereich wählen.");
		if (!isAenderbar(context))
			throw new ServiceException("Die Inventur ist bereits gestartet.");
		try {
			dc.cacheManager.get(AbiBereichCache.class).delete(context.selectedBereich.pKey);
		} catch (RuntimeException e) {
			throw new ServiceException(e.getMessage());
		}
		ladeBereiche(context);
		neuesBereich(context);
	}

	private void setzeStatus(ContextInventur context, int status) throws ServiceException {
		// Sets the status and writes the whole edit item, so values set just before, such as a
		// default start or end date, are stored too.
		context.editItem.data.status.setContent(status);
		try {
			dc.cacheManager.get(AbiStammCache.class).update(context.editItem);
		} catch (RuntimeException e) {
			throw new ServiceException(e.getMessage());
		}
		ladeInventuren(context);
		// The status text uses the label of the new status from Const.inventurStatus.
		context.getWindow().setStatusText("Inventur " + context.editItem.pKey.abinummer.toString().trim() + ": " + Const.inventurStatus[status]);
	}

	public void eroeffnen(ContextInventur context) throws ServiceException {
		setzeStatus(context, 1);
	}

	/** Starten: die Zaehllisten der Gaenge anlegen. */
	public void starten(ContextInventur context) throws ServiceException {
		// Every aisle of the inventory gets count-list entries; without aisles the start is
		// refused.
		Collection<DtaGang> gaenge = dc.cacheManager.get(GangCache.class).getAll(context.editItem.pKey).values();
		if (gaenge.isEmpty())
			throw new ServiceException("Die Inventur hat noch keine Gänge.");
		// An empty start date becomes today in yyyyMMdd and is stored by setzeStatus at the end.
		if (context.editItem.data.datumstart.isContentEmpty())
			context.editItem.data.datumstart.setContent(new SimpleDateFormat("yyyyMMdd").format(new Date()));
		List<String> bereichWerte = new ArrayList<String>();
		// The area clause and its values are built once and appended to each room's query.
		String bereichWhere = bereichWhere(context.editItem.pKey, bereichWerte);
		int anzahl = 0;
		ZaehllisteCache zlCache = dc.cacheManager.get(ZaehllisteCache.class);
		for (DtaGang gang : gaenge) {
			DtaZaehlListe alle = new DtaZaehlListe();
			alle.pKey.gangkey.copyFrom(gang.pKey);
			// Entries already in this aisle's count list, keyed by trimmed number, are skipped. A
			// repeated start adds only what is missing, and an item found in two rooms of one
			// aisle is listed once.
			Map<String, DtaZaehlListe> vorhanden = new LinkedHashMap<String, DtaZaehlListe>();
			for (DtaZaehlListe zl : zlCache.getAll(alle).values())
				vorhanden.put(zl.pKey.nummer.toString().trim(), zl);
			for (DtaRaumListe rl : dc.cacheManager.get(RaumListeCache.class).getAll(KeyConverter.getRaumListeSKey(gang.pKey, 0)).values()) {
				// Items with disposal flag A or L are left out. The building is always a
				// condition, floor and room only when the room entry sets them, so a room entry
				// with only a building covers the whole building.
				StringBuilder where = new StringBuilder("i.kzabgang not in ('A', 'L') and i.gebaeude=?");
				List<String> werte = new ArrayList<String>(List.of(rl.pKey.gebaeude.toString().trim()));
				und(where, werte, "i.etage", rl.pKey.etage.toString());
				und(where, werte, "i.raum", rl.pKey.raum.toString());
				// The parentheses keep the areas' OR from binding to the location ANDs, giving
				// e.g. "... and i.gebaeude=? and ((i.orgeinheit=?) or (i.haupttyp=?))"; the area
				// values follow the location values in placeholder order.
				if (!bereichWhere.isEmpty()) {
					where.append(" and (").append(bereichWhere).append(")");
					werte.addAll(bereichWerte);
				}
				for (DtaInv inv : inventare(where.toString(), werte)) {
					String nummer = inv.pKey.nummer.toString().trim();
					if (vorhanden.containsKey(nummer))
						continue;
					DtaZaehlListe zl = new DtaZaehlListe();
					// A new entry copies the item's current location and quantity as the target
					// values; the actual fields stay empty until counted.
					zl.pKey.gangkey.copyFrom(gang.pKey);
					zl.pKey.nummer.copyFrom(inv.pKey.nummer);
					zl.data.fremdschluessel.copyFrom(inv.data.fremdschluessel);
					zl.data.bezeichnung.copyFrom(inv.data.bez);
					zl.data.sollgebaeude.copyFrom(inv.data.gebaeude);
					zl.data.solletage.copyFrom(inv.data.etage);
					zl.data.sollraum.copyFrom(inv.data.raum);
					zl.data.sollmenge.copyFrom(inv.data.menge);
					zl.data.einheit.copyFrom(inv.data.einheit);
					// A failed insert stops the start and names the aisle. Entries inserted so far
					// remain and the status stays 1, so a repeated start skips them.
					try {
						zlCache.insert(zl);
					} catch (RuntimeException e) {
						throw new ServiceException("Zählliste Gang " + gang.pKey.gangnr.toString().trim() + ": " + e.getMessage());
					}
					// Recorded so a later room of the same aisle does not add the item again.
					vorhanden.put(nummer, zl);
					anzahl++;
				}
			}
		}
		// The status moves to 2 only after every aisle has been processed.
		setzeStatus(context, 2);
		context.getWindow().setStatusText("Inventur gestartet, " + anzahl + " Inventargüter in den Zähllisten.");
	}

	/** Zaehlung beenden: die Ergebnisliste aus den Zaehllisten schreiben. */
	public void beenden(ContextInventur context) throws ServiceException {
		Collection<DtaGang> gaenge = dc.cacheManager.get(GangCache.class).getAll(context.editItem.pKey).values();
		int offen = 0;
		// Aisles below status 2 count as unfinished; gangBegonnen moves an aisle from 0 to 1 on
		// its first capture.
		for (DtaGang gang : gaenge)
			if (gang.data.status.getContent() < 2)
				offen++;
		if (offen > 0 && JOptionPane.showConfirmDialog(context.getWindow().getDesktopPane(), (offen == 1 ? "1 Gang ist" : offen + " Gänge sind") + " noch nicht fertig. Zählung trotzdem beenden?",
				"Zählung beenden", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
			return;
		// One timestamp serves all result rows whose count entry has none.
		String zeit = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
		for (DtaGang gang : gaenge) {
			// Existing result rows of the aisle are skipped, so a repeated end writes only missing
			// rows and never overwrites one.
			Map<String, DtaErgListe> vorhanden = getErgListe(dc.con, ergKey(gang));
			Map<String, String> raumBemerkung = new TreeMap<String, String>();
			// Room remarks are keyed by trimmed building, floor and room joined with "|", matching
			// the lookup key built below.
			for (DtaRaumListe rl : dc.cacheManager.get(RaumListeCache.class).getAll(KeyConverter.getRaumListeSKey(gang.pKey, 0)).values())
				raumBemerkung.put(rl.pKey.gebaeude.toString().trim() + "|" + rl.pKey.etage.toString().trim() + "|" + rl.pKey.raum.toString().trim(),
						rl.data.bemerkung.toString());
			DtaZaehlListe alle = new DtaZaehlListe();
			alle.pKey.gangkey.copyFrom(gang.pKey);
			for (DtaZaehlListe zl : dc.cacheManager.get(ZaehllisteCache.class).getAll(alle).values()) {
				if (vorhanden.containsKey(zl.pKey.nummer.toString().trim()))
					continue;
				// An entry counts as counted when its actual building is set; ZDEL clears it
				// again.
				boolean gezaehlt = !zl.data.istgebaeude.isContentEmpty();
				DtaErgListe erg = new DtaErgListe();
				erg.pKey.abikey.copyFrom(gang.pKey.abikey);
				erg.pKey.nummer.copyFrom(zl.pKey.nummer);
				erg.pKey.gangnr.copyFrom(gang.pKey.gangnr);
				erg.data.origbuckr.copyFrom(gang.pKey.abikey.manHH.haushalt);
				erg.data.fremdschluessel.copyFrom(zl.data.fremdschluessel);
				erg.data.bezeichnung.copyFrom(zl.data.bezeichnung);
				// Counted items get their actual location, uncounted ones keep their target
				// location.
				erg.data.gebaeude.copyFrom(gezaehlt ? zl.data.istgebaeude : zl.data.sollgebaeude);
				erg.data.etage.copyFrom(gezaehlt ? zl.data.istetage : zl.data.solletage);
				erg.data.raum.copyFrom(gezaehlt ? zl.data.istraum : zl.data.sollraum);
				erg.data.menge.copyFrom(zl.data.istmenge);
				erg.data.einheit.copyFrom(zl.data.einheit);
				// Rows without a user or timestamp from counting get the current user and the
				// shared timestamp.
				erg.data.userid.setContent(zl.data.userid.isContentEmpty() ? dc.user.getUser().getUserid() : zl.data.userid.toString());
				erg.data.zeitstempel.setContent(zl.data.zeitstempel.isContentEmpty() ? zeit : zl.data.zeitstempel.toString());
				erg.data.zaehlbemerkung1.copyFrom(zl.data.bemerkung1);
				erg.data.zaehlbemerkung2.copyFrom(zl.data.bemerkung2);
				// The remark belongs to the room of the result's location, e.g. an uncounted item
				// gets its target room's remark.
				String rb = raumBemerkung.get(erg.data.gebaeude.toString().trim() + "|" + erg.data.etage.toString().trim() + "|" + erg.data.raum.toString().trim());
				erg.data.raumbemerkung.setContent(rb == null ? "" : rb);
				// Entries captured as new are flagged neu and never chkfertig; chkfertig marks
				// items counted from the list.
				erg.data.neu.setContent("X".equals(zl.data.neu.toString().trim()));
				erg.data.chkfertig.setContent(gezaehlt && !"X".equals(zl.data.neu.toString().trim()));
				B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putElstReq);
				req.getPKeyZeile(0).copyFrom(erg.pKey);
				req.getDataZeile(0).copyFrom(erg.data);
				// One row per ELSTPUT request. A failure stops here, with earlier rows stored and
				// status still 2, so a repeated end skips them.
				if (dc.con.anfragen3("ELSTPUT", "IWRT", req, MessageFactory.newPutResp(MessageFactory.putElstResp)) != 0)
					throw new ServiceException("Ergebnisliste Gang " + gang.pKey.gangnr.toString().trim() + ": " + dc.con.getMessage());
			}
		}
		// An empty end date becomes today and is stored with status 3.
		if (context.editItem.data.datumende.isContentEmpty())
			context.editItem.data.datumende.setContent(new SimpleDateFormat("yyyyMMdd").format(new Date()));
		setzeStatus(context, 3);
	}

	/**
	 * Abschliessen: gezaehlte Inventargueter erhalten den gezaehlten Standort und das Datum der
	 * Inventur, als Abgang gekennzeichnete den Abgang.
	 */
	public void abschliessen(ContextInventur context) throws ServiceException {
		if (JOptionPane.showConfirmDialog(context.getWindow().getDesktopPane(),
				"Die Ergebnisse werden in die Inventargüter übernommen. Inventur abschließen?", "Inventur abschließen",
				JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
			return;
		// One date for the disposal date and the last-inventory date of all items updated here.
		String heute = new SimpleDateFormat("yyyyMMdd").format(new Date());
		int anzahl = 0;
		// Walks the result rows of every aisle of the inventory, aisle by aisle.
		for (DtaErgListeSKey01 teil : getErgHeadMap(dc.con, context.editItem.pKey.manHH.mandant.toString(), context.editItem.pKey.manHH.haushalt.toString(),
				context.editItem.pKey.abinummer.toString()).values()) {
			for (DtaErgListe erg : getErgListe(dc.con, teil).values()) {
				// Skips new items, ignored rows and rows neither finished nor marked as disposal.
				// A row with chkfertig false but chkabgang true is still handled, as a disposal.
				if (erg.data.neu.isTrue() || erg.data.chkignore.isTrue() || !(erg.data.chkfertig.isTrue() || erg.data.chkabgang.isTrue()))
					continue;
				de.ixnovo.Kai.data.DtaInvPKey invKey = new de.ixnovo.Kai.data.DtaInvPKey();
				invKey.manHH.copyFrom(context.editItem.pKey.manHH);
				invKey.nummer.copyFrom(erg.pKey.nummer);
				// A result whose item cannot be read is skipped and not counted.
				DtaInv inv = CtrlInventar.getInventar(dc.con, invKey);
				if (inv == null)
					continue;
				// Disposal sets flag "A", the date and a reason, defaulting to "Inventur" plus the
				// inventory number. starten leaves out "A" items, so later count lists omit them.
				if (erg.data.chkabgang.isTrue()) {
					inv.data.kzAbgang.setContent("A");
					inv.data.datumAbgang.setContent(heute);
					inv.data.grundabgang.setContent(erg.data.grundabgang.isContentEmpty() ? "Inventur " + context.editItem.pKey.abinummer.toString().trim()
							: erg.data.grundabgang.toString());
				} else {
					// Otherwise the item moves to the result location.
					inv.data.gebaeude.copyFrom(erg.data.gebaeude);
					inv.data.etage.copyFrom(erg.data.etage);
					inv.data.raum.copyFrom(erg.data.raum);
				}
				// Both cases record this inventory and today's date as the item's last inventory.
				inv.data.abinummer.copyFrom(context.editItem.pKey.abinummer);
				inv.data.datumLetzteInventur.setContent(heute);
				B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putInvReq);
				req.getPKeyZeile(0).copyFrom(inv.pKey);
				req.getDataZeile(0).copyFrom(inv.data);
				// Updated with INVPUT/IUPD. A failure stops the loop; items updated before stay
				// changed and the status stays 3.
				if (dc.con.anfragen3("INVPUT", "IUPD", req, MessageFactory.newPutResp(MessageFactory.putInvResp)) != 0)
					throw new ServiceException("Inventargut " + inv.pKey.nummer.toExternalString().trim() + ": " + dc.con.getMessage());
				anzahl++;
			}
		}
		setzeStatus(context, 4);
		context.getWindow().setStatusText("Inventur abgeschlossen, " + anzahl + " Inventargüter aktualisiert.");
	}

	public void gaenge(ContextInventur context) throws ServiceException {
		if (context.neu)
			throw new ServiceException("Bitte zuerst die Inventur speichern.");
		// The aisle dialog gets a copy of the inventory; on return, onUpdateContext rereads the
		// list and the edit item.
		ContextGangQry contextGangQry = new ContextGangQry(dc);
		contextGangQry.abiStamm = new DtaAbiStamm();
		contextGangQry.abiStamm.copyFrom(context.editItem);
		context.getWindow().pushContext(contextGangQry);
	}

	public void druckSachplan(ContextInventur context) throws Exception {
		if (context.neu)
			throw new ServiceException("Bitte zuerst die Inventur speichern.");
		// The layout is built from the edited inventory.
		new Preview().execute(null, "Sachplan", 1, 1, -1, new LayoutSachplan(context.editItem));
	}

	public void druckStandorte(ContextInventur context) throws Exception {
		if (context.neu)
			throw new ServiceException("Bitte zuerst die Inventur speichern.");
		new Preview().execute(null, "Inventur nach Standorten", 1, 1, -1, new LayoutUebersichtInventarStandorte(context.editItem));
	}

	public void druckUebersicht(ContextInventur context) throws Exception {
		// Prints only the rows now in the table, i.e. those matching the year filter.
		List<DtaAbiStamm> liste = new ArrayList<DtaAbiStamm>(context.model.rowValues());
		new Preview().execute(null, "Inventuren", 1, 1, -1, new LayoutInventurUebersicht(liste, true));
	}

	/** Where-Klausel der Bereiche einer Inventur (leer: alle Inventargueter), ihre Werte in werte. */
	private String bereichWhere(DtaAbiStammPKey abiKey, List<String> werte) {
		// Each area becomes an AND of its non-empty attributes, and areas are joined by OR. Areas
		// "building G1" and "main type T" give "(i.gebaeude=?) or (i.haupttyp=?)" with values G1,
		// T.
		StringBuilder sb = new StringBuilder();
		for (DtaAbiBereich b : getSortedBereiche(abiKey).values()) {
			StringBuilder teil = new StringBuilder();
			und(teil, werte, "i.gebaeude", b.data.gebaeude.toString());
			und(teil, werte, "i.etage", b.data.etage.toString());
			und(teil, werte, "i.raum", b.data.raum.toString());
			und(teil, werte, "i.orgeinheit", b.data.orgeinheit.toString());
			und(teil, werte, "i.bereich", b.data.bereich.toString());
			und(teil, werte, "i.haupttyp", b.data.hauptTyp.toString());
			und(teil, werte, "i.untertyp", b.data.unterTyp.toString());
			// An area with no attribute covers every item. The values list is cleared and ""
			// returned, dropping any clauses built so far.
			if (teil.length() == 0) {
				werte.clear();
				return ""; // ein Bereich ohne Einschraenkung umfasst alles
			}
			if (sb.length() > 0)
				sb.append(" or ");
			sb.append("(").append(teil).append(")");
		}
		return sb.toString();
	}

	private static void und(StringBuilder sb, List<String> werte, String spalte, String wert) {
		// Blank values add no condition. " and " goes only between conditions, and each "?" is
		// matched by one trimmed value, in the same order.
		if (wert.trim().isEmpty())
			return;
		if (sb.length() > 0)
			sb.append(" and ");
		sb.append(spalte).append("=?");
		werte.add(wert.trim());
	}

	/** Die Inventargueter zu einer Where-Klausel mit den Werten ihrer Platzhalter (INVQRY/IQRY). */
	private List<DtaInv> inventare(String where, List<String> werte) throws ServiceException {
		B3MessageQryRequest req = MessageFactory.newQryReq(MessageFactory.qryInvReq);
		B3MessageQryResponse resp = MessageFactory.newQryResp(MessageFactory.qryInvResp);
		// The request's search key is used as a DtaInvSKey01, carrying the where clause and its
		// values.
		DtaInvSKey01 sKey = (DtaInvSKey01) req.sKey;
		// The query is limited to the user's mandant/haushalt.
		sKey.manHH.copyFrom(dc.user.getManHH());
		sKey.whereKlausel.setContent(where);
		sKey.setWerte(werte);
		List<DtaInv> result = new ArrayList<DtaInv>();
		int rc;
		// Same paging as getErgHeadMap, but failure raises a ServiceException.
		while ((rc = dc.con.anfragen3("INVQRY", "IQRY", req, resp)) == 0 && resp.count.getContent() > 0) {
			for (int i = 0; i < resp.count.getContent(); i++) {
				DtaInv inv = new DtaInv();
				inv.copyFrom(resp.getZeile(i));
				result.add(inv);
			}
			if (resp.count.getContent() < resp.zeile.length)
				break;
			req.token.copyFrom(resp.token);
		}
		if (rc != 0)
			throw new ServiceException(dc.con.getMessage());
		return result;
	}

	private static DtaErgListeSKey01 ergKey(DtaGang gang) {
		// Builds the same aisle search key shape that getErgHeadMap returns.
		DtaErgListeSKey01 sKey = new DtaErgListeSKey01();
		sKey.abikey.copyFrom(gang.pKey.abikey);
		sKey.gangnr.copyFrom(gang.pKey.gangnr);
		return sKey;
	}

	// ---------------------------------------------------------------------------------------
	// Zaehlstand (abiStatistik.xml)
	// ---------------------------------------------------------------------------------------

	public List<String> getInventurTexte(ContextAbiStatistik context) {
		List<String> result = new ArrayList<String>();
		// The texts follow the order of context.inventuren.
		for (DtaAbiStamm abi : context.inventuren)
			result.add(text(abi));
		return result;
	}

	public String getInventurText(ContextAbiStatistik context) {
		return context.abiStamm == null ? "" : text(context.abiStamm);
	}

	/**
	 * Selects by display text; when two inventories share a text the last wins, and no match
	 * leaves the choice unchanged.
	 */
	public void setInventurText(ContextAbiStatistik context, String text) {
		for (DtaAbiStamm abi : context.inventuren)
			if (text(abi).equals(text))
				context.abiStamm = abi;
	}

	private static String text(DtaAbiStamm abi) {
		return abi.pKey.abinummer.toString().trim() + " - " + abi.data.bezeichnung.toString().trim();
	}

	public String getGangText(DtaInvStatistik zeile) {
		String gang = zeile.pKey.gangnr.toString().trim();
		// Aisle "999" is the total row, a blank aisle the inventory row, and any other value shows
		// as the aisle number.
		return gang.equals("999") ? "gesamt" : gang.isEmpty() ? "Inventur" : gang;
	}

	public void aktualisieren(ContextAbiStatistik context) {
		List<DtaInvStatistik> zeilen = new ArrayList<DtaInvStatistik>();
		if (context.abiStamm != null) {
			// A single STATQRY call keyed by the chosen inventory.
			B3MessageQryRequest req = MessageFactory.newQryReq(MessageFactory.qryInvStatistikReq);
			B3MessageQryResponse resp = MessageFactory.newQryResp(MessageFactory.getInvStatistikResp);
			req.sKey.copyFrom(context.abiStamm.pKey);
			if (dc.con.anfragen3("STATQRY", "IQRY", req, resp) == 0) {
				for (int i = 0; i < resp.count.getContent(); i++) {
					DtaInvStatistik z = new DtaInvStatistik();
					z.copyFrom(resp.getZeile(i));
					zeilen.add(z);
				}
			} else if (context.getWindow() != null) {
				context.getWindow().setStatusText(dc.con.getMessage());
			}
		}
		// The model is always replaced, and stays empty when no inventory is chosen.
		context.model = new XmlTableModel<DtaInvStatistik>(zeilen);
	}

	// ---------------------------------------------------------------------------------------
	// Uebersicht (abiUebersicht.xml)
	// ---------------------------------------------------------------------------------------

	public List<String> getInventurStatusListe(ContextAbiUebersicht context) {
		// The filter lists are the status label arrays in index order.
		return java.util.Arrays.asList(Const.inventurStatus);
	}

	public List<String> getGangStatusListe(ContextAbiUebersicht context) {
		return java.util.Arrays.asList(Const.gangStatus);
	}

	public List<String> getRaumStatusListe(ContextAbiUebersicht context) {
		return java.util.Arrays.asList(Const.raumStatus);
	}

	public String getRaumStatusText(DtaRaumListe rl) {
		return Const.raumStatus[rl.data.status.getContent()];
	}

	/**
	 * Rebuilds the room data from all inventories of the user with the six filters. The table
	 * shows every room of every result, and the selection is cleared.
	 */
	public void suchen(ContextAbiUebersicht context) {
		context.raumDaten = RaumDaten.createRaumDaten(dc.cacheManager.get(AbiStammCache.class).getAll(dc.user.getManHH()).values(),
				context.filterJahr, context.filterZyklus, context.filterInventurLeiter, context.filterInventurStatus, context.filterGangStatus,
				context.filterRaumStatus);
		List<DtaRaumListe> zeilen = new ArrayList<DtaRaumListe>();
		for (RaumDaten rd : context.raumDaten)
			zeilen.addAll(rd.getRaumListeValueSet());
		context.model = new XmlTableModel<DtaRaumListe>(zeilen);
		context.selectedValue = null;
	}

	public void druckStandorte(ContextAbiUebersicht context) throws Exception {
		// Searches again first, so the print matches the current filters.
		suchen(context);
		new Preview().execute(null, "Inventuren nach Standorten", 1, 1, -1, new LayoutUebersichtInventarStandorte(context.filterJahr, context.filterZyklus,
				context.filterInventurLeiter, context.filterInventurStatus, context.filterGangStatus, context.filterRaumStatus, context.raumDaten));
	}

	public void druckInventuren(ContextAbiUebersicht context) throws Exception {
		List<DtaAbiStamm> liste = new ArrayList<DtaAbiStamm>();
		// Only the year, cycle, leader and inventory status filters apply here; the status is
		// compared by its label.
		for (DtaAbiStamm abi : dc.cacheManager.get(AbiStammCache.class).getAll(dc.user.getManHH()).values()) {
			String jahr = abi.data.datumstart.getContent().length() >= 4 ? abi.data.datumstart.getContent().substring(0, 4) : "";
			if (passt(context.filterJahr, jahr) && passt(context.filterZyklus, abi.data.zyklus.toString())
					&& passt(context.filterInventurLeiter, abi.data.inventurleiter.toString())
					&& passt(context.filterInventurStatus, Const.inventurStatus[abi.data.status.getContent()]))
				liste.add(abi);
		}
		new Preview().execute(null, "Inventuren", 1, 1, -1, new LayoutInventurUebersicht(liste, context.mitStatistik));
	}

	private static boolean passt(String filter, String wert) {
		// A null or blank filter matches everything; otherwise the trimmed values must be equal.
		return filter == null || filter.trim().isEmpty() || filter.trim().equals(wert.trim());
	}

	// ---------------------------------------------------------------------------------------
	// Raumerfassung (PanelRaumSelect)
	// ---------------------------------------------------------------------------------------

	private void ladeRaeume(ContextRaumSelect context) {
		// Loads the rooms of the context's aisle from the cache.
		context.raeume = new ArrayList<DtaRaumListe>(
				dc.cacheManager.get(RaumListeCache.class).getAll(KeyConverter.getRaumListeSKey(context.gang.pKey, 0)).values());
		DtaRaumListe alt = context.selectedRaum;
		context.selectedRaum = null;
		// The reloaded rows are new objects, so the previous selection is found again by key
		// equality.
		for (DtaRaumListe rl : context.raeume)
			if (alt != null && rl.pKey.isContentEqual(alt.pKey))
				context.selectedRaum = rl;
		ladeZaehlliste(context);
	}

	private void ladeZaehlliste(ContextRaumSelect context) {
		// List and selection are cleared first, so no room leaves an empty list and no selection.
		context.zaehlListe = new ArrayList<DtaZaehlListe>();
		DtaZaehlListe alt = context.selectedZl;
		context.selectedZl = null;
		if (context.selectedRaum == null)
			return;
		// The remark field shows the stored remark of the newly loaded room.
		context.raumBemerkung.copyFrom(context.selectedRaum.data.bemerkung);
		context.zaehlListe.addAll(dc.cacheManager.get(ZaehllisteCache.class).getAll(KeyConverter.getZaehlListeSKey(context.selectedRaum.pKey, "A")).values());
		// Keeps the selected count entry by key across the reload.
		for (DtaZaehlListe zl : context.zaehlListe)
			if (alt != null && zl.pKey.isContentEqual(alt.pKey))
				context.selectedZl = zl;
	}

	@Override
	public boolean handleContext(String opecod, B2DataItem currentDataItem, Stack<B2DialogContext> contextStack) throws Throwable {
		// Handles opcodes only while the room capture is the top context; false leaves the opcode
		// to other handlers.
		if (!(contextStack.peek() instanceof ContextRaumSelect))
			return false;
		ContextRaumSelect context = (ContextRaumSelect) contextStack.peek();
		// RGO selects a room from the clicked row and loads its count list.
		if (opecod.equals("RGO")) {
			if (currentDataItem instanceof DtaRaumListe) {
				context.selectedRaum = (DtaRaumListe) currentDataItem;
				context.selectedZl = null;
				ladeZaehlliste(context);
			}
		} else if (opecod.equals("ZGO")) {
			if (currentDataItem instanceof DtaZaehlListe) {
				context.selectedZl = (DtaZaehlListe) currentDataItem;
				// ZGO puts the chosen entry's number, in external form, into the input field for
				// counting.
				context.nummer.setContent(context.selectedZl.pKey.nummer.toExternalString().trim());
			}
		} else if (opecod.equals("ZAEHL") || opecod.equals("NEU")) {
			erfassen(context, opecod.equals("NEU"));
		} else if (opecod.equals("ZDEL")) {
			// ZDEL undoes a count only for counted entries. Entries captured as new are deleted;
			// list entries lose their actual location and get quantity 0.
			if (context.selectedZl != null && !context.selectedZl.data.istgebaeude.isContentEmpty()) {
				ZaehllisteCache cache = dc.cacheManager.get(ZaehllisteCache.class);
				if ("X".equals(context.selectedZl.data.neu.toString().trim())) {
					cache.delete(context.selectedZl.pKey);
				} else {
					context.selectedZl.data.istgebaeude.setContent("");
					context.selectedZl.data.istetage.setContent("");
					context.selectedZl.data.istraum.setContent("");
					context.selectedZl.data.istmenge.setContent(0);
					cache.update(context.selectedZl);
				}
				context.selectedZl = null;
				ladeZaehlliste(context);
				context.getWindow().setStatusText("Zählung zurückgenommen.");
			}
		} else if (opecod.startsWith("RST") && opecod.length() == 4) {
			if (context.selectedRaum != null) {
				// The fourth character is the new room status, "RST2" giving 2; the edited remark
				// is stored together with it.
				context.selectedRaum.data.status.setContent(opecod.charAt(3) - '0');
				context.selectedRaum.data.bemerkung.copyFrom(context.raumBemerkung);
				dc.cacheManager.get(RaumListeCache.class).update(context.selectedRaum);
				// Any status change also marks the aisle as begun.
				gangBegonnen(context);
				ladeRaeume(context);
				// ladeRaeume reselects the room by key, so the label shows the stored status.
				context.getWindow().setStatusText(context.selectedRaum == null ? "" : "Raumstatus: " + Const.raumStatus[context.selectedRaum.data.status.getContent()]);
			}
		} else {
			return false;
		}
		return true;
	}

	/** Ein Inventargut im gewaehlten Raum als gezaehlt erfassen (neu: auch ohne Zaehllisteneintrag). */
	private void erfassen(ContextRaumSelect context, boolean neu) {
		if (context.selectedRaum == null)
			return;
		// Clears the error marker a previous unknown number set.
		context.nummer.setFAttribut(' ');
		String nummer = context.nummer.toString().trim();
		ZaehllisteCache cache = dc.cacheManager.get(ZaehllisteCache.class);
		DtaZaehlListe alle = new DtaZaehlListe();
		alle.pKey.gangkey.copyFrom(context.gang.pKey);
		DtaZaehlListe zl = null;
		// Searches the whole aisle's count list, matching the external or internal number. An item
		// listed for another room of the aisle is found and gets this room as its actual location.
		if (!nummer.isEmpty())
			for (DtaZaehlListe z : cache.getAll(alle).values())
				if (z.pKey.nummer.toExternalString().trim().equals(nummer) || z.pKey.nummer.toString().trim().equals(nummer))
					zl = z;
		boolean insert = zl == null;
		if (insert) {
			zl = new DtaZaehlListe();
			zl.pKey.gangkey.copyFrom(context.gang.pKey);
			DtaInv inv = null;
			if (!nummer.isEmpty()) {
				de.ixnovo.Kai.data.DtaInvPKey invKey = new de.ixnovo.Kai.data.DtaInvPKey();
				invKey.manHH.copyFrom(context.gang.pKey.abikey.manHH);
				// Not in the count list: the item master is read by the entered number in external
				// form.
				invKey.nummer.fromExternalString(nummer);
				inv = CtrlInventar.getInventar(dc.con, invKey);
			}
			// An unknown number is accepted only with NEU; otherwise the field is marked 'X' and
			// nothing is stored.
			if (inv == null && !neu) {
				context.nummer.setFAttribut('X');
				context.getWindow().setStatusText("Inventargut " + nummer + " ist unbekannt. Mit \"Neu erfassen\" aufnehmen.");
				return;
			}
			if (nummer.isEmpty())
				nummer = "?" + new SimpleDateFormat("yyMMddHHmmss").format(new Date());
			zl.pKey.nummer.fromExternalString(nummer);
			if (inv != null) {
				zl.data.bezeichnung.copyFrom(inv.data.bez);
				zl.data.fremdschluessel.copyFrom(inv.data.fremdschluessel);
				zl.data.einheit.copyFrom(inv.data.einheit);
			} else {
				// Without an item master the entered description is used, or
				// Const.UNBEKANNTES_INVENTARGUT when it is empty.
				zl.data.bezeichnung.setContent(context.bezeichnung.isContentEmpty() ? Const.UNBEKANNTES_INVENTARGUT : context.bezeichnung.toString());
			}
			// Flag "X" marks entries that were not on the start list; ZDEL deletes them and
			// closing skips them.
			zl.data.neu.setContent("X");
		}
		zl.data.istgebaeude.copyFrom(context.selectedRaum.pKey.gebaeude);
		zl.data.istetage.copyFrom(context.selectedRaum.pKey.etage);
		zl.data.istraum.copyFrom(context.selectedRaum.pKey.raum);
		BigDecimal menge = context.menge.getContent();
		// The quantity is the entered value when non-zero, else a non-zero target quantity, else
		// 1: empty input with target 3 gives 3, and a new entry without target gives 1.
		if (menge == null || menge.signum() == 0)
			menge = zl.data.sollmenge.getContent() != null && zl.data.sollmenge.getContent().signum() != 0 ? zl.data.sollmenge.getContent() : BigDecimal.ONE;
		zl.data.istmenge.setContent(menge);
		// User and timestamp are carried into the result row by the end step.
		zl.data.userid.setContent(dc.user.getUser().getUserid());
		zl.data.zeitstempel.setContent(new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()));
		// An empty remark input keeps the entry's existing remark.
		if (!context.bemerkung.isContentEmpty())
			zl.data.bemerkung1.copyFrom(context.bemerkung);
		try {
			if (insert)
				cache.insert(zl);
			else
				cache.update(zl);
		} catch (RuntimeException e) {
			// On a failed write the status bar shows the message, and room and aisle status stay
			// unchanged.
			context.getWindow().setStatusText(e.getMessage());
			return;
		}
		// The first capture in a room not yet entered marks its capture as interrupted.
		if (context.selectedRaum.data.status.getContent() == Const.RAUM_STATUS_NICHT_BETRETEN) {
			context.selectedRaum.data.status.setContent(Const.RAUM_STATUS_AUFNAHME_UNTERBROCHEN);
			dc.cacheManager.get(RaumListeCache.class).update(context.selectedRaum);
		}
		gangBegonnen(context);
		context.getWindow().setStatusText(zl.pKey.nummer.toExternalString().trim() + " " + zl.data.bezeichnung.toString().trim() + ": gezählt");
		// Clears the inputs, selects the stored entry and returns focus to the number field for
		// the next item.
		context.nummer.setContent("");
		context.menge.setContent(0);
		context.bezeichnung.setContent("");
		context.bemerkung.setContent("");
		context.selectedZl = zl;
		ladeZaehlliste(context);
		context.setFocusCandidateName("edtNummer");
	}

	/** Der Gang ist mit der ersten Erfassung in Bearbeitung. */
	private void gangBegonnen(ContextRaumSelect context) {
		// Only an aisle at status 0 moves to 1; a failed update only shows its message, and the
		// capture stays stored.
		if (context.gang.data.status.getContent() == 0) {
			context.gang.data.status.setContent(1);
			try {
				dc.cacheManager.get(GangCache.class).update(context.gang);
			} catch (RuntimeException e) {
				context.getWindow().setStatusText(e.getMessage());
			}
		}
	}
}
