/*
 * Holds the edit state of the certificate dialog loaded from verbindungCert.xml. It keeps the
 * client and server certificate strings, two password fields for each side, orig copies of each
 * certificate and first password, and the action code the dialog closed with, all starting as
 * empty strings.
 */
package de.ixnovo.Kai.client.verbindungen;

import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.jGoodies.B2XmlInternalFrameContext;

/**
 * Zustand des Zertifikat-Dialogs einer https-Verbindung (verbindungCert.xml).
 */
public class ContextVerbindungCert extends B2XmlInternalFrameContext {

	public String clientCertificate = "";
	public String clientPassword = "";
	public String clientPassword2 = "";
	public String serverCertificate = "";
	public String serverPassword = "";
	public String serverPassword2 = "";

	public String origClientCertificate = "";
	public String origClientPassword = "";
	public String origServerCertificate = "";
	public String origServerPassword = "";

	// Aktion, mit der der Dialog verlassen wurde (UEBE, UP)
	public String returnCode = "";

	public ContextVerbindungCert() {
		super(DialogController.getInstance(), "verbindungCert.xml");
	}
}
