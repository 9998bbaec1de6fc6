package de.ixnovo.Kai.client.inventar;

import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.Kai.freeItems.FreeItem;
import de.ixnovo.ScreenItems2.B2DialogContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Zustand des Dialogs eines Inventarguts: der bearbeitete Satz, seine Freifelder (nach Rubrik und
 * Position sortiert) und die in diesem Dialog angelegten Inventargueter.
 * @category GUI
 */
public class ContextInv extends B2DialogContext {

	/**
	 * The record edited by the dialog; save and delete send exactly this object.
	 */
	public DtaInv inv = new DtaInv();
	// Stand beim Oeffnen (Aenderungen erkennen)
	public DtaInv origInv;
	// Freifelder des Typs nach Anzeigereihenfolge
	public Map<String, FreeItem> freeItems = new TreeMap<String, FreeItem>();
	// die angelegten Inventargueter (Etikettendruck)
	public List<DtaInv> sammelList = new ArrayList<DtaInv>();

	/**
	 * The panel is PanelInv.
	 */
	public ContextInv(DialogController dialogController) {
		super(dialogController, PanelInv.class);
	}
}
