/*
 * Holds the shared state of the asset data dialog, which is bound to PanelAnlData: the field map,
 * display mode and origin view, the asset record, a formula parser, and optional nested contexts
 * for an info dialog and an XML dialog. The row panels in this package read mAtf, mode and
 * formatDlg from it while they build their controls.
 */
package de.ixnovo.Kai.client.anl;

import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.freeItems.AnlTabField;
import de.ixnovo.Kai.freeItems.FormelParser;
import de.ixnovo.ScreenItems2.B2DialogContext;

import java.util.Map;

public class ContextAnlDlg extends B2DialogContext {
			/**
			 * Field definitions keyed by field name; the header panels look fields up by a feld
			 * element's "name" attribute and silently skip names that are missing here.
			 */
			public Map<String,AnlTabField> mAtf = null;
	        /**
	         * Only the value 1 lets the row panels create input controls; every other value makes
	         * them build read-only output.
	         */
	        public int mode;
	        /**
	         * When true, the panels always ask CtrlAnl.getAtfMode for a field's mode instead of
	         * using the field's own mode for the origin.
	         */
	        public boolean formatDlg = false;
	        /**
	         * Sichtbarkeit der Felder: 1 Suche, 2 Zuordnung, 3 Inventar, 4 Anlage, 0 Feldmodus.
	         */
	        public int origin = 4;
	        /**
	         * Die Anlage (Antwortzeile der Anlagenbuchhaltung), deren Felder der Dialog zeigt.
	         */
	        public de.ixnovo.DataItems.B3DataGroupItem anlData = null;
	        public FormelParser formelParser = null;
	        public String infoCaption = null;
	        public ContextAnlDlg contextAnlInfo = null;

	        // Anlage XML-Dialog
	        public String xmlFileName = null;
	        public ContextAnlXmlDlg cadXml = null;

			public ContextAnlDlg(DialogController dialogController) {
				super(dialogController, PanelAnlData.class);
			}
}
