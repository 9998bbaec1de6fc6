/*
 * Controller for three contexts: the single inventory-item dialog (`ContextInv`), a result list
 * (`ContextInvQry`) and the multiple-creation prompt (`ContextInvSammelAbfrage`). `onInitContext`
 * prepares a new context according to the operation code, and `onUpdateContext` folds the outcome
 * of a closed context into the context below it. `handleContext` dispatches operation codes for
 * whichever context is on top. Server calls go through `dc.con.anfragen3` with INVGET, INVPUT or
 * INVQRY messages, and any non-zero return is treated as failure. Free fields move between
 * `ContextInv.freeItems` and the record's `freeItemsData` through `initFreeItems` and
 * `uebernehmeFreeItems`.
 */
package de.ixnovo.Kai.client.inventar;

import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.cache.RubrikCache;
import de.ixnovo.Kai.client.SubCtrl;
import de.ixnovo.Kai.client.barcodes.ContextBarcodes;
import de.ixnovo.Kai.client.barcodes.CtrlBarcodes;
import de.ixnovo.Kai.client.berichtsDokumente.ContextBerichtsDokumentAuswahl;
import de.ixnovo.Kai.client.freeitemsdef.FidMethods;
import de.ixnovo.Kai.client.select.ContextSelect;
import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.Kai.data.DtaInvPKey;
import de.ixnovo.Kai.formatter.IInvNumFormatter;
import de.ixnovo.Kai.formatter.InvNumFormatterFactory;
import de.ixnovo.Kai.freeItems.FormelParser;
import de.ixnovo.Kai.freeItems.FreeItem;
import de.ixnovo.ScreenItems2.B2DialogContext;
import de.ixnovo.halloServer.B2Connection;
import de.ixnovo.halloServer.messages.B3MessageGetRequest;
import de.ixnovo.halloServer.messages.B3MessageGetResponse;
import de.ixnovo.halloServer.messages.B3MessagePutRequest;
import de.ixnovo.halloServer.messages.B3MessagePutResponse;
import de.ixnovo.halloServer.messages.B3MessageQryRequest;
import de.ixnovo.halloServer.messages.B3MessageQryResponse;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Stack;
import java.util.TreeMap;

import javax.swing.JOptionPane;

import org.springframework.stereotype.Component;

/**
 * Controller der Inventargueter: Dialog eines Inventarguts (neu, anzeigen, aendern, loeschen,
 * mehrfach anlegen) und die Ergebnisliste einer Suche (weiterlesen, anzeigen, aendern,
 * Etiketten).
 */
@Component
public class CtrlInventar extends SubCtrl {

	public CtrlInventar() {
		// Registers the three context classes this controller serves.
		super(ContextInv.class, ContextInvQry.class, ContextInvSammelAbfrage.class);
	}

	/** Liest ein Inventargut (INVGET/IANZ); null, wenn es nicht vorhanden ist. */
	public static DtaInv getInventar(B2Connection con, DtaInvPKey pKey) {
		// Request and response are fresh instances for each call; only the key is copied into the
		// request.
		B3MessageGetRequest req = MessageFactory.newGetReq(MessageFactory.getInvReq);
		B3MessageGetResponse resp = MessageFactory.newGetResp(MessageFactory.getInvResp);
		req.pKey.copyFrom(pKey);
		// Any non-zero return code yields null, whatever the cause.
		if (con.anfragen3("INVGET", "IANZ", req, resp) != 0)
			return null;
		DtaInv dtaInv = new DtaInv();
		dtaInv.copyFrom(resp.data);
		return dtaInv;
	}

	// -----------------------------------------------------------------
	// Initialisierung
	// -----------------------------------------------------------------

