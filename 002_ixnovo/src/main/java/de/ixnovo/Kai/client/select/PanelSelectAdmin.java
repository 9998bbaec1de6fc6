/*
 * Builds the Administration tab, with sections for Inventargüter, Stammdaten, Journal and Lizenz.
 * Each section is shown only when its license, right or data condition holds. The row array
 * repeats a five-row block with sizes 1, 1, 6, 10 and 2, and each section uses the block's first
 * row for a separator, its third for the label and its fourth for the controls. For example,
 * Stammdaten starts at row 6: the line is at 6, the label at 8 and the combo box and buttons at 9.
 * The last two blocks, at rows 21 and 26, only receive separators.
 */
package de.ixnovo.Kai.client.select;

import java.awt.event.KeyEvent;

import de.ixnovo.Basics.B2Parameter;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustButton;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustComboBox;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustHorizontalLine;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustLabelText;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustTabbedElement;

/**
 * @category GUI
 */
class PanelSelectAdmin extends B2CustTabbedElement {
	/**
	 * Seventeen columns; the buttons sit in columns 11, 13 and 15, whose entries are 15.
	 */
	static int[] myColumns = new int[] { 2, 25, 1, 8, 1, 8, 1, 8, 1, 8, 1, 15, 1, 15, 1, 15, 1 };
	static int[] myRows = new int[] {
			10,
			1, 1, 6, 10, 2,	// Inventargueter
			1, 1, 6, 10, 2,	// Stammdaten
			1, 1, 6, 10, 2,	// Journal
			1, 1, 6, 10, 2,	// Lizenz
			1, 1, 6, 10, 2,
			1, 1, 6, 10, 2,
			1, 1
	};		
	
	public PanelSelectAdmin(ContextSelect context) {
		super(myRows, myColumns, context);
		
		DialogController dc = (DialogController)context.controller;
		
		// 1 Trennlinien
		registerItem(new B2CustHorizontalLine(1, 1, 15, context));
		registerItem(new B2CustHorizontalLine(1, 6, 15, context));
		registerItem(new B2CustHorizontalLine(1, 11, 15, context));
		registerItem(new B2CustHorizontalLine(1, 16, 15, context));
		registerItem(new B2CustHorizontalLine(1, 21, 15, context));
		registerItem(new B2CustHorizontalLine(1, 26, 15, context));
		
		// 2 Inventar ?
		if (dc.isFeatureMainLicensed && (dc.user.granted(3) || dc.user.granted(1, 41))) {
			registerItem("lblAdminInventargueter", new B2CustLabelText(1, 3, 1, 1, "Inventargüter", 1, context));
			if (dc.user.granted(1, 41)) {
				registerItem("btnReorg", new B2CustButton(11, 4, 1, 1, "Reorganisieren", 3, 1, context)).defineAction("RINV").setMnemonic(KeyEvent.VK_R);
			}
			if (dc.user.granted(3)) {
				registerItem("btnInvImport", new B2CustButton(13, 4, 1, 1, "Importieren", 3, 1, context)).defineAction("IMINV").setMnemonic(KeyEvent.VK_M);
			}
		}

		// 3 Stammdaten  
		if (context.stammdatenArten.size() > 0) {
			registerItem("lblAdminStammdaten", new B2CustLabelText(1, 8, 1, 1, "Stammdaten", 1, context));
			registerItem("stammdantenCbx", new B2CustComboBox(3, 9, 8, 1, context.stammdatenAuswahl, 4, context)).defineAction("STM").fuellen(context.stammdatenArten, false);
			// Checked once during construction, so the Verwalten button depends on the selection
			// held in stammdatenAuswahl when the tab is built.
			if (context.hasVERSTM && !context.stammdatenAuswahl.isContentEmpty()) {
				registerItem("btnStammdatenVerwalten", new B2CustButton(11, 9, 1, 1, "Verwalten", 3, 1, context)).defineAction("VERSTM").setMnemonic(KeyEvent.VK_V);
			}
			// Printing, import and export of master data are only offered when the user's
			// Buchungskreis string is not exactly four spaces.
			if (!dc.user.getBucKreisString().equals("    ")) {
				if (context.hasDRUCK) {
					registerItem("btnStammdatenDrucken", new B2CustButton(11, 9, 1, 1, "Drucken", 3, 1, context)).defineAction("DRUCK").setMnemonic(KeyEvent.VK_D);
				}
				if (context.hasIMSTM) {
					registerItem("btnStammdatenImport", new B2CustButton(13, 9, 1, 1, "Importieren", 3, 1, context)).defineAction("IMSTM").setMnemonic(KeyEvent.VK_I);
				}
				if (context.hasEXSTM) {
					registerItem("btnStammdatenExport", new B2CustButton(15, 9, 1, 1, "Exportieren", 3, 1, context)).defineAction("EXSTM").setMnemonic(KeyEvent.VK_E);
				}
			}
		}
		
		// 4 Journal
		if (dc.user.granted(1, 42)) { // journal
			registerItem("lblJournal", new B2CustLabelText(1, 13, 1, 1, "Journal", 1, context));
			registerItem("btnJournalAnzeigen", new B2CustButton(11, 14, 1, 1, "Anzeigen", 3, 1, context)).defineAction("JOURN");
		}
		
		// 5 Lizenzen
		if (dc.user.granted(1, 41) && B2Parameter.getInstance().get("isDemo", "false").equalsIgnoreCase("false")) {
			// Shown only with right pair (1, 41) and when the parameter isDemo equals "false",
			// ignoring case. A missing parameter defaults to "false", so the section then appears.
			registerItem("lblLizenz", new B2CustLabelText(1, 18, 1, 1, "Lizenz", 1, context));
			registerItem("btnLizenz", new B2CustButton(11, 19, 1, 1, "Verwalten", 3, 1, context)).defineAction("LIZE");
		}
	}
}
