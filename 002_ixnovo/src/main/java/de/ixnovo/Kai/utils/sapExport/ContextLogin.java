/*
 * Holds the state of the SAP export login dialog, built from login.xml under the export's
 * DialogController.
 */
package de.ixnovo.Kai.utils.sapExport;

import de.ixnovo.Kai.pojo.User;
import de.ixnovo.jGoodies.B2XmlContext;

/**
 * Anmeldung am SAP-Export (login.xml).
 */
public class ContextLogin extends B2XmlContext {

	public User user;
	public String mandant, userid, password;

	public ContextLogin() {
		super(DialogController.getInstance(), "login.xml");
	}
}
