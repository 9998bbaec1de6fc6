package de.ixnovo.jGoodies;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeSelectionModel;

import org.junit.jupiter.api.Test;

import de.ixnovo.ScreenItems2.B2SubCtrl;
import de.ixnovo.jGoodies.table.model.XmlTableModel;

/**
 * Die Felder eines XML-Dialogs sind über ihren Namen an die öffentlichen Felder des Kontexts
 * gebunden, in beide Richtungen; is&lt;Name&gt;Visible steuert die Sichtbarkeit. Ausdrücke wie
 * in den Dialogen des Programms: Controller-Methoden mit den Argumenten in anderer Reihenfolge,
 * Map-Getter, die Zeile als Object, Auswahlmodell und Renderer eines Baums.
 */
class B2XmlViewTest {

	/**
	 * Public fields bind by name to components in bindung.xml. isBtnOkVisible controls whether
	 * btnOk is shown.
	 */
	public static class Bindung extends B2XmlContext {
		public String name = "Anna";
		public boolean isBtnOkVisible;

		public Bindung() {
			super(null, "bindung.xml");
		}
	}

	@Test
	void felderNachNamen() {
		Bindung context = new Bindung();
		B2XmlView view = new B2XmlView(context);
		view.refresh();
		JTextField name = find(view.getComponent(), "name", JTextField.class);
		JButton ok = find(view.getComponent(), "btnOk", JButton.class);
		assertEquals("Anna", name.getText());
		assertFalse(ok.isVisible());

		// Typing writes to the field at once, without refresh.
		name.setText("Berta");
		assertEquals("Berta", context.name);

		context.name = "Clara";
		context.isBtnOkVisible = true;
		view.refresh();
		assertEquals("Clara", name.getText());
		assertTrue(ok.isVisible());
	}

	/** Nach dem Entsperren ist ein Feld ohne eigene Sperre wieder bedienbar. */
	@Test
	void entsperrenGibtFelderFrei() {
		B2XmlView view = new B2XmlView(new Bindung());
		view.setControlsDisabled(true);
		// Disabling and enabling again leaves a field without its own lock usable.
		view.setControlsDisabled(false);
		assertTrue(find(view.getComponent(), "name", JTextField.class).isEnabled());
	}

	public static class Zeile {
		public String name;

		Zeile(String name) {
			this.name = name;
		}
	}

	/** Ein Pojo, dessen equals nur den (hier leeren) Schluessel vergleicht. */
	public static class Schluessel {
		public String name;

		Schluessel(String name) {
			this.name = name;
		}

		/**
		 * Every Schluessel equals every other, so equals cannot tell a new person from the old.
		 * The foreach and table tests rely on this.
		 */
		@Override
		public boolean equals(Object o) {
			return o instanceof Schluessel;
		}

		@Override
		public int hashCode() {
			// Constant, to stay consistent with equals.
			return 1;
		}
	}

	public static class Zeilen extends B2XmlContext {
		public Schluessel person = new Schluessel("Anna");
		public String status = "Kontrollblatt";
		public String mandant;
		public String email;
		public XmlTableModel<Schluessel> personen;
		/**
		 * A TreeMap gives its values in key order, so "Mandant 001" comes first.
		 */
		public java.util.Map<String, String> manMap = new java.util.TreeMap<>(java.util.Map.of("001", "Mandant 001", "002", "Mandant 002"));
		public XmlTableModel<Zeile> model = new XmlTableModel<>(java.util.List.of(new Zeile("Anna")));
		public TreeModel treeModel = new DefaultTreeModel(new DefaultMutableTreeNode("Felder"));
		public TreeSelectionModel treeSelectionModel = new DefaultTreeSelectionModel();
		public DefaultTreeCellRenderer treeRenderer = new DefaultTreeCellRenderer();

		public Zeilen() {
			super(null, "zeilen.xml");
		}
	}

	/** Controller-Methoden wie im Programm: Parameter vor dem Kontext, Zeile als Object. */
	public static class ZeilenCtrl extends B2SubCtrl {
		ZeilenCtrl() {
			super(Zeilen.class);
		}

