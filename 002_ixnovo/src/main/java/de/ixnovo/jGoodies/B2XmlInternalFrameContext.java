package de.ixnovo.jGoodies;

import java.awt.Component;

import de.ixnovo.ScreenItems2.B2DialogController;

/**
 * XML-Dialog, der als inneres Fenster ueber dem darunterliegenden Dialog erscheint.
 */
public class B2XmlInternalFrameContext extends B2XmlContext {

	public B2XmlInternalFrameContext(B2DialogController controller, String xmlFile) {
		super(controller, xmlFile);
	}

	@Override
	protected boolean isInternalFrame() {
		// Always true, so this class and every subclass show as an internal frame.
		return true;
	}

	/** Das innere Fenster des Dialogs (Eltern-Komponente fuer weitere Dialoge). */
	public Component getDialog() {
		return getViewContainer();
	}
}
