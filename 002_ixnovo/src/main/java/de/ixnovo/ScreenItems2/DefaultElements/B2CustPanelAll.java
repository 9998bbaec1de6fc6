package de.ixnovo.ScreenItems2.DefaultElements;

import java.awt.BorderLayout;

import javax.swing.JPanel;

import de.ixnovo.ScreenItems2.B2DialogContext;

/**
 * Wurzel-Panel eines Fensters: es nimmt Kopfzeile, Dialogflaeche und Statuszeile auf
 * (B2DialogWindow.setMainPanel).
 */
public class B2CustPanelAll extends JPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * Starts empty with a BorderLayout; the constructor adds no children.
	 */
	public B2CustPanelAll(B2DialogContext context) {
		super(new BorderLayout());
	}
}
