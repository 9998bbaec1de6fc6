package de.ixnovo.Kai.client.anl;

import de.ixnovo.Kai.freeItems.AnlTabField;
import de.ixnovo.ScreenItems2.B2DialogController;
import de.ixnovo.jGoodies.B2XmlContext;

import java.util.Map;

import javax.swing.JComponent;

import de.ixnovo.ScreenItems2.B2DialogView;

/**
 * Context for a dialog built from an XML definition file.
 */
public class ContextAnlXmlDlg extends B2XmlContext {

	public Map<String,AnlTabField> mAtf = null;
    /**
     * Empty string means no page is selected yet.
     */
    public String activeSeite = "";
    /**
     * Sicht der Felder (1 Suche, 3 Inventar) und ob Eingaben moeglich sind; siehe CtrlAnl.createAnlXmlContext.
     */
    public int origin = 1;
    public boolean editierbar = true;

	public ContextAnlXmlDlg(B2DialogController dialogController,
			              String xmlDefFile) {
		super(dialogController, xmlDefFile);
	}

	private B2DialogView view;

	/** Die aufgefrischte Anzeige der Maske, eingebettet in den Dialog, der sie verwendet. */
	public JComponent getViewComponent() {
		if (view == null)
			view = createView();
		view.refresh();
		return view.getComponent();
	}
}
