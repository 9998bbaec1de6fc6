package de.ixnovo.Kai.client.anl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.Kai.data.DtaMandantPKey;
import de.ixnovo.ScreenItems2.B2DialogContext;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustScrollAndSlidePanel;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Ergebnis einer Suche in der Anlagenbuchhaltung (ANLQRY): die Anlagen (Zeilen der Antwort) mit
 * der Fortsetzungsmarke fuer "Weitere", dazu je Anlage die zugeordneten Inventargueter (invLines:
 * Anlagen mit Zuordnungen; der Wert ist die Liste, sobald sie aufgeklappt ist, sonst null).
 * @category GUI
 */
public class ContextAnlQry extends B2DialogContext {

	// aus der Inventarsuche geoeffnet (Zuordnung) statt aus der Anlagensuche
	public boolean ausInvSuche;
	/**
	 * Set to the user's Mandant/Haushalt in onInitContext when it is null.
	 */
	public DtaMandantPKey manHH;
	// Suchmaske (Suchfelder der Anlagenbuchhaltung)
	public ContextAnlDlg contextAnlSKey;
	/**
	 * Continuation mark of ANLQRY, sent with "MORE" and replaced by each response.
	 */
	public B2DataElementStringItem token = new B2DataElementStringItem(255);
	public List<B3DataGroupItem> result = new ArrayList<B3DataGroupItem>();
	/**
	 * Insertion order follows the result list. Only assets with assigned Inventare get a key. The
	 * value is null while collapsed, and "INVL" toggles it.
	 */
	public Map<B3DataGroupItem, List<DtaInv>> invLines = new LinkedHashMap<B3DataGroupItem, List<DtaInv>>();
	/**
	 * True when the last page filled the response array, so more rows may exist.
	 */
	public boolean showMoreButton;

	public B3DataGroupItem selectedItem;
	public B2CustScrollAndSlidePanel scrollPanel;

	public ContextAnlQry(DialogController dialogController) {
		super(dialogController, PanelAnlQry.class);
	}
}
