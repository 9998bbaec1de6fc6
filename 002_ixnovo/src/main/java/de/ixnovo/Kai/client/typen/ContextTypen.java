/*
 * Holds the state shared by the type dialog's controller and PanelTypen: the map of Haupttypen to
 * their Untertypen that the panel lists, which Haupttypen are expanded, the selected row, the
 * records bound to the detail fields, and the filter and mode flags. The constructor passes the
 * controller and PanelTypen.class to the base context.
 */
package de.ixnovo.Kai.client.typen;

import de.ixnovo.DataItems.B2DataElementBooleanItem;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.Kai.cache.cacheFilter.CacheFilterModes;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.data.DtaHType;
import de.ixnovo.Kai.data.DtaMandant;
import de.ixnovo.Kai.data.DtaUType;
import de.ixnovo.ScreenItems2.B2DialogContext;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustScrollAndSlidePanel;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Zustand der Typenverwaltung: Haupttypen mit ihren Untertypen (der erste Eintrag ist der Pseudo-
 * Haupttyp der globalen Freifelder) und die Eingabefelder der gewaehlten Ebene.
 * @category GUI
 */
public class ContextTypen extends B2DialogContext {

	public DtaMandant dtaMandant;
	public DtaHType globalType;

	/**
	 * PanelTypen lists the entries in this map's key order. A Haupttyp with an empty Untertyp list
	 * gets no expand button.
	 */
	public TreeMap<DtaHType, List<DtaUType>> tableValues;
	public List<DtaHType> openLines = new ArrayList<DtaHType>();
	public B2CustScrollAndSlidePanel scrollPanel;
	public B2DataItem selectedItem;

	public DtaHType dtaHType;
	public DtaUType dtaUType;
	/**
	 * When true, the selected record's Bezeichnung and Fremdschlüssel are shown as input fields
	 * instead of output fields.
	 */
	public boolean updateMode;

	public B2DataElementStringItem filterText = new B2DataElementStringItem(50);
	public B2DataElementBooleanItem extended = new B2DataElementBooleanItem(false);
	public List<CacheFilterModes> cacheFilterModesList = new ArrayList<CacheFilterModes>();

	public boolean showTypInfo;
	public boolean showUTypInfo;

	public ContextTypen(DialogController dialogController) {
		super(dialogController, PanelTypen.class);
	}
}
