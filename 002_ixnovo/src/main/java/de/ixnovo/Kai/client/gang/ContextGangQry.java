package de.ixnovo.Kai.client.gang;

import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.data.CacheableData;
import de.ixnovo.Kai.data.DtaAbiStamm;
import de.ixnovo.Kai.data.DtaGang;
import de.ixnovo.Kai.data.DtaMandant;
import de.ixnovo.ScreenItems2.B2DialogContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Die Gaenge einer Inventur: anlegen, anzeigen, Status setzen (eingeblendetes Status-Panel),
 * drucken und die Raeume ansehen.
 * @category GUI
 */
public class ContextGangQry extends B2DialogContext {

	public DtaAbiStamm abiStamm;
	public DtaMandant dtaMandant;
	public boolean isBK0000;
	// der Gang fuer die ganze Inventur (Gangnummer leer)
	public DtaGang globalGang;
	// Vorlage fuer den naechsten neuen Gang
	public DtaGang lastEdit = new DtaGang();
	/**
	 * The line selected in the gang list.
	 */
	public B2DataItem selectedItem;
	// eingeblendetes Status-Panel oder null
	public ContextGangStatus contextGangStatus;
	// Standort -> Standorte der naechsten Ebene in der Inventur
	public Map<CacheableData, List<CacheableData>> standorteMap = new HashMap<CacheableData, List<CacheableData>>();

	public ContextGangQry(DialogController dialogController) {
		super(dialogController, PanelGangQry.class);
	}
}
