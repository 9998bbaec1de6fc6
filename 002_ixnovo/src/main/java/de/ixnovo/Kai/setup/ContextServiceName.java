package de.ixnovo.Kai.setup;

import de.ixnovo.jGoodies.B2XmlInternalFrameContext;

import java.util.Properties;

/**
 * Dialog zum Aendern des Namens des Windows-Dienstes (serviceName.xml); editedProperties sind die
 * der Server-Konfiguration.
 */
public class ContextServiceName extends B2XmlInternalFrameContext {
	public Properties editedProperties;
	public String serviceName;

	public ContextServiceName() {
		// The dialog layout comes from serviceName.xml, bound to the DialogController instance.
		super(DialogController.getInstance(), "serviceName.xml");
	}
}
