/*
 * Holds the search conditions over one Rubrik's movement-data fields for a sub-dialog of the
 * inventory selection, and hands out its view so the selection panel can embed it.
 */
package de.ixnovo.Kai.client.select;

import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.data.DtaFreeItem;
import de.ixnovo.Kai.data.DtaRubrik;
import de.ixnovo.ScreenItems2.B2DialogView;
import de.ixnovo.jGoodies.B2XmlContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JComponent;

/**
 * Teil-Dialog der Inventar-Auswahl: die Bedingungen ueber die Felder einer Rubrik mit
 * Bewegungsdaten (selectBewegungen.xml).
 */
public class ContextSelectBewegungen extends B2XmlContext {

	public ContextSelect contextSelect;
	public DtaRubrik rubrik = new DtaRubrik();
	public Collection<DtaFreeItem> dtaFreeItems = new ArrayList<DtaFreeItem>();
	public List<FreeItemsRestriction> restrictions = new ArrayList<FreeItemsRestriction>();

	private B2DialogView view;

	public ContextSelectBewegungen(ContextSelect contextSelect) {
		super(DialogController.getInstance(), "selectBewegungen.xml");
		this.contextSelect = contextSelect;
	}

	/** Die aufgefrischte Anzeige des Teil-Dialogs. */
	public JComponent getViewComponent() {
		// The view is created on the first request and then reused. Each call refreshes it, so the
		// embedding panel shows the current field values.
		if (view == null)
			view = createView();
		view.refresh();
		return view.getComponent();
	}
}
