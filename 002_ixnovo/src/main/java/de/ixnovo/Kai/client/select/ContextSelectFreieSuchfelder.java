package de.ixnovo.Kai.client.select;

import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.data.DtaFreeItem;
import de.ixnovo.ScreenItems2.B2DialogView;
import de.ixnovo.jGoodies.B2XmlContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JComponent;

/**
 * Teil-Dialog der Inventar-Auswahl: die Bedingungen ueber die freien Suchfelder des Typs
 * (selectFreieSuchfelder.xml). Er steht im Reiter "Inventargueter" der Auswahl.
 */
public class ContextSelectFreieSuchfelder extends B2XmlContext {

	/**
	 * The constructor does not set contextSelect, so it stays null until the creator assigns it.
	 */
	public ContextSelect contextSelect;
	public Collection<DtaFreeItem> dtaFreeItems = new ArrayList<DtaFreeItem>();
	public List<FreeItemsRestriction> restrictions = new ArrayList<FreeItemsRestriction>();

	private B2DialogView view;

	public ContextSelectFreieSuchfelder() {
		super(DialogController.getInstance(), "selectFreieSuchfelder.xml");
	}

	/** Die aufgefrischte Anzeige des Teil-Dialogs. */
	public JComponent getViewComponent() {
		// The view is created once. Later calls only refresh it so it shows the current bound
		// values.
		if (view == null)
			view = createView();
		view.refresh();
		return view.getComponent();
	}
}
