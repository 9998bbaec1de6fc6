package de.ixnovo.Kai.client.select;

import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.pojo.Suchkriterium;
import de.ixnovo.jGoodies.B2XmlInternalFrameContext;

/**
 * Speichern bzw. Loeschen der aktuellen Suchkriterien unter einem Namen
 * (selectSuchkriterium.xml).
 */
public class ContextSelectSuchkriterium extends B2XmlInternalFrameContext {

	/**
	 * The criterion to save or delete. It stays null until it is set.
	 */
	public Suchkriterium suchkriterium;

	public ContextSelectSuchkriterium() {
		super(DialogController.getInstance(), "selectSuchkriterium.xml");
	}
}
