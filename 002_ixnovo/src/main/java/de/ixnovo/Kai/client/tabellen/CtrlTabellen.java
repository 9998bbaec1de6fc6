/*
 * Controls the dialog for the tree of table entries. onInitContext builds a root node with no keys
 * for the user's mandant, flattens it into the table model and expands the path to the record
 * selected in the calling dialog. Every action ends in initModel and/or initButtons. The model is
 * rebuilt from fresh nodes each time, and open states are carried over by equality from the
 * previous model's rows, so the model shared in the context is the only place expansion survives.
 * getCount is a static helper that counts entries under a key prefix by paging through server
 * queries.
 */
package de.ixnovo.Kai.client.tabellen;

import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.cache.TabellenCache;
import de.ixnovo.Kai.cache.cacheFilter.CacheFilterModes;
import de.ixnovo.Kai.client.SubCtrl;
import de.ixnovo.Kai.client.orgeinheit.ContextOrgEinheit;
import de.ixnovo.Kai.client.standort.ContextStandort;
import de.ixnovo.Kai.client.typen.ContextTypen;
import de.ixnovo.Kai.data.DtaBereich;
import de.ixnovo.Kai.data.DtaEtage;
import de.ixnovo.Kai.data.DtaGebaeude;
import de.ixnovo.Kai.data.DtaHType;
import de.ixnovo.Kai.data.DtaOrgEinheit;
import de.ixnovo.Kai.data.DtaRaum;
import de.ixnovo.Kai.data.DtaTabellen;
import de.ixnovo.Kai.data.DtaTabellenPKey;
import de.ixnovo.Kai.data.DtaUType;
import de.ixnovo.Kai.print.layouts.LayoutStammTabellen;
import de.ixnovo.ScreenItems2.B2DialogContext;
import de.ixnovo.halloServer.B2Connection;
import de.ixnovo.halloServer.messages.B3MessageQryRequest;
import de.ixnovo.halloServer.messages.B3MessageQryResponse;
import de.ixnovo.jGoodies.table.model.XmlTableModel;
import de.ixnovo.javaPrint.output.Preview;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import javax.swing.JOptionPane;

import org.springframework.stereotype.Component;

/**
 * Controller der Tabellenverwaltung. Aus den Dialogen der Standorte, Typen und Org.-Einheiten
 * geoeffnet, ist der Pfad zum gewaehlten Satz aufgeklappt.
 */
@Component
public class CtrlTabellen extends SubCtrl {

	public CtrlTabellen() {
		super(ContextTabellen.class);
	}

	/**
	 * Anzahl der Tabelleneintraege unter den Schluesseln key1..key6 (leere Schluessel: alle);
	 * unterebenen: auch die tieferen Ebenen, sonst nur die naechste. extended: auch die Eintraege
	 * des Buchungskreises "0000".
	 */
	public static int getCount(B2Connection con, String mandant, String buckr, String key1, String key2, String key3, String key4,
			String key5, String key6, boolean unterebenen, boolean extended) {
		String[] keys = { key1, key2, key3, key4, key5, key6 };
		// Entries of Buchungskreis "0000" are added only in extended mode and only when buckr is a
		// different value, so a "0000" caller is never counted twice.
		int anzahl = count(con, mandant, buckr, keys, unterebenen);
		if (extended && !buckr.trim().equals("0000"))
			anzahl += count(con, mandant, "0000", keys, unterebenen);
		return anzahl;
	}

