/*
 * Wraps a JButton in a B2CustElement, which supplies the grid position and context, and turns each
 * click into fire(). The overridden fluent setters return B2CustButton so calls chain without
 * casts. Under BtfLookAndFeel the standard button styling is applied at creation and again after
 * every sperren call.
 */
package de.ixnovo.ScreenItems2.DefaultElements;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

import de.ixnovo.ScreenItems2.B2DialogContext;
import de.ixnovo.jGoodies.look.BtfLookAndFeel;
import de.ixnovo.jGoodies.look.LookAndFeel;

/**
 * Schaltflaeche; ein Klick loest die definierte Aktion aus.
 */
public class B2CustButton extends B2CustElement {

	private static final long serialVersionUID = 1L;

	private final JButton button;

	public B2CustButton(int x, int y, int w, int h, String text, int style, int art, B2DialogContext context) {
		super(x, y, w, h, context);
		button = new JButton(text);
		nameComponent(button);
		// die Breite gibt das Raster vor: ein schmaler Rand, damit kurze Texte (+, -, [X]) auch in
		// schmalen Spalten zu lesen sind
		button.setMargin(new Insets(2, 2, 2, 2));
		LookAndFeel laf = LookAndFeel.getInstance();
		if (laf instanceof BtfLookAndFeel)
			((BtfLookAndFeel) laf).standard(button);
		// A click only forwards to fire; the action it triggers is the one given through
		// defineAction.
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				fire();
			}
		});
		add(button, BorderLayout.CENTER);
	}

	@Override
	public B2CustButton setMnemonic(int mnemonic) {
		button.setMnemonic(mnemonic);
		return this;
	}

	@Override
	public B2CustButton defineAction(String action) {
		super.defineAction(action);
		return this;
	}

	@Override
	public B2CustButton sperren(boolean sperren) {
		// The superclass handles the lock itself; the styling is then applied again so the button
		// matches its new state.
		super.sperren(sperren);
		LookAndFeel laf = LookAndFeel.getInstance();
		if (laf instanceof BtfLookAndFeel)
			((BtfLookAndFeel) laf).standard(button);
		return this;
	}
}
