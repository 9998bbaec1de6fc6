/*
 * Builds the edit screen for one gang. Mode 3 shows every field read-only, and only mode 1 makes
 * the gang number editable. With a check-digit formatter, each number field gets a neighbouring
 * output field for its check digit. The standort tree has three levels, filled from
 * CtrlGang.getRaumAuswahl; the children of a node are shown only while the node is in
 * context.openLines. The buttons at the bottom depend on the mode, on isGlobal and on the
 * inventory status.
 */
package de.ixnovo.Kai.client.gang;

import java.awt.Color;
import java.util.List;
import java.util.Map;

import javax.swing.border.LineBorder;

import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.Kai.client.SubCtrl;
import de.ixnovo.Kai.data.CacheableData;
import de.ixnovo.Kai.data.DtaEtage;
import de.ixnovo.Kai.data.DtaGang;
import de.ixnovo.Kai.data.DtaGebaeude;
import de.ixnovo.Kai.data.DtaRaum;
import de.ixnovo.Kai.formatter.IInvNumFormatter;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustButton;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustHorizontalLine;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustInputField;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustLabelText;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustMainPanel;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustOutputField;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustPlainText;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustPlainText2;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustScrollAndSlidePanel;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustScrollZeilePanel;

/**
 * Ein Gang: Personen, Zeitraum, Nummernkreis (mit Pruefziffer) und die Standorte der Inventur als
 * Baum, in dem die Standorte des Gangs gewaehlt werden.
 * @category GUI
 */
public class PanelGang extends B2CustMainPanel {

	/**
	 * Two label/value pairs per row: labels at 1 and 7, values at 3 and 9, and check digits at 5
	 * and 11.
	 */
	static int[] myColumns = { 2, 18, 1, 25, 1, 6, 1, 18, 1, 25, 1, 6, 2 };
	static int[] myRows = { 3, 8 };

