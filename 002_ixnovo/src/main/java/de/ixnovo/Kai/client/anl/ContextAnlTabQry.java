/*
 * Holds the state of the tableau list shown by PanelAnlTabQry: the tableaus CtrlAnl loads for the
 * user's Mandant, the selected entry, and the scroll panel.
 */
package de.ixnovo.Kai.client.anl;

import java.util.ArrayList;
import java.util.List;

import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.data.DtaAnlTab;
import de.ixnovo.ScreenItems2.B2DialogContext;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustScrollAndSlidePanel;

/**
 * Die Anlagen-Tableaus des Buchungskreises (ATBQRY): Liste, neu, aendern, loeschen, drucken.
 * @category GUI
 */
public class ContextAnlTabQry extends B2DialogContext {

	public List<DtaAnlTab> tableaus = new ArrayList<DtaAnlTab>();
	/**
	 * After each reload, CtrlAnl replaces this with the newly loaded entry that has the same key,
	 * or sets it to null if that key is gone.
	 */
	public DtaAnlTab selectedItem;
	public B2CustScrollAndSlidePanel scrollPanel;

	public ContextAnlTabQry(DialogController dialogController) {
		super(dialogController, PanelAnlTabQry.class);
	}
}
