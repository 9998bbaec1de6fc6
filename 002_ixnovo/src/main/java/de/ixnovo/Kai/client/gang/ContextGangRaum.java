/*
 * State for the room list of a gang, bound to PanelGangRaum. abiStamm and dtaGang start as empty
 * objects and are never null, while dtaMandant starts null.
 */
package de.ixnovo.Kai.client.gang;

import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.data.DtaAbiStamm;
import de.ixnovo.Kai.data.DtaGang;
import de.ixnovo.Kai.data.DtaMandant;
import de.ixnovo.ScreenItems2.B2DialogContext;

/**
 * Die Raeume eines Gangs mit ihrem Erfassungsstatus.
 * @category GUI
 */
public class ContextGangRaum extends B2DialogContext {

	public DtaAbiStamm abiStamm = new DtaAbiStamm();
	public DtaGang dtaGang = new DtaGang();
	public DtaMandant dtaMandant;

	public ContextGangRaum(DialogController dialogController) {
		super(dialogController, PanelGangRaum.class);
	}
}
