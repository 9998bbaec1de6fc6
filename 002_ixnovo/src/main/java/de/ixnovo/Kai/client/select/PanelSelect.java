/*
 * Builds the main selection panel. It always shows the Mandant/Haushalt header and the back
 * button. In between it shows either the lock text, nothing, or a tabbed panel. Which tabs appear
 * depends on the license flags, the user's rights, offline (abgekoppelt) mode and the state
 * prepared in ContextSelect. The tabbed panel is stored in context.tabbedPanel, and its selected
 * tab name is kept in context.hash under "PanelSelect_TAB".
 */
package de.ixnovo.Kai.client.select;

import de.ixnovo.Kai.AnlBuProxy;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustMainPanel;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustTabbedPanel;

/**
 * @category GUI
 */
public class PanelSelect extends B2CustMainPanel {

	/**
	 * Grid of five columns and six rows handed to the base panel; the registered items below are
	 * placed by indices into this grid.
	 */
	static int[] myColumns = { 2, 10, 80, 10, 1 };
	static int[] myRows = {
			5, 
			20,
			150,
			1, 
			12, 
			1 
	};

	public PanelSelect(ContextSelect context) throws Exception {
		super(myRows, myColumns, context);
		
		DialogController dc = (DialogController)context.controller;
		
		registerItem(new PanelSelectMandantHaushalt(1, 1, 3, 1, context));

		// überprüfe Rechte
		boolean nothingGranted = dc.user.getProfile(0).equals("00000") &&
				dc.user.getProfile(1).equals("00000") &&
				dc.user.getProfile(2).equals("00000");

		// All three profiles equal to "00000" counts as having no rights. Without rights and
		// without a lock, only the header and back button are shown and context.tabbedPanel is not
		// set here.
		if (nothingGranted || context.isGesperrt) {
			// keine Rechte oder Mandant gesperrt
			if (context.isGesperrt) {
				registerItem(new PanelSelectSperrtext(2, 2, 1, 1, context));
			}
		} else {
			// komplette Auswahl
			context.tabbedPanel = (B2CustTabbedPanel) registerItem("tpnlAuswahl",
					new B2CustTabbedPanel(1, 2, 3, 1, context)).setContextID("PanelSelect_TAB");
			
			// wenn die Lizenz passt, dann den Inventarbereich anzeigen
			if (dc.isFeatureMainLicensed && dc.user.getBucKreisString().trim().length() > 0 && 
					((!DialogController.abgekoppelt && dc.user.granted(1)) || 
					 (DialogController.abgekoppelt && context.darfOfflineErfassen))) {
				// Needs the main license and a non-blank Buchungskreis. On top of that, it needs
				// either online mode with right 1, or offline mode with darfOfflineErfassen.
				context.tabbedPanel.addTab("pnlInventargueter", "Inventargüter", new PanelSelectInventar(context));
			}
			
			// In offline mode, the Anlagegüter, Inventur and Administration tabs are never added;
			// only Inventargüter, Schnittstelle and Wartung remain possible.
			if (!DialogController.abgekoppelt) {
				// evtl. einen Anlagengutbereich..
				if (dc.isFeatureAnlbuLicensed &&
						dc.user.getBucKreisString().trim().length() > 0 && 
						!dc.user.getBucKreisString().equals("0000") &&
						dc.user.granted(21) &&
						context.contextAnlSKey != null &&
						context.contextAnlSKey.mAtf != null &&
						context.contextAnlSKey.mAtf.size()>0) {
					// Besides the Anlagenbuch license, this excludes the Buchungskreis "0000" and
					// needs right 21. The null checks come before mAtf.size(), so short-circuiting
					// avoids dereferencing a missing contextAnlSKey.
					context.tabbedPanel.addTab("pnlAnlagengueter", "Anlagegüter", new PanelSelectAnlagegut(context));
				}
				
				// The Inventur tab accepts darfOfflineErfassen as an alternative to right 3,
				// although this branch only runs online.
				if (dc.isFeatureMainLicensed &&
						dc.user.getBucKreisString().trim().length() > 0 &&
						(dc.user.granted(3) || context.darfOfflineErfassen)) {
					// dann noch Inventur
					context.tabbedPanel.addTab("pnlInventur", "Inventur", registerItem(new PanelSelectInventur(context)));
				}
				
				// nun die Administration
				if (dc.user.granted(3) || 
						dc.user.granted(31) || 
						dc.user.granted(1, 41)) {
					// Any one of right 3, right 31 or the right pair (1, 41) opens the
					// Administration tab.
					context.tabbedPanel.addTab("pnlAdministration", "Administration", registerItem(new PanelSelectAdmin(context)));
				}
			}

			// Allowed online and offline. It needs an initialized AnlBuProxy and right 24, plus at
			// least one offered transfer or import capability or a switchable applid. Reimport
			// only counts when dialog connection is also possible.
			if (dc.isFeatureAnlbuLicensed && 
					dc.user.getBucKreisString().trim().length() > 0 && 
					!dc.user.getBucKreisString().equals("0000") && 
					AnlBuProxy.getInstance().isInitialized() && 
					dc.user.granted(24) && 
					(AnlBuProxy.getInstance().canDirektUeberleitung()||
					AnlBuProxy.getInstance().canDateiUeberleitung()||
					AnlBuProxy.getInstance().canAnlagenImport()||
					(AnlBuProxy.getInstance().canReimport() &&
					AnlBuProxy.getInstance().canDialogVerbinden())||
					AnlBuProxy.getInstance().canGDPdUImport()||
					AnlBuProxy.getInstance().canFileImport()||
					context.switchableApplids.size() > 0)
				) {
				context.tabbedPanel.addTab("pnlAnlagenbuch", "Schnittstelle Anlagenbuch", registerItem(new PanelSelectAdminAnlBu(context)));
			}
			
			// Uses the same (1, 41) check that guards the first Wartung section, so this tab is
			// never added without that right.
			if (dc.isFeatureMainLicensed && dc.user.granted(1, 41)) {
				context.tabbedPanel.addTab("pnlWartung", "Wartung", registerItem(new PanelSelectWartung(context)));
			}
			
			context.tabbedPanel.defineAction("CHGT");
			// The default is written only when absent, so a tab name stored earlier under the
			// contextID key survives a rebuild. For a first build, the first added tab's name is
			// stored.
			if (!context.hash.containsKey("PanelSelect_TAB")) {
				context.hash.put("PanelSelect_TAB", context.tabbedPanel.getTabNameAt(0));
			}

		} 

		// zurueck button
		registerItem(new PanelSelectZurueck(1, 4, 3, 1, context));
		
		context.setCaption("Auswahl");
	}
}