	private static int count(B2Connection con, String mandant, String buckr, String[] keys, boolean unterebenen) {
		DtaTabellenPKey sKey = new DtaTabellenPKey();
		sKey.manHH.mandant.fromExternalString(mandant);
		sKey.manHH.haushalt.fromExternalString(buckr);
		// gesetzt counts the leading non-blank keys, and the loop stops at the first null or blank
		// key. For example, "A", "", "C" gives gesetzt = 1 and only keys[0] is set, so "C" is
		// ignored.
		int gesetzt = 0;
		for (int i = 0; i < keys.length && keys[i] != null && !keys[i].trim().isEmpty(); i++, gesetzt++)
			sKey.keys[i].fromExternalString(keys[i].trim());
		B3MessageQryRequest req = MessageFactory.newQryReq(MessageFactory.qryTabReq);
		B3MessageQryResponse resp = MessageFactory.newQryResp(MessageFactory.qryTabResp);
		req.sKey.copyFrom(sKey);
		int anzahl = 0;
		// Pages through the query result. The loop ends on a nonzero return code, on an empty
		// page, or on a page shorter than resp.zeile (the last page). Otherwise the response token
		// is copied into the request to fetch the next page.
		while (con.anfragen3("TABQRY", "IQRY", req, resp) == 0 && resp.count.getContent() > 0) {
			for (int z = 0; z < resp.count.getContent(); z++) {
				DtaTabellenPKey k = ((DtaTabellen) resp.getZeile(z)).pKey;
				// An entry counts only if its key at index gesetzt is filled, so the searched node
				// itself is excluded and only entries below it are counted. If every key slot was
				// given, gesetzt equals the array length and nothing counts.
				boolean passt = gesetzt < k.keys.length && !k.keys[gesetzt].isContentEmpty();
				for (int i = 0; passt && i < gesetzt; i++)
					passt = k.keys[i].isContentEqual(sKey.keys[i]);
				// Without unterebenen, all keys after index gesetzt must be empty. With gesetzt =
				// 1 on "A", an entry A|B counts but A|B|C does not.
				for (int i = gesetzt + 1; passt && !unterebenen && i < k.keys.length; i++)
					passt = k.keys[i].isContentEmpty();
				if (passt)
					anzahl++;
			}
			if (resp.count.getContent() < resp.zeile.length)
				break;
			req.token.copyFrom(resp.token);
		}
		return anzahl;
	}

	@Override
	public void onInitContext(String opecod, B2DialogContext oldContext, B2DialogContext newContext) {
		if (newContext instanceof ContextTabellen) {
			ContextTabellen context = (ContextTabellen) newContext;
			context.setCaption("Tabellen");
			DtaTabellen dtaTabellen = new DtaTabellen();
			dtaTabellen.pKey.manHH.copyFrom(dc.user.getManHH());
			// The root has no keys (level 0), starts open so that initModel lists the first level,
			// and is neither changeable nor deletable.
			context.root = new TabellenViewDaten(null, true, false, false, dtaTabellen, dc.cacheManager);
			initModel(context);
			// This must run after initModel, because oeffnePfad looks up nodes in context.model.
			// initButtons comes last so that the buttons reflect the selection the path leaves
			// behind.
			oeffnePfad(context, opecod, selectedItem(oldContext));
			initButtons(context);
		}
	}

	/**
	 * Only the location, type and org-unit contexts pass on a selection. Any other calling context
	 * yields null, and no record keys are added to the path.
	 */
	private static B2DataItem selectedItem(B2DialogContext oldContext) {
		if (oldContext instanceof ContextStandort)
			return ((ContextStandort) oldContext).selectedItem;
		if (oldContext instanceof ContextTypen)
			return ((ContextTypen) oldContext).selectedItem;
		if (oldContext instanceof ContextOrgEinheit)
			return ((ContextOrgEinheit) oldContext).selectedItem;
		return null;
	}

