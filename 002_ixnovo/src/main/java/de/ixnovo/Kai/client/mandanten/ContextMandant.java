/*
 * Holds the state of the dialog laid out in mandant.xml: a user and two Mandant references, with
 * no behaviour of its own.
 */
package de.ixnovo.Kai.client.mandanten;

import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.jGoodies.B2XmlInternalFrameContext;

public class ContextMandant extends B2XmlInternalFrameContext {
	
	public User user;
	public Mandant editValue;
	public Mandant origValue;

	public ContextMandant() {
		super(DialogController.getInstance(), "mandant.xml");
	}

}
