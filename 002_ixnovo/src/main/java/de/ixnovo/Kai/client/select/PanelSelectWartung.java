/*
 * Builds the Wartung tab on the same grid as the Administration tab. The first three sections are
 * all guarded by the right pair (1, 41): maintenance packages, protocol levels, and locking the
 * Mandant. User information needs right (0, 41). The F1 help jump marks depend only on the
 * createHelp parameter being "true". Log level inputs are bound to logLevelClient and
 * logLevelServer of ContextSelect, and the lock buttons take their state from isSperrenEnabled.
 */
package de.ixnovo.Kai.client.select;

import java.awt.event.KeyEvent;

import de.ixnovo.Basics.B2Parameter;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustButton;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustHorizontalLine;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustInputField;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustLabelText;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustPlainText;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustTabbedElement;

/**
 * @category GUI
 */
class PanelSelectWartung extends B2CustTabbedElement {
	/**
	 * Same column and row layout as PanelSelectAdmin: section separators at rows 1, 6, 11, 16, 21
	 * and 26, labels two rows below and controls three rows below each separator.
	 */
	static int[] myColumns = new int[] { 2, 25, 1, 8, 1, 8, 1, 8, 1, 8, 1, 15, 1, 15, 1, 15, 1 };
	static int[] myRows = new int[] {
			10,
			1, 1, 6, 10, 2,	// Wartungspakete
			1, 1, 6, 10, 2,	// Protokollierungsstufe
			1, 1, 6, 10, 2,	// Mandant sperren
			1, 1, 6, 10, 2,	// Benutzerinformation
			1, 1, 6, 10, 2,	// Hilfe
			1, 1, 6, 10, 2,
			1, 1
	};		
	
	public PanelSelectWartung(ContextSelect context) {
		super(myRows, myColumns, context);
		
		// Takes the controller from the singleton rather than from context.controller.
		DialogController dc = DialogController.getInstance();;
		
		// 1 Trennlinien
		registerItem(new B2CustHorizontalLine(1, 1, 15, context));
		registerItem(new B2CustHorizontalLine(1, 6, 15, context));
		registerItem(new B2CustHorizontalLine(1, 11, 15, context));
		registerItem(new B2CustHorizontalLine(1, 16, 15, context));
		registerItem(new B2CustHorizontalLine(1, 21, 15, context));
		registerItem(new B2CustHorizontalLine(1, 26, 15, context));
		
		// 2 SPS ?
		if (dc.user.granted(1, 41)) {
			registerItem("lblSPS", new B2CustLabelText(1, 3, 5, 1, "Wartungspakete verwalten", 1, context));
			registerItem("btnSPS", new B2CustButton(15, 4, 1, 1, "Verwalten", 3, 1, context)).defineAction("SPS").setMnemonic(KeyEvent.VK_V);
			
			registerItem("lblProtokollStufe", new B2CustLabelText(1, 8, 5, 1, "Protokollierungsstufe", 1, context));
			
			// With the profile "fat" (ignoring case), only the client input is shown, in column
			// 13, without Client or Server labels. Otherwise the client input sits in column 11
			// with a label. A missing parameter defaults to an empty value, so the second layout
			// applies.
			if (B2Parameter.getInstance().get("spring.profiles.active", "").equalsIgnoreCase("fat")) {
				registerItem("edtProtokollStufeClient", new B2CustInputField(13, 9, 1, 1, context.logLevelClient, 1, 4, context));
			}
			else {
				registerItem("lblProtokollStufeClient", new B2CustPlainText(11, 8, 1, 1, "Client", 1, context));
				registerItem("edtProtokollStufeClient", new B2CustInputField(11, 9, 1, 1, context.logLevelClient, 1, 4, context));
				if (dc.user.granted(0, 41)) {
					registerItem("lblProtokollStufeServer", new B2CustPlainText(13, 8, 1, 1, "Server", 1, context));
					// The server input fills column 13 only with right (0, 41); otherwise that
					// column stays empty in this row.
					registerItem("edtProtokollStufeServer", new B2CustInputField(13, 9, 1, 1, context.logLevelServer, 1, 4, context));
				}
			}
			// The Ändern button with action LOGL is added in both profile layouts.
			registerItem("btnProtokollStufeAendern", new B2CustButton(15, 9, 1, 1, "Ändern", 3, 1, context)).defineAction("LOGL").setMnemonic(KeyEvent.VK_N);
			
			registerItem(new B2CustLabelText(1, 13, 5, 1, "Mandant für Wartungsarbeiten", 1, context));
			// Both lock buttons are always added together, each given the opposite lock value
			// through sperren.
			registerItem(new B2CustButton(13, 14, 1, 1, "Sperren", 3, 1, context)).defineAction("MSPE").sperren(!context.isSperrenEnabled);
			registerItem(new B2CustButton(15, 14, 1, 1, "Entsperren", 3, 1, context)).defineAction("MESP").sperren(context.isSperrenEnabled);
		}
		
		// 3 User ?
		if (dc.user.granted(0, 41)) {
			// This section depends only on right (0, 41), independent of the (1, 41) check above.
			registerItem(new B2CustLabelText(1, 18, 5, 1, "Benutzerinformation", 1, context));
			registerItem(new B2CustButton(15, 19, 1, 1, "Verwalten", 3, 1, context)).defineAction("USRE");
		}
		
		// 4 Hilfe ?
		if (B2Parameter.getInstance().get("createHelp", "false").equalsIgnoreCase("true")) {
			// Shown only when the parameter createHelp equals "true", ignoring case. Its default
			// "false" hides it.
			registerItem(new B2CustLabelText(1, 23, 5, 1, "Sprungmarken für F1-Hilfe erstellen", 1, context));
			registerItem(new B2CustButton(15, 24, 1, 1, "Ausführen", 3, 1, context)).defineAction("JUMP");
		}
	}
}