	/** Klappt die Tabelle der Aktion (GTB ... BTB) bis zum gewaehlten Satz auf. */
	private void oeffnePfad(ContextTabellen context, String opecod, B2DataItem sel) {
		List<String> pfad = new ArrayList<String>();
		String geb = null, eta = null, rau = null, htyp = null, utyp = null, org = null, ber = null;
		// Collects the keys of the selected record for each supported type. Types that do not
		// match leave their variables null.
		if (sel instanceof DtaGebaeude)
			geb = ((DtaGebaeude) sel).pKey.gebaeude.getContent();
		else if (sel instanceof DtaEtage) {
			geb = ((DtaEtage) sel).pKey.gebaeudeKey.gebaeude.getContent();
			eta = ((DtaEtage) sel).pKey.etage.getContent();
		} else if (sel instanceof DtaRaum) {
			geb = ((DtaRaum) sel).pKey.etageKey.gebaeudeKey.gebaeude.getContent();
			eta = ((DtaRaum) sel).pKey.etageKey.etage.getContent();
			rau = ((DtaRaum) sel).pKey.raum.getContent();
		} else if (sel instanceof DtaHType)
			htyp = ((DtaHType) sel).pKey.haupttyp.getContent();
		else if (sel instanceof DtaUType) {
			htyp = ((DtaUType) sel).pKey.hauptTypeKey.haupttyp.getContent();
			utyp = ((DtaUType) sel).pKey.untertyp.getContent();
		} else if (sel instanceof DtaOrgEinheit)
			org = ((DtaOrgEinheit) sel).pKey.orgeinheit.getContent();
		else if (sel instanceof DtaBereich) {
			org = ((DtaBereich) sel).pKey.orgEinheitKey.orgeinheit.getContent();
			ber = ((DtaBereich) sel).pKey.bereich.getContent();
		}
		// Without an action code nothing is expanded, not even the first level.
		if (opecod == null)
			return;
		// Each code prefixes a fixed table key followed by the record's keys. RTB with a floor
		// selected gives "RAU", building and floor, because add stops at the missing room. GTB
		// with nothing selected gives just "GEB".
		if (opecod.equals("GTB"))
			add(pfad, "GEB", geb);
		else if (opecod.equals("ETB"))
			add(pfad, "ETA", geb, eta);
		else if (opecod.equals("RTB"))
			add(pfad, "RAU", geb, eta, rau);
		else if (opecod.equals("TTB"))
			add(pfad, "TYP", htyp);
		else if (opecod.equals("UTB"))
			add(pfad, "UTYP", htyp, utyp);
		else if (opecod.equals("OTB"))
			add(pfad, "ORGEINH", org);
		else if (opecod.equals("BTB"))
			add(pfad, "UEINH", org, ber);
		TabellenViewDaten knoten = context.root;
		// Walks down one level per path element and stops at the first key that has no matching
		// child. The levels already reached stay expanded.
		for (String key : pfad) {
			TabellenViewDaten next = null;
			for (TabellenViewDaten t : knoten.getNextGroups(context.cacheFilterModesList))
				if (t.getKey().equals(key.trim()))
					next = t;
			if (next == null)
				break;
			// Takes the equal instance from the current model rows so that setOffen marks the
			// object that initModel copies the open state from. Rebuilding after each step puts
			// the children into the model for the next lookup.
			knoten = context.model.rowValues().stream().filter(next::equals).findFirst().orElse(next);
			knoten.setOffen(true);
			initModel(context);
			// The selection ends on the deepest node that was found.
			context.selectedValue = knoten;
		}
	}

	/**
	 * Appends keys in order and stops at the first null. Keys after a gap are dropped, so the path
	 * never skips a level.
	 */
	private static void add(List<String> pfad, String... keys) {
		for (String key : keys) {
			if (key == null)
				return;
			pfad.add(key);
		}
	}

	/** Die sichtbaren Zeilen: die Knoten unter aufgeklappten Knoten, passend zum Filter. */
	private void initModel(ContextTabellen context) {
		List<TabellenViewDaten> rows = new ArrayList<TabellenViewDaten>();
		addRows(context, context.root, rows);
		context.model = new XmlTableModel<TabellenViewDaten>(rows);
		// A selection that is no longer visible is dropped. Equality compares all keys plus the
		// Buchungskreis.
		if (context.selectedValue != null && !rows.contains(context.selectedValue))
			context.selectedValue = null;
	}

