package de.ixnovo.Kai.client.select;

import de.ixnovo.ScreenItems2.DefaultElements.B2CustLabelText;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustPlainText;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustSubPanel;

/**
 * Hinweis der Auswahl, solange der Mandant fuer Wartungsarbeiten gesperrt ist (der Sperrtext
 * steht in der Statuszeile).
 * @category GUI
 */
class PanelSelectSperrtext extends B2CustSubPanel {

	/**
	 * One wide column between the margins. Row 0 is spacing; rows 1 and 2 hold the heading and the
	 * hint.
	 */
	static int[] myColumns = { 2, 80, 2 };
	static int[] myRows = { 10, 8, 8 };

	public PanelSelectSperrtext(int x, int y, int w, int h, ContextSelect context) {
		super(x, y, w, h, myRows, myColumns, context);
		registerItem(new B2CustLabelText(1, 1, 1, 1, "Der Mandant ist für Wartungsarbeiten gesperrt.", 1, context));
		registerItem(new B2CustPlainText(1, 2, 1, 1, "Bitte wählen Sie einen anderen Mandanten oder versuchen Sie es später noch einmal.", 1, context));
	}
}
