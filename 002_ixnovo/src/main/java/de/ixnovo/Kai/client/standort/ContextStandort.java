package de.ixnovo.Kai.client.standort;

import de.ixnovo.DataItems.B2DataElementBooleanItem;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.Kai.cache.cacheFilter.CacheFilterModes;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.data.DtaEtage;
import de.ixnovo.Kai.data.DtaGebaeude;
import de.ixnovo.Kai.data.DtaMandant;
import de.ixnovo.Kai.data.DtaRaum;
import de.ixnovo.ScreenItems2.B2DialogContext;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustScrollAndSlidePanel;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Zustand der Standortverwaltung: Gebaeude, Etagen und Raeume als aufklappbare Liste und die
 * Eingabefelder der gewaehlten Ebene.
 * @category GUI
 */
public class ContextStandort extends B2DialogContext {

	// Mandant/Buchungskreis mit den Bezeichnungen der Standortebenen
	public DtaMandant dtaMandant;

	// Gebaeude -> Etagen -> Raeume der Anzeige (gefiltert)
	public TreeMap<DtaGebaeude, TreeMap<DtaEtage, List<DtaRaum>>> tableValues;
	/**
	 * Expanded buildings and floors. PanelStandort looks them up with contains(), so it relies on
	 * equals() of the records.
	 */
	public List<DtaGebaeude> openLinesGeb = new ArrayList<DtaGebaeude>();
	public List<DtaEtage> openLinesEta = new ArrayList<DtaEtage>();
	public B2CustScrollAndSlidePanel scrollPanel;
	/**
	 * Null or a DtaGebaeude, DtaEtage or DtaRaum; this decides which input block PanelStandort
	 * builds.
	 */
	public B2DataItem selectedItem;

	// Eingabe: der gewaehlte Satz und der neue Satz der naechsten Ebene
	public DtaGebaeude dtaGebaeude;
	public DtaEtage dtaEtage;
	public DtaRaum dtaRaum;
	/**
	 * When true, the selected record's name and external key are input fields instead of output
	 * fields.
	 */
	public boolean updateMode;

	/**
	 * A non-empty filter makes PanelStandort show every level expanded.
	 */
	public B2DataElementStringItem filterText = new B2DataElementStringItem(50);
	public B2DataElementBooleanItem extended = new B2DataElementBooleanItem(false);
	/**
	 * Filter modes passed to the cache.
	 */
	public List<CacheFilterModes> cacheFilterModesList = new ArrayList<CacheFilterModes>();

	// Zusatzinformationen (Tabellen) vorhanden
	public boolean showGebaeudeInfo;
	public boolean showEtagenInfo;
	public boolean showRaumInfo;

	public ContextStandort(DialogController dialogController) {
		super(dialogController, PanelStandort.class);
	}
}