	private void addRows(ContextTabellen context, TabellenViewDaten knoten, List<TabellenViewDaten> rows) {
		// With a filter, only children whose subtree contains the text (ignoring case) are listed.
		// Unlike the location list, the filter does not open nodes; children appear only under
		// open nodes.
		String filter = context.filterText.toString().trim();
		for (TabellenViewDaten next : filter.isEmpty() ? knoten.getNextGroups(context.cacheFilterModesList)
				: knoten.getNextVisibleGroups(context.cacheFilterModesList, filter)) {
			// bisheriger Zustand des Knotens (aufgeklappt)
			for (TabellenViewDaten alt : context.model == null ? new ArrayList<TabellenViewDaten>() : context.model.rowValues())
				if (alt.equals(next))
					next.setOffen(alt.isOffen());
			rows.add(next);
			if (next.isOffen())
				addRows(context, next, rows);
		}
	}

	private void initButtons(ContextTabellen context) {
		boolean sel = context.selectedValue != null;
		// New is offered under the root when nothing is selected, or under a node that still has a
		// free key slot. A node with every key filled cannot get children.
		context.isBtnNeuVisible = !context.isEingabeVisible
				&& (!sel || context.selectedValue.getEbene() < context.selectedValue.getDtaTabellen().pKey.keys.length);
		context.isBtnAendernVisible = !context.isEingabeVisible && sel && context.selectedValue.isAenderbar();
		context.isBtnLoeschenVisible = !context.isEingabeVisible && sel && context.selectedValue.isLoeschbar();
	}

	@Override
	public boolean handleContext(String opecod, B2DataItem currentDataItem, Stack<B2DialogContext> contextStack) throws Exception {
		// Returns false when the top context is not this dialog, or when the code is none of SELE,
		// FILT, ERWE and DRUC, so the action is left for another handler.
		if (!(contextStack.peek() instanceof ContextTabellen))
			return false;
		ContextTabellen context = (ContextTabellen) contextStack.peek();
		if (opecod.equals("SELE")) {
			context.isEingabeVisible = false;
		} else if (opecod.equals("FILT")) {
			initModel(context);
		} else if (opecod.equals("ERWE")) {
			// The checkbox value adds or removes EXTENDEDVIEW from the filter modes that every
			// node query receives, and the tree is then reloaded with those modes.
			if (context.extended.isTrue())
				context.cacheFilterModesList.add(CacheFilterModes.EXTENDEDVIEW);
			else
				context.cacheFilterModesList.remove(CacheFilterModes.EXTENDEDVIEW);
			initModel(context);
		} else if (opecod.equals("DRUC")) {
			// Prints the whole tree from the root, independent of what is currently expanded or
			// filtered.
			new Preview().execute(null, "Tabellen", 1, 1, -1, new LayoutStammTabellen(context, context.root));
		} else {
			return false;
		}
		initButtons(context);
		return true;
	}

	/** Klappt die naechste Ebene einer Zeile auf oder zu. */
	public void toggle(ContextTabellen context) {
		// The action object is the node of the clicked row, which is a model instance, so the
		// flipped state is picked up when initModel copies open states.
		Object o = context.getAction().getActionObject();
		if (o instanceof TabellenViewDaten) {
			TabellenViewDaten knoten = (TabellenViewDaten) o;
			knoten.setOffen(!knoten.isOffen());
			initModel(context);
		}
		initButtons(context);
	}

	public String getToggleText(TabellenViewDaten knoten) {
		// Nodes at the deepest level get no sign. Other nodes get "+" or "-" even if they have no
		// children.
		return knoten.getEbene() >= knoten.getDtaTabellen().pKey.keys.length ? "" : knoten.isOffen() ? "-" : "+";
	}

	/** Einrueckung der Zeile nach ihrer Ebene. */
	public String getEintrag(TabellenViewDaten knoten) {
		StringBuilder sb = new StringBuilder();
		// Indents by four spaces per level above the first: level 1 gets none and level 3 gets
		// eight.
		for (int i = 1; i < knoten.getEbene(); i++)
			sb.append("    ");
		return sb.append(knoten.getKey()).toString();
	}

