/*
 * Context for the lock text frame, loaded from sperrtext.xml on the DialogController singleton,
 * holding a lock flag and text.
 */
package de.ixnovo.Kai.client.select;

import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.jGoodies.B2XmlInternalFrameContext;

public class ContextSperrtext extends B2XmlInternalFrameContext {

	public boolean isSperre;
	public String text;
	
	public ContextSperrtext() {
		super(DialogController.getInstance(), "sperrtext.xml");
	}
}
