/*
 * Holds the state that PanelMengenEinheit and CtrlMengenEinheit share: the list loaded from the
 * cache, the selected entry, a separate edit item and the filter modes used when loading.
 */
package de.ixnovo.Kai.client.mengeneinheiten;

import de.ixnovo.DataItems.B2DataElementBooleanItem;
import de.ixnovo.Kai.cache.cacheFilter.CacheFilterModes;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.data.DtaMandantPKey;
import de.ixnovo.Kai.data.DtaMengenEinheit;
import de.ixnovo.ScreenItems2.B2DialogContext;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustScrollAndSlidePanel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Zustand der Verwaltung der Mengeneinheiten: die Liste und der bearbeitete Satz (neu, wenn nichts
 * gewaehlt ist).
 * @category GUI
 */
public class ContextMengenEinheit extends B2DialogContext {

	public DtaMandantPKey manHH = new DtaMandantPKey();
	public DtaMengenEinheit editItem;
	public DtaMengenEinheit selectedItem;
	/**
	 * Replaced on every reload by the cache's getAll result.
	 */
	public Map<String, DtaMengenEinheit> values;
	public B2CustScrollAndSlidePanel scrollPanel;
	/**
	 * Each reset of the edit item sets this to false; IMOD sets it to true.
	 */
	public boolean updateMode;

	/**
	 * Checkbox value read on EXT to add or remove EXTENDEDVIEW in cacheFilterModesList.
	 */
	public B2DataElementBooleanItem extended = new B2DataElementBooleanItem(false);
	public List<CacheFilterModes> cacheFilterModesList = new ArrayList<CacheFilterModes>();

	public ContextMengenEinheit(DialogController dialogController) {
		super(dialogController, PanelMengenEinheit.class);
	}
}
