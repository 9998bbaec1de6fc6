/*
 * Shows a fixed text label in the default font, aligned by the style code; it holds no data
 * element and fires no action.
 */
package de.ixnovo.ScreenItems2.DefaultElements;

import java.awt.BorderLayout;

import javax.swing.JLabel;

import de.ixnovo.ScreenItems2.B2DialogContext;
import de.ixnovo.jGoodies.look.LookAndFeel;

/**
 * Beschriftung.
 */
public class B2CustPlainText extends B2CustElement {

	private static final long serialVersionUID = 1L;

	public B2CustPlainText(int x, int y, int w, int h, String text, int style, B2DialogContext context) {
		super(x, y, w, h, context);
		// A null or empty text becomes a single space, so the label keeps a line height in its
		// grid row.
		JLabel label = new JLabel(text == null || text.isEmpty() ? " " : text);
		label.setHorizontalAlignment(B2CustItemValue.alignment(style));
		label.setFont(LookAndFeel.getInstance().getDefaultFont());
		add(label, BorderLayout.CENTER);
	}

	@Override
	public B2CustPlainText glueTo(int gap) {
		super.glueTo(gap);
		return this;
	}
}
