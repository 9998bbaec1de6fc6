/*
 * Holds the Org.-Einheiten screen state that PanelOrgEinheit reads when it builds its screen: the
 * Org.-Einheiten with their Bereiche, which of them are expanded, the selection, the edit records
 * of both levels, and the filter and extended-view settings.
 */
package de.ixnovo.Kai.client.orgeinheit;

import de.ixnovo.DataItems.B2DataElementBooleanItem;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.Kai.cache.cacheFilter.CacheFilterModes;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.data.DtaBereich;
import de.ixnovo.Kai.data.DtaMandant;
import de.ixnovo.Kai.data.DtaOrgEinheit;
import de.ixnovo.ScreenItems2.B2DialogContext;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustScrollAndSlidePanel;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Zustand der Verwaltung der Org.-Einheiten mit ihren Bereichen und die Eingabefelder der
 * gewaehlten Ebene.
 * @category GUI
 */
public class ContextOrgEinheit extends B2DialogContext {

	public DtaMandant dtaMandant;

	/**
	 * Each Org.-Einheit mapped to its Bereiche, in TreeMap key order; an empty list gives its row
	 * no expand button.
	 */
	public TreeMap<DtaOrgEinheit, List<DtaBereich>> tableValues;
	/**
	 * Org.-Einheiten whose Bereiche are listed; any filterText content expands every entry anyway.
	 */
	public List<DtaOrgEinheit> openLines = new ArrayList<DtaOrgEinheit>();
	public B2CustScrollAndSlidePanel scrollPanel;
	/**
	 * Holds a DtaOrgEinheit, a DtaBereich or null, and the panel picks its form by this type.
	 */
	public B2DataItem selectedItem;

	public DtaOrgEinheit dtaOrgEinheit;
	public DtaBereich dtaBereich;
	public boolean updateMode;

	public B2DataElementStringItem filterText = new B2DataElementStringItem(50);
	public B2DataElementBooleanItem extended = new B2DataElementBooleanItem(false);
	public List<CacheFilterModes> cacheFilterModesList = new ArrayList<CacheFilterModes>();

	public boolean showOrgEinheitInfo;
	public boolean showBereichInfo;

	public ContextOrgEinheit(DialogController dialogController) {
		super(dialogController, PanelOrgEinheit.class);
	}
}
