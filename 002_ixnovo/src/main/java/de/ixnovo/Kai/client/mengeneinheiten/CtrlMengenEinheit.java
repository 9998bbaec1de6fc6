/*
 * Handles the operation codes of a ContextMengenEinheit that is on top of the stack. After a
 * successful write, delete or filter change it takes the same three steps: clear the selection,
 * reload the list from MengeneinheitCache with the current filter modes, and rebuild the edit
 * item. The edit item is always a new DtaMengenEinheit, either filled by copyFrom from the
 * selection or carrying only the user's manHH, so insert and update work on it rather than on the
 * listed entry.
 */
package de.ixnovo.Kai.client.mengeneinheiten;

import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.Kai.cache.MengeneinheitCache;
import de.ixnovo.Kai.cache.cacheFilter.CacheFilterModes;
import de.ixnovo.Kai.client.SubCtrl;
import de.ixnovo.Kai.data.DtaMengenEinheit;
import de.ixnovo.Kai.print.layouts.LayoutStammMengen;
import de.ixnovo.ScreenItems2.B2DialogContext;
import de.ixnovo.javaPrint.output.Preview;

import java.util.Stack;

import javax.swing.JOptionPane;

import org.springframework.stereotype.Component;

/**
 * Controller der Verwaltung der Mengeneinheiten: GO waehlt einen Satz, IWRT legt den neuen an, IMOD
 * schaltet den gewaehlten in die Bearbeitung, IUPD speichert ihn, IDEL loescht ihn, BACK bricht ab,
 * EXT schaltet die erweiterte Ansicht (auch Buchungskreis "0000"), DRUC druckt die Liste.
 */
@Component
public class CtrlMengenEinheit extends SubCtrl {

	public CtrlMengenEinheit() {
		super(ContextMengenEinheit.class);
	}

	@Override
	public void onInitContext(String opecod, B2DialogContext oldContext, B2DialogContext newContext) {
		if (newContext instanceof ContextMengenEinheit) {
			ContextMengenEinheit context = (ContextMengenEinheit) newContext;
			// Each opening starts without the EXTENDEDVIEW filter.
			context.cacheFilterModesList.clear();
			initList(context);
			resetEditItem(context);
		}
	}

	private void initList(ContextMengenEinheit context) {
		context.values = dc.cacheManager.get(MengeneinheitCache.class).getAll(dc.user.getManHH(), context.cacheFilterModesList);
		// A selection no longer among the reloaded values is dropped, so the reset below does not
		// copy a deleted entry.
		if (context.selectedItem != null && !context.values.containsValue(context.selectedItem))
			context.selectedItem = null;
	}

	private void resetEditItem(ContextMengenEinheit context) {
		context.updateMode = false;
		context.editItem = new DtaMengenEinheit();
		if (context.selectedItem != null) {
			context.editItem.copyFrom(context.selectedItem);
			context.setFocusCandidateName("edtBezeichnung");
		} else {
			// A new entry gets only the mandant key; focus goes to the unit field, while an
			// existing one focuses the description.
			context.editItem.pKey.manHH.copyFrom(dc.user.getManHH());
			context.setFocusCandidateName("edtEinheit");
		}
	}

	@Override
	public boolean handleContext(String opecod, B2DataItem currentDataItem, Stack<B2DialogContext> contextStack) throws Exception {
		// Returning false leaves the code to other handlers when another dialog is on top.
		if (!(contextStack.peek() instanceof ContextMengenEinheit))
			return false;
		ContextMengenEinheit context = (ContextMengenEinheit) contextStack.peek();
		MengeneinheitCache cache = dc.cacheManager.get(MengeneinheitCache.class);
		if (opecod.equals("GO")) {
			// Only a DtaMengenEinheit row selects; any other data item clears the selection.
			context.selectedItem = currentDataItem instanceof DtaMengenEinheit ? (DtaMengenEinheit) currentDataItem : null;
			resetEditItem(context);
		} else if (opecod.equals("IMOD")) {
			context.updateMode = true;
		} else if (opecod.equals("BACK")) {
			context.selectedItem = null;
			resetEditItem(context);
		} else if (opecod.equals("IWRT") || opecod.equals("IUPD")) {
			try {
				if (opecod.equals("IWRT"))
					cache.insert(context.editItem);
				else
					cache.update(context.editItem);
			} catch (Exception e) {
				(opecod.equals("IWRT") ? context.editItem.pKey.einheit : context.editItem.data.bezeichnung).setFAttribut('X');
				context.getWindow().setStatusText(e.getMessage());
				return true;
			}
			context.getWindow().setStatusText(cache.getLastMessage());
			context.selectedItem = null;
			initList(context);
			resetEditItem(context);
		} else if (opecod.equals("IDEL")) {
			// Deleting needs both a selection and a Yes answer; otherwise nothing changes.
			if (context.selectedItem != null && JOptionPane.showConfirmDialog(context.getWindow().getDesktopPane(),
					"Soll der Eintrag gelöscht werden?", "Mengeneinheiten", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
				try {
					cache.delete(context.selectedItem.pKey);
					context.getWindow().setStatusText(cache.getLastMessage());
				} catch (Exception e) {
					context.getWindow().setStatusText(e.getMessage());
					return true;
				}
				context.selectedItem = null;
				initList(context);
				resetEditItem(context);
			}
		} else if (opecod.equals("EXT")) {
			// extended already holds the checkbox state when EXT arrives, so it decides whether
			// the filter is added or removed.
			if (context.extended.isTrue())
				context.cacheFilterModesList.add(CacheFilterModes.EXTENDEDVIEW);
			else
				context.cacheFilterModesList.remove(CacheFilterModes.EXTENDEDVIEW);
			context.selectedItem = null;
			initList(context);
			resetEditItem(context);
		} else if (opecod.equals("DRUC")) {
			// Prints the values loaded last, with the current filter.
			new Preview().execute(null, "Mengeneinheiten", 1, 1, -1, new LayoutStammMengen(context.values));
		} else {
			// Unknown codes return false so other handlers can take them.
			return false;
		}
		return true;
	}
}
