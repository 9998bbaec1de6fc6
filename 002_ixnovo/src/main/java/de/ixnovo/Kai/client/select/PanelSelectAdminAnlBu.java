/*
 * Builds the Anlagenbuch interface tab as five stacked sections. Each section appears only when
 * the AnlBuProxy singleton reports the matching capability, or, for the last one, when the context
 * lists switchable applications. Every button carries an action code, and the dividers are drawn
 * whether or not their sections show.
 */
package de.ixnovo.Kai.client.select;

import de.ixnovo.Kai.AnlBuProxy;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustButton;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustComboBox;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustHorizontalLine;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustLabelText;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustTabbedElement;

/**
 * Reiter "Schnittstelle Anlagenbuch": Ueberleitung und Zuordnung der Inventare, Import und
 * Reimport aus der Anlagenbuchhaltung, Abgleich, Pruefung, Zuordnungsliste, GDPdU-Import und
 * Wechsel der Anlagenbuchhaltung; je nach den Faehigkeiten der verbundenen Anwendung.
 * @category GUI
 */
class PanelSelectAdminAnlBu extends B2CustTabbedElement {

	static int[] myColumns = new int[] { 2, 25, 1, 8, 1, 8, 1, 8, 1, 8, 1, 15, 1, 15, 1, 15, 1 };
	/**
	 * Index 0 is a top margin. It is followed by five blocks of five rows each: divider (1), gap
	 * (1), label (6), buttons (10), gap (2). A closing divider and a gap come last, so the
	 * dividers fall on rows 1, 6, 11, 16, 21 and 26.
	 */
	static int[] myRows = new int[] { 10, 1, 1, 6, 10, 2, 1, 1, 6, 10, 2, 1, 1, 6, 10, 2, 1, 1, 6, 10, 2, 1, 1, 6, 10, 2, 1, 1 };

	public PanelSelectAdminAnlBu(ContextSelect context) {
		super(myRows, myColumns, context);
		AnlBuProxy proxy = AnlBuProxy.getInstance();

		// Six dividers, one every five rows, each spanning columns 1 to 15.
		for (int y = 1; y <= 26; y += 5)
			registerItem(new B2CustHorizontalLine(1, y, 15, context));

		// Inventare ins Anlagenbuch ueberleiten / zuordnen
		if (proxy.canDirektUeberleitung() || proxy.canDateiUeberleitung()) {
			registerItem(new B2CustLabelText(1, 3, 5, 1, "Inventargüter", 1, context));
			// In every section the buttons sit in the three 15-wide columns 11, 13 and 15.
			registerItem("btnZuordnen", new B2CustButton(11, 4, 1, 1, "Überleiten", 3, 1, context)).defineAction("ZUOANL");
			registerItem("btnAbgleich", new B2CustButton(13, 4, 1, 1, "Änderungen", 3, 1, context)).defineAction("ANLUPD");
			registerItem("btnZuordnungsliste", new B2CustButton(15, 4, 1, 1, "Zuordnungsliste", 3, 1, context)).defineAction("ANLABG");
		}
		// aus dem Anlagenbuch importieren
		if (proxy.canAnlagenImport() || (proxy.canReimport() && proxy.canDialogVerbinden())) {
			// The section appears when either import or reimport is possible. Inside it, each
			// button has its own check, so the label can stand above the Reimport button alone.
			registerItem(new B2CustLabelText(1, 8, 5, 1, "Anlagegüter", 1, context));
			if (proxy.canAnlagenImport()) {
				registerItem("btnUebernahme", new B2CustButton(11, 9, 1, 1, "Übernehmen", 3, 1, context)).defineAction("UNANL");
				registerItem("btnAnlImport", new B2CustButton(13, 9, 1, 1, "Importieren", 3, 1, context)).defineAction("ANLIMP");
			}
			if (proxy.canReimport() && proxy.canDialogVerbinden())
				registerItem("btnReimport", new B2CustButton(15, 9, 1, 1, "Reimportieren", 3, 1, context)).defineAction("REIANL");
		}
		// Zuordnungen pruefen
		if (proxy.canDialogVerbinden()) {
			registerItem(new B2CustLabelText(1, 13, 5, 1, "Zuordnungen prüfen", 1, context));
			registerItem("btnPruefen", new B2CustButton(15, 14, 1, 1, "Prüfen", 3, 1, context)).defineAction("ANLCHK");
		}
		// Neuanlagen (GDPdU / Datei)
		if (proxy.canGDPdUImport() || proxy.canFileImport()) {
			registerItem(new B2CustLabelText(1, 18, 5, 1, "Neuanlagen", 1, context));
			registerItem("btnGdpImport", new B2CustButton(11, 19, 1, 1, "Importieren", 3, 1, context)).defineAction("GDPIMP");
			registerItem("btnGdpExport", new B2CustButton(13, 19, 1, 1, "Exportieren", 3, 1, context)).defineAction("GDPEXP");
			registerItem("btnGdpReset", new B2CustButton(15, 19, 1, 1, "Zurücksetzen", 3, 1, context)).defineAction("GDPRST");
		}
		// Wechsel der Anlagenbuchhaltung
		if (context.switchableApplids.size() > 0) {
			registerItem(new B2CustLabelText(1, 23, 5, 1, "Anlagenbuchhaltung umstellen", 1, context));
			// The combo is bound to context.applid and lists only the applications the context
			// offers to switch to.
			registerItem("cbxApplid", new B2CustComboBox(11, 24, 3, 1, context.applid, 1, context)).fuellen(context.switchableApplids, true);
			registerItem("btnUmstellen", new B2CustButton(15, 24, 1, 1, "Umstellen", 3, 1, context)).defineAction("ANLSWT");
		}
	}
}
