package de.ixnovo.Kai.client.password;

import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.jGoodies.B2XmlInternalFrameContext;

/**
 * Kennwort aendern (password.xml): aus der Anmeldung das eigene (mit dem bisherigen Kennwort),
 * aus der Benutzerverwaltung das eines Benutzers.
 */
public class ContextPassword extends B2XmlInternalFrameContext {

	/**
	 * The fields start as empty strings, and the controller keeps them non-null when it copies
	 * values from the login.
	 */
	public String mandant = "";
	public String userid = "";
	public String oldPassword = "";
	public String newPassword = "";
	public String newPassword2 = "";

	// eigenes Kennwort: Mandant, Benutzer und bisheriges Kennwort sind einzugeben
	public boolean isEigenesKennwort;

	/**
	 * The layout comes from password.xml.
	 */
	public ContextPassword() {
		super(DialogController.getInstance(), "password.xml");
	}
}
