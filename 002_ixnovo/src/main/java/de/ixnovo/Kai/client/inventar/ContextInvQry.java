package de.ixnovo.Kai.client.inventar;

import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.client.anl.ContextAnlDlg;
import de.ixnovo.Kai.client.select.ContextSelect;
import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.Kai.data.DtaInvSKey01;
import de.ixnovo.Kai.pojo.Suchkriterium;
import de.ixnovo.ScreenItems2.B2DialogContext;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustScrollAndSlidePanel;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Zustand der Ergebnisliste einer Inventarsuche bzw. des Stapels: die gelesenen Inventare, die
 * Abfrage zum Weiterlesen (Schluessel und Token), die Suchbedingungen zur Anzeige und die
 * markierten Zeilen.
 * @category GUI
 */
public class ContextInvQry extends B2DialogContext {

	public ContextSelect contextSelect;
	public Suchkriterium suchkriterien;
	/**
	 * Both are 18-character fields.
	 */
	public B2DataElementStringItem suchArt = new B2DataElementStringItem(18);
	public B2DataElementStringItem zuordnung = new B2DataElementStringItem(18);
	public boolean isStapel;

	// Abfrage (weitere Seiten mit dem Token)
	public DtaInvSKey01 invSKey01 = new DtaInvSKey01();
	/**
	 * The paging token is sent with every follow-up request and replaced by the token in the
	 * response.
	 */
	public B2DataElementStringItem token = new B2DataElementStringItem(255);

	// gelesene Inventare (sortiert) und die mit Freifeldern (Detailzeile)
	public Map<DtaInv, Object> result = new TreeMap<DtaInv, Object>();
	public Set<DtaInv> detailLines = new HashSet<DtaInv>();
	/**
	 * After a delete in the dialog, both counts drop by one.
	 */
	public int totalRecordCount;
	public int listedRecordCount;
	/**
	 * Set when the last page came back full and fewer rows are listed than the total.
	 */
	public boolean showMoreButton;
	// Suchbedingungen (Bezeichnung -> Wert)
	public Map<String, String> whereLines = new TreeMap<String, String>();

	public B2CustScrollAndSlidePanel scrollPanel;
	/**
	 * selectedItem is also a key in result; saving in the dialog replaces it there.
	 */
	public DtaInv selectedItem;

	// Anlagenbuchhaltung: Schluesselmaske der Anlage
	public ContextAnlDlg contextAnlPKey;

	public ContextInvQry(DialogController dialogController) {
		super(dialogController, PanelInvQry.class);
	}
}
