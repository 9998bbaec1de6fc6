package de.ixnovo.jGoodies;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JButton;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/**
 * Die Felder eines XML-Dialogs sind über ihren Namen an die öffentlichen Felder des Kontexts
 * gebunden, in beide Richtungen; is&lt;Name&gt;Visible steuert die Sichtbarkeit.
 */
class B2XmlViewTest {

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

		name.setText("Berta");
		assertEquals("Berta", context.name);

		context.name = "Clara";
		context.isBtnOkVisible = true;
		view.refresh();
		assertEquals("Clara", name.getText());
		assertTrue(ok.isVisible());
	}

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
