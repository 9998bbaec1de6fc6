package de.ixnovo.Kai.client.lizenz;

import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.pojo.Lizenz;
import de.ixnovo.Kai.pojo.LizenzMandant;
import de.ixnovo.jGoodies.B2XmlInternalFrameContext;

/**
 * Zustand des Dialogs eines Mandanten der Lizenz (lizenzMandant.xml); mandant ist eine Kopie.
 */
public class ContextLizenzMandant extends B2XmlInternalFrameContext {

	public Lizenz lizenz;
	/**
	 * A copy of the Mandant; lizenz is the licence it belongs to.
	 */
	public LizenzMandant mandant;

	public ContextLizenzMandant() {
		super(DialogController.getInstance(), "lizenzMandant.xml");
	}
}
