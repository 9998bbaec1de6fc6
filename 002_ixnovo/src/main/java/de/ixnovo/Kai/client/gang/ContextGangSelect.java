/*
 * State for choosing an inventory gang on a device, bound to PanelGangSelect; lists start empty,
 * and the remaining references start null until assigned.
 */
package de.ixnovo.Kai.client.gang;

import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.data.DtaGang;
import de.ixnovo.Kai.data.DtaMandant;
import de.ixnovo.Kai.data.DtaMandantPKey;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.ScreenItems2.B2DialogContext;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustScrollAndSlidePanel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Auswahl eines Inventur-Gangs zur Erfassung (Startdialog des Laptops): die Gaenge der laufenden
 * Inventuren, gefiltert nach dem Geraet (Resource-ID).
 * @category GUI
 */
public class ContextGangSelect extends B2DialogContext {

	public User user;
	/**
	 * An eight-character text item holding the device ID used for filtering.
	 */
	public B2DataElementStringItem resourceid = new B2DataElementStringItem(8);
	public List<String> availableResID = new ArrayList<String>();
	// Mandant/Buchungskreis (abgekoppelt waehlbar)
	public DtaMandantPKey dtaManHH = new DtaMandantPKey();
	/**
	 * Unlike the lists above, both maps start null, so they must be assigned before any lookup.
	 */
	public Map<String, DtaMandant> manMap;
	public Map<String, Map<String, DtaMandant>> bucKrMap;

	public List<DtaGang> gaenge = new ArrayList<DtaGang>();
	/**
	 * Null until a gang is chosen.
	 */
	public DtaGang selectedItem;
	/**
	 * Starts null; it is only present after something assigns it.
	 */
	public B2CustScrollAndSlidePanel scrollPanel;

	public ContextGangSelect(DialogController dialogController) {
		super(dialogController, PanelGangSelect.class);
	}
}
