/*
 * Holds the state of the demo frame defined by demo.xml: the text shown, where the PDF is, whether
 * the read button is visible, and the open viewer dialog.
 */
package de.ixnovo.Kai.client.anmeld;

import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.jGoodies.B2XmlInternalFrameContext;

import java.net.URL;

public class ContextDemo extends B2XmlInternalFrameContext {

	public boolean isBtnLesenVisible;
	public String text;
	public URL pdfLocation;
	/**
	 * Null until the first "HINT" action in CtrlDemo opens the viewer.
	 */
	public DemoDialog demoDialog;

	public ContextDemo() {
		super(DialogController.getInstance(), "demo.xml");
	}
}