	@Override
	public void onInitContext(String opecod, B2DialogContext oldContext, B2DialogContext newContext) throws Exception {
		// The dialog is prepared by operation code: INEU for a new item, IAEN for editing, and any
		// other code for display.
		if (newContext instanceof ContextInv) {
			ContextInv context = (ContextInv) newContext;
			// A new item gets the user's client key, the number from the select screen's search
			// key when opened from there, today's date as eight digits year-month-day, and a
			// quantity of 1. Focus goes to the number if it is still empty, otherwise to the
			// description.
			if (opecod.equals("INEU")) {
				context.setModeInsert();
				context.inv.pKey.manHH.copyFrom(dc.user.getManHH());
				if (oldContext instanceof ContextSelect)
					context.inv.pKey.nummer.copyFrom(((ContextSelect) oldContext).invKey.nummer);
				context.inv.data.datumZugang.setContent(new SimpleDateFormat("yyyyMMdd").format(new Date()));
				context.inv.data.menge.fromExternalString("1");
				context.setFocusCandidateName(context.inv.pKey.nummer.isContentEmpty() ? "edtNummer" : "edtBez");
			} else if (opecod.equals("IAEN")) {
				context.setModeUpdate();
				context.setFocusCandidateName("edtBez");
			} else {
				// Opened from a result list with a selection, the item is read again from the
				// server; if that read fails, the list row itself is used.
				if (oldContext instanceof ContextInvQry && ((ContextInvQry) oldContext).selectedItem != null) {
					DtaInv dtaInv = getInventar(dc.con, ((ContextInvQry) oldContext).selectedItem.pKey);
					context.inv.copyFrom(dtaInv != null ? dtaInv : ((ContextInvQry) oldContext).selectedItem);
				}
				context.setModeShow();
			}
			// The clone is taken only after the record is filled, so it holds the state at the
			// moment the dialog opened.
			context.origInv = (DtaInv) context.inv.clone();
			initFreeItems(context);
			context.setCaption("Inventargut");
		} else if (newContext instanceof ContextInvSammelAbfrage) {
			ContextInvSammelAbfrage context = (ContextInvSammelAbfrage) newContext;
			// The template is the dialog's own record object, not a copy, and the count defaults
			// to 2.
			if (oldContext instanceof ContextInv)
				context.dtaInv = ((ContextInv) oldContext).inv;
			context.anzahl.setContent(2);
		}
	}

	@Override
	public void onUpdateContext(String opecod, B2DialogContext oldContext, B2DialogContext newContext) throws Exception {
		// After SAOK, `dtaInv` holds the last item created, because the loop in `handleContext`
		// added the earlier ones already. It is appended to `sammelList`, labels are printed for
		// the list, and it is copied into the dialog record before `popContext` is called.
		if (newContext instanceof ContextInv && oldContext instanceof ContextInvSammelAbfrage && opecod.equals("SAOK")) {
			ContextInv context = (ContextInv) newContext;
			context.sammelList.add(((ContextInvSammelAbfrage) oldContext).dtaInv);
			CtrlBarcodes.printDirektEtiketten(context);
			context.inv.copyFrom(((ContextInvSammelAbfrage) oldContext).dtaInv);
			context.getWindow().popContext();
		} else if (newContext instanceof ContextInvQry && oldContext instanceof ContextInv
				&& (opecod.equals("IUPD") || opecod.equals("IDEL"))) {
			// The list is updated only when it still has a selection; otherwise it stays
			// untouched.
			ContextInvQry context = (ContextInvQry) newContext;
			DtaInv alt = context.selectedItem;
			if (alt != null) {
				// The old entry is removed first because the `TreeMap` orders by `DtaInv`, and a
				// changed record could sort to another place.
				context.result.remove(alt);
				// IUPD puts a clone of the saved record in as the new selection; IDEL clears the
				// selection and lowers both counters by one.
				if (opecod.equals("IUPD")) {
					context.selectedItem = (DtaInv) ((ContextInv) oldContext).inv.clone();
					context.result.put(context.selectedItem, null);
				} else {
					context.selectedItem = null;
					context.listedRecordCount--;
					context.totalRecordCount--;
				}
			}
		}
	}

	/** Die Freifelder des Typs mit den Werten des Inventarguts, in Anzeigereihenfolge. */
	private void initFreeItems(ContextInv context) throws Exception {
		// The old free fields are keyed by name so their values can be found after the type
		// changes.
		Map<String, FreeItem> alt = new TreeMap<String, FreeItem>();
		for (FreeItem fi : context.freeItems.values())
			alt.put(fi.getName(), fi);
		// Values from the old map are carried over only while the record's `freeItemsData` is
		// empty, so a record with stored free-field data keeps its own values.
		Map<String, FreeItem> fiMap = FidMethods.getFreeItems(dc.cacheManager, context.inv, null);
		// bei einem Typwechsel bleiben die Werte gleichnamiger Felder erhalten
		for (FreeItem fi : fiMap.values())
			if (alt.containsKey(fi.getName()) && context.inv.data.freeItemsData.isContentEmpty())
				fi.setStringValue(alt.get(fi.getName()).getStringValue());
		// The filtered and sorted map replaces `context.freeItems` entirely.
		context.freeItems = FidMethods.sortAndFilterFreeItems(context.inv, fiMap);
	}

