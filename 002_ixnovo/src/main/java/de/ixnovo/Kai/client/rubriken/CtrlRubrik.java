/*
 * Keeps a ContextRubrik in step with the RubrikCache. Each state change follows the same order:
 * set selectedItem, reload values through initList, then rebuild editItem through resetEditItem.
 * initList has to run first, because it drops a selection that is missing from the reloaded list.
 * resetEditItem then decides from that selection whether to copy a record or start a blank one.
 */
package de.ixnovo.Kai.client.rubriken;

import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.Kai.cache.RubrikCache;
import de.ixnovo.Kai.cache.cacheFilter.CacheFilterModes;
import de.ixnovo.Kai.client.SubCtrl;
import de.ixnovo.Kai.data.DtaRubrik;
import de.ixnovo.Kai.print.layouts.LayoutStammRubriken;
import de.ixnovo.ScreenItems2.B2DialogContext;
import de.ixnovo.javaPrint.output.Preview;

import java.util.Stack;
import java.util.TreeSet;

import de.ixnovo.Kai.Const;
import de.ixnovo.Kai.utils.comparator.RubrikComparator;

import javax.swing.JOptionPane;

import org.springframework.stereotype.Component;

/**
 * Controller der Verwaltung der Rubriken: GO waehlt einen Satz, IWRT legt den neuen an, IMOD
 * schaltet den gewaehlten in die Bearbeitung, IUPD speichert ihn, IDEL loescht ihn, BACK bricht ab,
 * EXT schaltet die erweiterte Ansicht (auch Buchungskreis "0000"), DRUC druckt die Liste.
 */
@Component
public class CtrlRubrik extends SubCtrl {

	public CtrlRubrik() {
		super(ContextRubrik.class);
	}

	@Override
	public void onInitContext(String opecod, B2DialogContext oldContext, B2DialogContext newContext) {
		if (newContext instanceof ContextRubrik) {
			ContextRubrik context = (ContextRubrik) newContext;
			// Entering the screen clears every filter mode, so the list starts without
			// EXTENDEDVIEW.
			context.cacheFilterModesList.clear();
			initList(context);
			resetEditItem(context);
		}
	}

	private void initList(ContextRubrik context) {
		context.values = dc.cacheManager.get(RubrikCache.class).getAll(dc.user.getManHH(), context.cacheFilterModesList);
		// A selection that is no longer among the loaded values, judged by equals, is dropped, so
		// the form falls back to a new record.
		if (context.selectedItem != null && !context.values.containsValue(context.selectedItem))
			context.selectedItem = null;
	}

	private void resetEditItem(ContextRubrik context) {
		context.updateMode = false;
		context.editItem = new DtaRubrik();
		// The focus names must match the field names registered in PanelRubrik: edtBezeichnung for
		// a selected record, and edtRubrik for a blank one.
		if (context.selectedItem != null) {
			context.editItem.copyFrom(context.selectedItem);
			context.setFocusCandidateName("edtBezeichnung");
		} else {
			// A blank record is owned by the user's manHH and starts as aenderbar.
			context.editItem.pKey.manHH.copyFrom(dc.user.getManHH());
			context.editItem.data.aenderbar.setTrue();
			context.setFocusCandidateName("edtRubrik");
		}
	}

	@Override
	public boolean handleContext(String opecod, B2DataItem currentDataItem, Stack<B2DialogContext> contextStack) throws Exception {
		// Returns false when the top context is not a ContextRubrik or when the opecod is not one
		// of those below.
		if (!(contextStack.peek() instanceof ContextRubrik))
			return false;
		ContextRubrik context = (ContextRubrik) contextStack.peek();
		RubrikCache cache = dc.cacheManager.get(RubrikCache.class);
		if (opecod.equals("GO")) {
			// GO on anything that is not a DtaRubrik clears the selection and shows a blank form.
			context.selectedItem = currentDataItem instanceof DtaRubrik ? (DtaRubrik) currentDataItem : null;
			resetEditItem(context);
		} else if (opecod.equals("IMOD")) {
			// IMOD only sets the flag, because editItem already holds the selected record's data.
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
				(opecod.equals("IWRT") ? context.editItem.pKey.rubrik : context.editItem.data.bezeichnung).setFAttribut('X');
				context.getWindow().setStatusText(e.getMessage());
				return true;
			}
			// After success the list is reloaded and the form returns to a blank new record.
			context.getWindow().setStatusText(cache.getLastMessage());
			context.selectedItem = null;
			initList(context);
			resetEditItem(context);
		} else if (opecod.equals("IDEL")) {
			// Deletes only with a selection and a YES answer; a failed delete keeps the selection
			// and the form.
			if (context.selectedItem != null && JOptionPane.showConfirmDialog(context.getWindow().getDesktopPane(),
					"Soll der Eintrag gelöscht werden?", "Rubriken", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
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
			// EXTENDEDVIEW follows the checkbox state, and the selection is reset because the
			// reloaded list may differ.
			if (context.extended.isTrue())
				context.cacheFilterModesList.add(CacheFilterModes.EXTENDEDVIEW);
			else
				context.cacheFilterModesList.remove(CacheFilterModes.EXTENDEDVIEW);
			context.selectedItem = null;
			initList(context);
			resetEditItem(context);
		} else if (opecod.equals("DRUC")) {
			new Preview().execute(null, "Rubriken", 1, 1, -1, new LayoutStammRubriken(rubriken(context)));
		} else {
			return false;
		}
		return true;
	}

	/** Die Rubriken der Liste nach Position. */
	private static TreeSet<DtaRubrik> rubriken(ContextRubrik context) {
		// Sorted by position for printing; two Rubriken that the comparator ranks equal end up as
		// one entry of the set.
		TreeSet<DtaRubrik> set = new TreeSet<DtaRubrik>(new RubrikComparator(Const.RBK_SORTTYPE_POSITION));
		set.addAll(context.values.values());
		return set;
	}
}
