/*
 * Holds the state of the filter choice dialog that PanelFilterQry draws. It holds the filters on
 * offer, the chosen filter, the work mode and its parameters, and the Mandant key. It also holds
 * an optional preceding dialog and the scroll panel, which the panel stores back here when it is
 * built.
 */
package de.ixnovo.Kai.client.filter;

import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.data.DtaMandantPKey;
import de.ixnovo.Kai.filterCtrl.DtaFilter;
import de.ixnovo.ScreenItems2.B2DialogContext;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustScrollAndSlidePanel;

import java.util.ArrayList;
import java.util.List;

/**
 * Auswahl eines Import-/Exportfilters, wenn mehrere zur Stammdatenart passen.
 * @category GUI
 */
public class ContextFilterQry extends B2DialogContext {

	public List<DtaFilter> filterList = new ArrayList<DtaFilter>();
	public DtaFilter selectedItem;
	public String workMode = "";
	public Object params;
	public DtaMandantPKey manHH = new DtaMandantPKey();
	public B2DialogContext vorschaltDialogContext;
	public B2CustScrollAndSlidePanel scrollPanel;

	public ContextFilterQry(DialogController dialogController) {
		super(dialogController, PanelFilterQry.class);
	}
}
