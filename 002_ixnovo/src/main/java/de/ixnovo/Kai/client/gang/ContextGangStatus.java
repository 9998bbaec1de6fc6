/*
 * Holds one checkbox value per gang status for the gang being edited, bound to PanelGangStatus.
 */
package de.ixnovo.Kai.client.gang;

import de.ixnovo.DataItems.B2DataElementBooleanItem;
import de.ixnovo.Kai.Const;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.data.DtaGang;
import de.ixnovo.ScreenItems2.B2DialogContext;

/**
 * Status eines Gangs, eingeblendet in die Gangliste: je Status ein Kontrollkaestchen.
 * @category GUI
 */
public class ContextGangStatus extends B2DialogContext {

	public DtaGang editItem;
	/**
	 * One entry per element of Const.gangStatus, so index i matches status i.
	 */
	public B2DataElementBooleanItem[] chkStatus = new B2DataElementBooleanItem[Const.gangStatus.length];

	public ContextGangStatus(DialogController dialogController) {
		super(dialogController, PanelGangStatus.class);
		// Every element is filled with false here, so no entry is ever null.
		for (int i = 0; i < chkStatus.length; i++)
			chkStatus[i] = new B2DataElementBooleanItem(false);
	}
}
