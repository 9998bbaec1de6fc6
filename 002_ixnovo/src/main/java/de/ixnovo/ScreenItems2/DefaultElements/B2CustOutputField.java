/*
 * Displays, as read-only text, a value read once at construction: a data element shows its trimmed
 * external form, and any other object shows its toString.
 */
package de.ixnovo.ScreenItems2.DefaultElements;

import java.awt.BorderLayout;

import javax.swing.JTextField;

import de.ixnovo.ScreenItems2.B2DialogContext;
import de.ixnovo.jGoodies.look.BtfLookAndFeel;
import de.ixnovo.jGoodies.look.LookAndFeel;

/**
 * Ausgabefeld: zeigt ein Datenelement oder einen Text, ohne Eingabe.
 */
public class B2CustOutputField extends B2CustElement {

	private static final long serialVersionUID = 1L;

	public B2CustOutputField(int x, int y, int w, int h, Object value, int style, int art, B2DialogContext context) {
		super(x, y, w, h, context);
		JTextField field = new JTextField(B2CustItemValue.text(value));
		field.setEditable(false);
		field.setHorizontalAlignment(B2CustItemValue.alignment(style));
		LookAndFeel laf = LookAndFeel.getInstance();
		// Only under BtfLookAndFeel does the field take that look's disabled-text background;
		// under other looks it keeps the default background.
		if (laf instanceof BtfLookAndFeel)
			field.setBackground(((BtfLookAndFeel) laf).getDefaultDisabledTextBackground());
		nameComponent(field);
		add(field, BorderLayout.CENTER);
	}

	@Override
	public B2CustOutputField glueTo(int gap) {
		super.glueTo(gap);
		return this;
	}
}
