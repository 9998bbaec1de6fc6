package de.ixnovo.ScreenItems2.DefaultElements;

import static org.junit.jupiter.api.Assertions.*;

import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JScrollPane;

import org.junit.jupiter.api.Test;

import de.ixnovo.DataItems.B2DataElementStringItem;

/**
 * Das Raster der Panels: eine Spalte waechst mit dem Panel darin (die Zeilen einer Liste stehen in
 * einer Spalte von einer Einheit); ein gesperrter Textbereich ist selbst gesperrt; kurze Texte passen
 * in schmale Schaltflaechen; eine gueltige Eingabe nimmt die Fehlermarke zurueck.
 */
class B2CustGridLayoutTest {

	@Test
	void spalteWaechstMitIhremPanel() {
		B2CustGridLayout grid = new B2CustGridLayout(new int[] { 1 }, new int[] { 1 });
		JPanel liste = new JPanel(grid);
		// Widths 10 + 1 + 30 give 41 units, so the single one-unit column must grow to 41 units.
		B2CustScrollZeilePanel zeile = new B2CustScrollZeilePanel(0, 0, 1, 1, new int[] { 8 }, new int[] { 10, 1, 30 }, true, null, null);
		liste.add(zeile);
		liste.setSize(grid.preferredLayoutSize(liste));
		grid.layoutContainer(liste);
		assertEquals(41 * B2CustGridLayout.CW, zeile.getWidth());
	}

	@Test
	void gesperrterTextbereich() {
		B2CustInputArea area = new B2CustInputArea(0, 0, 1, 40, 3, new B2DataElementStringItem(40), 1, 1, null).sperren(true);
		// The text area is the view of the JScrollPane that is the first child.
		JTextArea text = (JTextArea) ((JScrollPane) area.getComponent(0)).getViewport().getView();
		assertFalse(text.isEnabled());
		assertFalse(text.isEditable());
	}

	@Test
	void kurzerTextPasstInSchmaleSchaltflaeche() {
		B2CustButton plus = new B2CustButton(0, 0, 1, 1, "+", 2, 1, null);
		// The message shows the preferred size when the button is too wide.
		assertTrue(plus.getComponent(0).getPreferredSize().width <= 4 * B2CustGridLayout.CW, "" + plus.getComponent(0).getPreferredSize());
	}

	@Test
	void gueltigeEingabeNimmtFehlermarkeZurueck() {
		B2DataElementStringItem item = new B2DataElementStringItem(10);
		// 'X' is the error mark; any valid input sets it back to ' '.
		item.setFAttribut('X'); // vom Controller markiert ("Ansager erforderlich.")
		B2CustInputField feld = new B2CustInputField(0, 0, 1, 1, item, 1, 1, null);
		((javax.swing.JTextField) feld.getComponent(0)).setText("Meier");
		assertEquals(' ', item.getFAttribut());
	}
}