	public PanelGang(ContextGang context) {
		super(myRows, myColumns, context);
		// The controller is looked up by context class; the tree rows use it for children,
		// selection status and gang assignment.
		CtrlGang ctrl = (CtrlGang) SubCtrl.get(ContextGang.class);
		// True only in mode 3.
		boolean zu = context.mode == 3;
		int y = 1;
		registerItem(new B2CustLabelText(1, y++, 7, 1, "Inventur " + context.abiStamm.pKey.abinummer.toString().trim() + " - Gang "
				+ (context.isGlobal ? "(alle)" : context.editItem.pKey.gangnr.toString().trim()), 1, context));

		// In mode 1 the gang number goes through input(). Otherwise eingabe is null, so feld shows
		// the number as an output field instead.
		feld(context, y, 1, "Gang", context.mode == 1 ? input(3, y, context.editItem.pKey.gangnr, false, context) : null, context.editItem.pKey.gangnr);
		// y++ is evaluated before input's y - 1, so both fields of a pair share a row. For
		// example, with y = 2, "Gerät" and its input both land on row 2 and y becomes 3.
		feld(context, y++, 7, "Gerät", input(9, y - 1, context.editItem.data.resourceid, zu, context), null);
		feld(context, y, 1, "Ansager", input(3, y, context.editItem.data.ansager, zu, context), null);
		feld(context, y++, 7, "Aufschreiber", input(9, y - 1, context.editItem.data.aufschreiber, zu, context), null);
		feld(context, y, 1, "Kontrolleur", input(3, y, context.editItem.data.kontrolleur, zu, context), null);
		feld(context, y++, 7, "Inventurleiter", input(9, y - 1, context.editItem.data.inventurleiter, zu, context), null);
		feld(context, y, 1, "Beginn", input(3, y, context.editItem.data.datumstart, zu, context), null);
		feld(context, y++, 7, "Ende", input(9, y - 1, context.editItem.data.datumende, zu, context), null);

		IInvNumFormatter formatter = (IInvNumFormatter) context.editItem.data.numvon.getFormatter();
		// pz is true only when a formatter exists and has a checksum. Then the number inputs fire
		// PZVON or PZBIS and get check-digit outputs; otherwise the action is an empty string and
		// no outputs are added.
		boolean pz = formatter != null && formatter.hasCheckSum();
		registerItem(new B2CustPlainText(1, y, 1, 1, "Nummern von", 1, context));
		registerItem("edtNumvon", new B2CustInputField(3, y, 1, 1, context.numvon, 1, 1, context)).defineAction(pz ? "PZVON" : "").sperren(zu);
		if (pz)
			registerItem(new B2CustOutputField(5, y, 1, 1, context.numvonpz, 1, 1, context));
		registerItem(new B2CustPlainText(7, y, 1, 1, "bis", 1, context));
		registerItem("edtNumbis", new B2CustInputField(9, y, 1, 1, context.numbis, 1, 1, context)).defineAction(pz ? "PZBIS" : "").sperren(zu);
		if (pz)
			registerItem(new B2CustOutputField(11, y, 1, 1, context.numbispz, 1, 1, context));
		y++;
		feld(context, y++, 1, "Bemerkung", input(3, y - 1, context.editItem.data.bemerkung, zu, context), null);

		// Standorte des Gangs
		registerItem(new B2CustHorizontalLine(1, y++, 9, context));
		registerItem(new B2CustLabelText(1, y, 3, 1, "Standorte", 1, context));
		registerItem("btnAlle", new B2CustButton(9, y++, 1, 1, "alle auf/zu", 3, 1, context)).defineAction("SHAL");
		B2CustScrollAndSlidePanel scroll = registerItem("pnlStandorte", new B2CustScrollAndSlidePanel(1, y++, 9, 1, new int[] { 1 }, new int[] { 1 }, 10, 1, context));
		int row = 0;
		boolean gerade = true;
		// A null parent asks for the top level. Each node's children are fetched before its row is
		// built, so that isParent is known even for closed nodes. The stripe flag flips on every
		// row across all levels, and ebene 0, 1 and 2 set the indent.
		for (CacheableData geb : ctrl.getRaumAuswahl(context, null)) {
			List<CacheableData> etagen = ctrl.getRaumAuswahl(context, geb);
			scroll.registerItem(new Zeile(row++, gerade = !gerade, 0, geb, !etagen.isEmpty(), zu, ctrl, context));
			if (!context.openLines.contains(geb))
				continue;
			for (CacheableData eta : etagen) {
				List<CacheableData> raeume = ctrl.getRaumAuswahl(context, eta);
				scroll.registerItem(new Zeile(row++, gerade = !gerade, 1, eta, !raeume.isEmpty(), zu, ctrl, context));
				if (!context.openLines.contains(eta))
					continue;
				for (CacheableData raum : raeume)
					scroll.registerItem(new Zeile(row++, gerade = !gerade, 2, raum, false, zu, ctrl, context));
			}
		}
		// At least the 10 rows given to the constructor.
		scroll.setRows(Math.max(row, 10));
		scroll.setBorder(new LineBorder(Color.darkGray));

		registerItem(new B2CustHorizontalLine(1, y++, 9, context));
		// Mode 1 offers Speichern (IWRT); mode 2 offers Löschen and Speichern (IUPD). Any other
		// mode offers Ändern only for a non-global gang whose inventory status is below 4.
		// Kontrollblatt appears in every mode except 1, and Schließen always.
		if (context.mode == 1)
			registerItem("btnSpeichern", new B2CustButton(9, y, 1, 1, "Speichern", 3, 1, context)).defineAction("IWRT");
		else if (context.mode == 2) {
			registerItem("btnLoeschen", new B2CustButton(5, y, 3, 1, "Löschen", 3, 1, context)).defineAction("IDEL");
			registerItem("btnSpeichern", new B2CustButton(9, y, 1, 1, "Speichern", 3, 1, context)).defineAction("IUPD");
		} else if (!context.isGlobal && context.abiStamm.data.status.getContent() < 4)
			registerItem("btnAendern", new B2CustButton(9, y, 1, 1, "Ändern", 3, 1, context)).defineAction("IAEN");
		if (context.mode != 1)
			registerItem("btnKontrollblatt", new B2CustButton(1, y, 1, 1, "Kontrollblatt", 3, 1, context)).defineAction("KONT");
		registerItem("btnSchliessen", new B2CustButton(3, y, 1, 1, "Schließen", 3, 1, context)).defineAction("UP");
		context.setCaption("Gang");
	}

