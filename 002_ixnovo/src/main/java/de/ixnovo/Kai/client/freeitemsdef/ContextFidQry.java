package de.ixnovo.Kai.client.freeitemsdef;

import java.util.ArrayList;
import java.util.List;

import de.ixnovo.DataItems.B2DataElementBooleanItem;
import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.Kai.cache.cacheFilter.CacheFilterModes;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.data.DtaFreeItem;
import de.ixnovo.Kai.data.DtaMandantPKey;
import de.ixnovo.Kai.data.DtaRubrik;
import de.ixnovo.ScreenItems2.B2DialogContext;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustScrollAndSlidePanel;

/**
 * Die Freifelder eines Typs (Haupttyp/Untertyp, "   " fuer die allgemeinen) nach Rubriken
 * gegliedert; geerbte Felder der allgemeineren Ebenen werden mit angezeigt.
 * @category GUI
 */
public class ContextFidQry extends B2DialogContext {

	public DtaMandantPKey manHH = new DtaMandantPKey();
	/**
	 * Three characters; "   " (all blanks) is the general level. CtrlFid tests these with
	 * trim().isEmpty().
	 */
	public B2DataElementKeyItem haupttyp = new B2DataElementKeyItem(3);
	public B2DataElementKeyItem untertyp = new B2DataElementKeyItem(3);
	// Sortierung innerhalb der Rubrik: Name, Position, Bezeichnung
	public B2DataElementStringItem sortText = new B2DataElementStringItem(11);
	public B2DataElementBooleanItem extended = new B2DataElementBooleanItem(false);
	/**
	 * CtrlFid removes and adds EXTENDEDVIEW here according to extended, so that entry appears at
	 * most once.
	 */
	public List<CacheFilterModes> cacheFilterModesList = new ArrayList<CacheFilterModes>();

	// aufgeklappte Rubriken
	public List<DtaRubrik> openRubrikLines = new ArrayList<DtaRubrik>();
	// Zeilen der Liste: Rubriken (DtaRubrik) und darunter ihre Freifelder (DtaFreeItem)
	public List<B2DataItem> lines = new ArrayList<B2DataItem>();
	/**
	 * Either a rubric line or a field line; getSelectedFreeItem returns null for a rubric.
	 */
	public B2DataItem selectedItem;
	public B2CustScrollAndSlidePanel scrollPanel;

	public ContextFidQry(DialogController dialogController) {
		super(dialogController, PanelFidQry.class);
	}

	/** Das gewaehlte Freifeld oder null. */
	public DtaFreeItem getSelectedFreeItem() {
		return selectedItem instanceof DtaFreeItem ? (DtaFreeItem) selectedItem : null;
	}
}
