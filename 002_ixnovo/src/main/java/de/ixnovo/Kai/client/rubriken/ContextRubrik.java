/*
 * Holds the Rubriken screen state that PanelRubrik reads and CtrlRubrik changes: the loaded list,
 * the selected list entry, a separate edit record, the update flag and the extended-view filter
 * modes.
 */
package de.ixnovo.Kai.client.rubriken;

import de.ixnovo.DataItems.B2DataElementBooleanItem;
import de.ixnovo.Kai.cache.cacheFilter.CacheFilterModes;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.data.DtaMandant;
import de.ixnovo.Kai.data.DtaRubrik;
import de.ixnovo.ScreenItems2.B2DialogContext;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustScrollAndSlidePanel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Zustand der Verwaltung der Rubriken: die Liste und der bearbeitete Satz (neu, wenn nichts
 * gewaehlt ist).
 * @category GUI
 */
public class ContextRubrik extends B2DialogContext {

	public DtaMandant dtaMandant;
	/**
	 * A fresh DtaRubrik created by CtrlRubrik.resetEditItem; the form fields are bound to it, not
	 * to selectedItem.
	 */
	public DtaRubrik editItem;
	public DtaRubrik selectedItem;
	public Map<String, DtaRubrik> values;
	public B2CustScrollAndSlidePanel scrollPanel;
	public boolean updateMode;

	public B2DataElementBooleanItem extended = new B2DataElementBooleanItem(false);
	public List<CacheFilterModes> cacheFilterModesList = new ArrayList<CacheFilterModes>();

	public ContextRubrik(DialogController dialogController) {
		super(dialogController, PanelRubrik.class);
	}
}