	public boolean isHaushaltAnzeigen(TabellenViewDaten knoten) {
		return !knoten.getHaushalt().equals(dc.user.getBucKreisString());
	}

	public void neu(ContextTabellen context) {
		context.isNeu = true;
		context.isEingabeVisible = true;
		context.key = "";
		context.daten = "";
		// The focus goes to the key field for a new entry, and to the data field when changing one
		// (see aendern).
		context.setFocusCandidateName("edtKey");
		initButtons(context);
	}

	public void aendern(ContextTabellen context) {
		if (context.selectedValue == null)
			return;
		context.isNeu = false;
		context.isEingabeVisible = true;
		context.key = context.selectedValue.getKey();
		context.daten = context.selectedValue.getDaten();
		context.setFocusCandidateName("edtDaten");
		initButtons(context);
	}

	public void abbrechen(ContextTabellen context) {
		context.isEingabeVisible = false;
		initButtons(context);
	}

	public void speichern(ContextTabellen context) {
		TabellenCache cache = dc.cacheManager.get(TabellenCache.class);
		DtaTabellen dta = new DtaTabellen();
		if (context.isNeu) {
			// A blank key aborts with an exception before anything is written to the cache.
			if (context.key == null || context.key.trim().isEmpty())
				throw new RuntimeException("Schlüssel erforderlich.");
			TabellenViewDaten parent = context.selectedValue == null ? context.root : context.selectedValue;
			// The parent's keys are copied and the new key goes into the first empty slot,
			// keys[parent level]. Under a level-2 parent it lands in keys[2]. The mandant and
			// Buchungskreis are then overwritten with the user's, so the entry belongs to the user
			// even under a parent from another Buchungskreis.
			dta.pKey.copyFrom(parent.getDtaTabellen().pKey);
			dta.pKey.manHH.copyFrom(dc.user.getManHH());
			dta.pKey.keys[parent.getEbene()].fromExternalString(context.key.trim());
			dta.data.daten.fromExternalString(context.daten == null ? "" : context.daten.trim());
			cache.insert(dta);
			// Opens the parent so that the new child is visible after initModel. The root is
			// already open.
			if (parent != context.root)
				parent.setOffen(true);
		} else {
			// A change rewrites only the data text. The key and the Buchungskreis of the selected
			// entry are kept.
			dta.copyFrom(context.selectedValue.getDtaTabellen());
			dta.data.daten.fromExternalString(context.daten == null ? "" : context.daten.trim());
			cache.update(dta);
		}
		// Shows the cache's last message in the status bar, for both insert and update.
		context.getWindow().setStatusText(cache.getLastMessage());
		context.isEingabeVisible = false;
		initModel(context);
		initButtons(context);
	}

	public void loeschen(ContextTabellen context) {
		if (context.selectedValue == null)
			return;
		// Deletion needs a Yes from the user, because it removes the whole subtree. Any other
		// answer leaves everything unchanged.
		int rc = JOptionPane.showConfirmDialog(context.getWindow().getDesktopPane(), "Soll der Eintrag mit allen Untereinträgen gelöscht werden?",
				"Eintrag löschen", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
		if (rc != JOptionPane.YES_OPTION)
			return;
		TabellenCache cache = dc.cacheManager.get(TabellenCache.class);
		loeschen(context, cache, context.selectedValue);
		context.getWindow().setStatusText(cache.getLastMessage());
		// The selection is cleared because the deleted node no longer exists.
		context.selectedValue = null;
		initModel(context);
		initButtons(context);
	}

	private void loeschen(ContextTabellen context, TabellenCache cache, TabellenViewDaten knoten) {
		// Deletes depth first, children before the node itself. The children are read with an
		// empty mode list instead of the dialog's current modes.
		for (TabellenViewDaten next : knoten.getNextGroups(new ArrayList<CacheFilterModes>()))
			loeschen(context, cache, next);
		cache.delete(knoten.getDtaTabellen().pKey);
	}
}