	/** Formeln berechnen und die Freifelder in den Satz schreiben. */
	private void uebernehmeFreeItems(ContextInv context) throws Exception {
		// The parser gets the fields keyed by name; `computeAllFormeln(false)` fills the formula
		// fields before everything is serialized.
		Map<String, FreeItem> fiMap = new TreeMap<String, FreeItem>();
		for (FreeItem fi : context.freeItems.values())
			fiMap.put(fi.getName(), fi);
		FormelParser fp = new FormelParser();
		fp.init(context.inv, fiMap, dc.user.getUserID());
		fp.computeAllFormeln(false);
		// The XML is built with the user's rubric definitions and written into the record, so the
		// record sent by INVPUT carries the current free-field values.
		context.inv.data.freeItemsData.fromExternalString(FreeItem.freeItemsToXMLString(fiMap,
				dc.cacheManager.get(RubrikCache.class).getAll(dc.user.getManHH())));
	}

	/** INVPUT mit dem Satz des Dialogs; true, wenn er geschrieben wurde. */
	private boolean schreibe(ContextInv context, String opecod) throws Exception {
		B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putInvReq);
		B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putInvResp);
		req.getPKeyZeile(0).copyFrom(context.inv.pKey);
		req.getDataZeile(0).copyFrom(context.inv.data);
		int rc = dc.con.anfragen3("INVPUT", opecod, req, resp);
		// The server message is shown whether the write succeeded or failed.
		context.getWindow().setStatusText(dc.con.getMessage());
		// A failed IWRT flags the number field with attribute 'X'; other failed codes only show
		// the message.
		if (rc != 0) {
			if (opecod.equals("IWRT"))
				context.inv.pKey.nummer.setFAttribut('X');
			return false;
		}
		// On success, except for IDEL, the record is replaced with the data the server returned.
		if (!opecod.equals("IDEL"))
			context.inv.copyFrom(resp.data);
		return true;
	}

	// -----------------------------------------------------------------
	// Aktionen
	// -----------------------------------------------------------------

	@Override
	public boolean handleContext(String opecod, B2DataItem currentDataItem, Stack<B2DialogContext> contextStack) throws Exception {
		if (contextStack.peek() instanceof ContextInv) {
			ContextInv context = (ContextInv) contextStack.peek();
			// TYPU rebuilds the free fields for the chosen type; REFR recalculates formulas and
			// serializes the fields.
			if (opecod.equals("TYPU")) {
				initFreeItems(context);
			} else if (opecod.equals("REFR")) {
				uebernehmeFreeItems(context);
			} else if (opecod.equals("IWRT") || opecod.equals("IWSS")) {
				// IWRT and IWSS share this path: the number must be present and accepted by the
				// formatter, and on failure the field is flagged and the dialog stays open.
				if (context.inv.pKey.nummer.isContentEmpty()) {
					context.inv.pKey.nummer.setFAttribut('X');
					context.getWindow().setStatusText("Inventarnummer erforderlich.");
					return true;
				}
				// The formatter comes from the factory, and its `getLastError` supplies the text
				// shown when validation fails.
				IInvNumFormatter formatter = (IInvNumFormatter) InvNumFormatterFactory.getInstance().getFormatter();
				if (!formatter.isValidInvNr(context.inv.pKey.nummer.toString())) {
					context.inv.pKey.nummer.setFAttribut('X');
					context.getWindow().setStatusText(formatter.getLastError());
					return true;
				}
				// Free fields are written into the record before the save, and the write always
				// uses IWRT, even when IWSS triggered it.
				uebernehmeFreeItems(context);
				// On success a clone of the saved record joins `sammelList`, one label is printed,
				// and the dialog is closed.
				if (schreibe(context, "IWRT")) {
					context.sammelList.add((DtaInv) context.inv.clone());
					CtrlBarcodes.printDirektEtikett(context);
					context.getWindow().popContext();
				}
			} else if (opecod.equals("IUPD")) {
				uebernehmeFreeItems(context);
				if (schreibe(context, "IUPD"))
					context.getWindow().popContext();
			} else if (opecod.equals("IDEL")) {
				// Because of `&&`, INVPUT with IDEL is sent only after the user answers Yes; the
				// dialog closes only when the delete succeeds.
				if (JOptionPane.showConfirmDialog(context.getWindow().getDesktopPane(), "Soll das Inventargut gelöscht werden?", "Inventargut löschen",
						JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION && schreibe(context, "IDEL"))
					context.getWindow().popContext();
			} else if (opecod.equals("IAEN")) {
				// Editing is refused while the record carries an inventory number (`abinummer`).
				if (!context.inv.data.abinummer.isContentEmpty()) {
					context.getWindow().setStatusText("Inventargut kann wegen laufender Inventur " + context.inv.data.abinummer.toString().trim()
							+ " nicht geändert werden.");
					return true;
				}
				context.setModeUpdate();
				context.setFocusCandidateName("edtBez");
			} else if (opecod.equals("ISAM")) {
				// Free fields are serialized first so the record, which becomes the prompt's
				// template in `onInitContext`, includes their values.
				uebernehmeFreeItems(context);
				context.getWindow().pushContext(new ContextInvSammelAbfrage());
			} else if (opecod.equals("BARC")) {
				context.getWindow().pushContext(new ContextBarcodes());
			} else if (opecod.equals("DRUCK")) {
				context.getWindow().pushContext(new ContextBerichtsDokumentAuswahl());
			} else {
				// Codes not listed here are reported as not handled.
				return false;
			}
			return true;
		} else if (contextStack.peek() instanceof ContextInvQry) {
			ContextInvQry context = (ContextInvQry) contextStack.peek();
			if (opecod.equals("GO")) {
				// GO only records the selection; a data item that is not a `DtaInv` clears it.
				context.selectedItem = currentDataItem instanceof DtaInv ? (DtaInv) currentDataItem : null;
			} else if (opecod.equals("GOGO") || opecod.equals("IANZ") || opecod.equals("IAEN")) {
				// When no row is passed, the previous selection is used; only when neither exists
				// does a message appear.
				if (currentDataItem instanceof DtaInv)
					context.selectedItem = (DtaInv) currentDataItem;
				if (context.selectedItem == null) {
					context.getWindow().setStatusText("Bitte ein Inventargut auswählen.");
					return true;
				}
				// Same running-inventory guard as in the dialog, so the edit is refused before any
				// dialog opens.
				if (opecod.equals("IAEN") && !context.selectedItem.data.abinummer.isContentEmpty()) {
					context.getWindow().setStatusText("Inventargut kann wegen laufender Inventur "
							+ context.selectedItem.data.abinummer.toString().trim() + " nicht geändert werden.");
					return true;
				}
				// The dialog context is filled from a fresh server read, falling back to the list
				// row when the read fails.
				ContextInv contextInv = new ContextInv(dc);
				DtaInv dtaInv = getInventar(dc.con, context.selectedItem.pKey);
				contextInv.inv.copyFrom(dtaInv != null ? dtaInv : context.selectedItem);
				// The new context is pushed directly onto the stack passed in, not through
				// `pushContext`.
				contextStack.push(contextInv);
			} else if (opecod.equals("MORE")) {
				leseWeiter(context);
			} else if (opecod.equals("BARC")) {
				context.getWindow().pushContext(new ContextBarcodes());
			} else if (opecod.equals("DRUCK")) {
				context.getWindow().pushContext(new ContextBerichtsDokumentAuswahl());
			} else {
				return false;
			}
			return true;
		} else if (contextStack.peek() instanceof ContextInvSammelAbfrage) {
			ContextInvSammelAbfrage context = (ContextInvSammelAbfrage) contextStack.peek();
			if (opecod.equals("SAOK")) {
				IInvNumFormatter formatter = (IInvNumFormatter) InvNumFormatterFactory.getInstance().getFormatter();
				// The count must be at least 1; 0 or a negative value flags the field.
				int anzahl = context.anzahl.getContent();
				if (anzahl < 1) {
					context.anzahl.setFAttribut('X');
					context.getWindow().setStatusText("Anzahl erforderlich.");
					return true;
				}
				// The template is cloned so the loop can change the number without touching the
				// dialog record.
				DtaInv dtaInv = (DtaInv) context.dtaInv.clone();
				String nummer = dtaInv.pKey.nummer.toString();
				// The caller is the context just below the prompt, or null when the prompt is
				// alone on the stack.
				B2DialogContext aufrufer = contextStack.size() > 1 ? contextStack.get(contextStack.size() - 2) : null;
				int angelegt = 0;
				// Example with count 3 starting at N: N is written and becomes `dtaInv`; N+1 is
				// written and N goes to the caller's list; N+2 is written and N+1 goes to the
				// list. `onUpdateContext` then adds N+2.
				for (int i = 0; i < anzahl; i++) {
					dtaInv.pKey.nummer.fromExternalString(nummer);
					B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putInvReq);
					req.getPKeyZeile(0).copyFrom(dtaInv.pKey);
					req.getDataZeile(0).copyFrom(dtaInv.data);
					// The response is passed as null. On failure the loop stops without closing
					// the prompt, and items already written stay created.
					if (dc.con.anfragen3("INVPUT", "IWRT", req, null) != 0) {
						context.getWindow().setStatusText(dc.con.getMessage());
						return true;
					}
					// das zuletzt angelegte Inventargut uebernimmt onUpdateContext in die Etikettenliste
					if (angelegt > 0 && aufrufer instanceof ContextInv)
						((ContextInv) aufrufer).sammelList.add(context.dtaInv);
					// `context.dtaInv` now holds a clone of the item just written, so after the
					// loop it is the last one created.
					context.dtaInv = (DtaInv) dtaInv.clone();
					angelegt++;
					// A formatter that cannot increment ends the loop after the first item,
					// whatever the count.
					if (!formatter.canIncrement())
						break;
					nummer = formatter.incrementNumber(nummer);
				}
				// The status shows how many items were actually created before the prompt closes.
				context.getWindow().setStatusText(angelegt + " Inventargüter angelegt.");
				context.getWindow().popContext();
				return true;
			}
		}
		return false;
	}

	/** Die naechste Seite der Abfrage (bzw. des Stapels) lesen. */
	private void leseWeiter(ContextInvQry context) {
		B3MessageQryRequest req;
		String opCode = "IQRY";
		// A batch (`isStapel`) reads with the user's client key and STQY; a search reads with the
		// stored search key and IQRY. Both send the continuation token.
		if (context.isStapel) {
			req = MessageFactory.newQryReq(MessageFactory.qryInvStapelReq);
			req.sKey.copyFrom(dc.user.getManHH());
			opCode = "STQY";
		} else {
			req = MessageFactory.newQryReq(MessageFactory.qryInvReq);
			req.sKey.copyFrom(context.invSKey01);
		}
		req.token.copyFrom(context.token);
		B3MessageQryResponse resp = MessageFactory.newQryResp(MessageFactory.qryInvResp);
		// On failure only the message is shown; the result, token and counters stay unchanged.
		if (dc.con.anfragen3("INVQRY", opCode, req, resp) != 0) {
			context.getWindow().setStatusText(dc.con.getMessage());
			return;
		}
		// Rows are cloned into the `TreeMap`, so a row equal to one already listed replaces it
		// instead of adding to it.
		for (int i = 0; i < resp.count.getContent(); i++) {
			DtaInv inv = (DtaInv) resp.getZeile(i).clone();
			context.result.put(inv, null);
		}
		context.token.copyFrom(resp.token);
		// The listed count is the number of distinct rows held, not the total of all pages.
		context.listedRecordCount = context.result.size();
		// Example: with 50 response lines, a full page of 50 and 100 listed out of 230 keeps the
		// more button; a shorter page or reaching 230 hides it.
		context.showMoreButton = resp.count.getContent() == resp.zeile.length && context.listedRecordCount < context.totalRecordCount;
	}

	/** Nummern der Muster liegen im Musterbereich. */
	public static boolean isMuster(DtaInv dtaInv) {
		// The check uses only the item number.
		return Methods.isInTemplateRange(dtaInv.pKey.nummer.toString());
	}
}