		/**
		 * The context comes after the parameter; the view must still pass both in this order.
		 */
		public boolean isStatus(String status, Zeilen context) {
			return status.equals(context.status);
		}

		public boolean isZeile(Object value) {
			return value instanceof Zeile;
		}
	}

	@Test
	void ausdrueckeDerProgrammdialoge() {
		// The expressions in zeilen.xml call isStatus and isZeile of this controller, which is
		// created before the view.
		new ZeilenCtrl();
		Zeilen context = new Zeilen();
		B2XmlView view = new B2XmlView(context);
		view.refresh();
		// isStatus(String param, Zeilen context): die Argumente in anderer Reihenfolge
		assertTrue(find(view.getComponent(), "lblKontrollblatt", JLabel.class).isVisible());
		// The label is hidden after the next refresh.
		context.status = "Zaehlliste";
		view.refresh();
		assertFalse(find(view.getComponent(), "lblKontrollblatt", JLabel.class).isVisible());
		// "manMap.values": eine Map ohne diesen Schluessel liefert ihren Getter
		JComboBox<?> combo = find(view.getComponent(), "cbxMandant", JComboBox.class);
		assertEquals(2, combo.getItemCount());
		assertEquals("Mandant 001", combo.getItemAt(0));
		// isZeile(Object) bekommt die Zeile, nicht den Kontext; "row" ist die Zeile selbst
		assertEquals("Anna", context.model.getValueAt(0, 0));
		// Auswahlmodell und Renderer des Baums aus dem Kontext
		JTree tree = find(view.getComponent(), "treFelder", JTree.class);
		assertSame(context.treeSelectionModel, tree.getSelectionModel());
		assertSame(context.treeRenderer, tree.getCellRenderer());
	}

	/** Ein Wert, den die Liste nicht anbietet (Buchungskreis einer bestehenden Berechtigung), wird gezeigt. */
	@Test
	void comboZeigtWertAusserhalbDerListe() {
		Zeilen context = new Zeilen();
		// "Mandant 003" is not among the values of manMap, yet it is selected.
		context.mandant = "Mandant 003";
		B2XmlView view = new B2XmlView(context);
		view.refresh();
		assertEquals("Mandant 003", find(view.getComponent(), "cbxMandant", JComboBox.class).getSelectedItem());
	}

	/** foreach: ein Klon mit demselben Schluessel (Datei laden einer Druckvorlage) wird neu gebunden. */
	@Test
	void foreachBindetNeuesObjekt() {
		Zeilen context = new Zeilen();
		B2XmlView view = new B2XmlView(context);
		view.refresh();
		// Equal to the old person by equals, yet the field must show Berta.
		context.person = new Schluessel("Berta");
		view.refresh();
		assertEquals("Berta", find(view.getComponent(), "txtPerson", JTextField.class).getText());
	}

	/** Ein neues Modell mit einem Klon der Auswahl (Druckvorlage geaendert): die Auswahl wird dessen Zeile. */
	@Test
	void tabelleWaehltZeileDesNeuenModells() {
		Zeilen context = new Zeilen();
		context.personen = new XmlTableModel<>(java.util.List.of(context.person));
		B2XmlView view = new B2XmlView(context);
		view.refresh();
		Schluessel neu = new Schluessel("Berta");
		context.personen = new XmlTableModel<>(java.util.List.of(neu));
		view.refresh();
		// The selection becomes the object from the new model, not the old one.
		assertSame(neu, context.person);
	}

	/** empty="true": ein leeres Feld (null) bekommt "" wie nach einer Eingabe (E-Mail eines Benutzers). */
	@Test
	void leererTextWirdLeererString() {
		Zeilen context = new Zeilen();
		new B2XmlView(context).refresh();
		// email was null; a refresh writes "".
		assertEquals("", context.email);
	}

	/**
	 * Depth-first search by name and type. It returns null when nothing matches.
	 */
	private static <T> T find(Component c, String name, Class<T> type) {
		if (type.isInstance(c) && name.equals(c.getName()))
			return type.cast(c);
		if (c instanceof Container)
			for (Component k : ((Container) c).getComponents()) {
				T t = find(k, name, type);
				if (t != null)
					return t;
			}
		return null;
	}
}