	/**
	 * Read-only mode registers an output field. Otherwise it registers an input named "edt" plus
	 * the field name, which requires the item to be a B2DataElementItem. The item is returned so
	 * that it can serve as feld's eingabe.
	 */
	private B2DataItem input(int x, int y, B2DataItem item, boolean zu, ContextGang context) {
		if (zu)
			registerItem(new B2CustOutputField(x, y, 1, 1, item, 1, 1, context));
		else
			registerItem("edt" + item.getFieldName(), new B2CustInputField(x, y, 1, 1, (de.ixnovo.DataItems.B2DataElementItem) item, 1, 1, context));
		return item;
	}

	/**
	 * The label is always added. A value output at x + 2 is added only when no input was made and
	 * anzeige is given, which is the gang-number case outside mode 1.
	 */
	private void feld(ContextGang context, int y, int x, String text, B2DataItem eingabe, B2DataItem anzeige) {
		registerItem(new B2CustPlainText(x, y, 1, 1, text, 1, context));
		if (eingabe == null && anzeige != null)
			registerItem(new B2CustOutputField(x + 2, y, 1, 1, anzeige, 1, 1, context));
	}

	/** Ein Standort im Baum: Auswahl (alle / teilweise / keine), Auf-/Zuklappen, Schluessel, Bezeichnung, Gaenge. */
	static class Zeile extends B2CustScrollZeilePanel {
		private static final long serialVersionUID = 1L;
		static int[] rows = { 8 };
		static int[] cols = { 5, 1, 4, 1, 24, 1, 40, 1, 20 };

		Zeile(int y, boolean gerade, int ebene, CacheableData standort, boolean isParent, boolean zu, CtrlGang ctrl, ContextGang context) {
			super(0, y, 1, 1, rows, cols, gerade, (B2DataItem) standort, context);
			// 'X' shows "[X]" and 'Y' shows "[~]"; any other value shows "[ ]". When editable, ' '
			// fires SLPP or SLCP, and every other status fires SLPM or SLCM, depending on
			// isParent.
			char status = ctrl.getStandortStatus(context, standort, isParent);
			B2CustButton auswahl = registerItem(new B2CustButton(0, 0, 1, 1, status == 'X' ? "[X]" : status == 'Y' ? "[~]" : "[ ]", 2, 1, context));
			if (!zu)
				auswahl.defineAction(status == ' ' ? (isParent ? "SLPP" : "SLCP") : (isParent ? "SLPM" : "SLCM"));
			// Only nodes with children get the toggle, showing "-" while the node is in openLines.
			if (isParent)
				registerItem(new B2CustButton(2, 0, 1, 1, context.openLines.contains(standort) ? "-" : "+", 2, 1, context)).defineAction("SHOW");
			String key, bez;
			// Anything that is neither a DtaGebaeude nor a DtaEtage is cast to DtaRaum.
			if (standort instanceof DtaGebaeude) {
				key = ((DtaGebaeude) standort).pKey.gebaeude.toString();
				bez = ((DtaGebaeude) standort).data.bezeichnung.toString();
			} else if (standort instanceof DtaEtage) {
				key = ((DtaEtage) standort).pKey.etage.toString();
				bez = ((DtaEtage) standort).data.bezeichnung.toString();
			} else {
				key = ((DtaRaum) standort).pKey.raum.toString();
				bez = ((DtaRaum) standort).data.bezeichnung.toString();
			}
			// Four spaces per level; for example, level 2 puts eight spaces before the room key.
			registerItem(new B2CustPlainText2(4, 0, 1, 1, "    ".repeat(ebene) + key.trim(), 1, context));
			registerItem(new B2CustPlainText2(6, 0, 1, 1, bez.trim(), 1, context));
			StringBuilder gaenge = new StringBuilder();
			// Lists the other gangs assigned to this standort, skipping the edited gang by key
			// content. The result reads, for example, "Gang 2, 5", and is empty when there are
			// none.
			for (Map.Entry<String, DtaGang> e : ctrl.getGangByStandort(context, standort).entrySet())
				if (!e.getValue().pKey.isContentEqual(context.editItem.pKey))
					gaenge.append(gaenge.length() == 0 ? "Gang " : ", ").append(e.getValue().pKey.gangnr.toString().trim());
			registerItem(new B2CustPlainText2(8, 0, 1, 1, gaenge.toString(), 1, context));
		}
	}
}
