package de.ixnovo.Kai.client.sammelInventar;

import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.ScreenItems2.B2DialogContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Sammelerfassung: die in einem Durchgang angelegten Inventargueter (das letzte kommt nach IWRT
 * in die zuletzt bearbeiteten Inventare der Auswahl).
 * @category GUI
 */
public class ContextSammelInventar extends B2DialogContext {

	/**
	 * Kept in creation order. The panel shows one row per entry, so its grid grows with this list.
	 */
	public List<DtaInv> inventarList = new ArrayList<DtaInv>();

	public ContextSammelInventar(DialogController dialogController) {
		super(dialogController, PanelSammelInventar.class);
	}
}
