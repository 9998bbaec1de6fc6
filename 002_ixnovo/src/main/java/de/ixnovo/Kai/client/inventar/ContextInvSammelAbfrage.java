package de.ixnovo.Kai.client.inventar;

import de.ixnovo.DataItems.B2DataElementIntegerItem;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.jGoodies.B2XmlInternalFrameContext;

/**
 * Mehrfach anlegen: ein Inventargut wird mit fortlaufenden Nummern mehrmals angelegt
 * (invSammelAbfrage.xml). dtaInv ist die Vorlage, nach SAOK das zuletzt angelegte.
 */
public class ContextInvSammelAbfrage extends B2XmlInternalFrameContext {

	/**
	 * dtaInv is the caller's record itself, not a copy. SAOK only ever writes clones of it.
	 */
	public DtaInv dtaInv;
	/**
	 * Up to 4 digits; preset to 2, and values below 1 are rejected.
	 */
	public B2DataElementIntegerItem anzahl = new B2DataElementIntegerItem(4);

	public ContextInvSammelAbfrage() {
		super(DialogController.getInstance(), "invSammelAbfrage.xml");
	}
}
