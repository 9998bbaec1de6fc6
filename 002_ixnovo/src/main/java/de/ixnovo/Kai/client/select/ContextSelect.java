/*
 * Holds the state of the selection dialog. This covers the bound input items for the inventory
 * search, the chosen search criteria, Mandant maps, and the flags for rights and offered actions.
 * The constructor hands PanelSelect.class to the base context, maps the search items to database
 * column names and prepares the field names of the search key groups. PanelSelect and its tab
 * panels read these public fields in their constructors to decide which tabs, sections and buttons
 * appear. PanelSelect writes the created tab panel back into tabbedPanel.
 */
package de.ixnovo.Kai.client.select;

import de.ixnovo.DataItems.B2DataElementBooleanItem;
import de.ixnovo.DataItems.B2DataElementDateItem;
import de.ixnovo.DataItems.B2DataElementIntegerItem;
import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;
import de.ixnovo.Kai.cache.cacheFilter.CacheFilterModes;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.client.anl.ContextAnlDlg;
import de.ixnovo.Kai.data.DtaBereichPKey;
import de.ixnovo.Kai.data.DtaInvData;
import de.ixnovo.Kai.data.DtaInvPKey;
import de.ixnovo.Kai.data.DtaMandant;
import de.ixnovo.Kai.data.DtaRaumPKey;
import de.ixnovo.Kai.data.DtaUTypePKey;
import de.ixnovo.Kai.pojo.Suchkriterium;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.ScreenItems2.B2DialogContext;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustTabbedPanel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * @category GUI
 */
public class ContextSelect extends B2DialogContext {
	public User user;

	public DtaInvPKey invKey = new DtaInvPKey();
	public DtaInvData lastInvData = new DtaInvData();

	// Inventar-Auswahl
	public B2DataElementStringItem invnummer = new B2DataElementStringItem(10);
	public B2DataElementStringItem fremdschluessel = new B2DataElementStringItem(50);
	public B2DataElementStringItem invbez = new B2DataElementStringItem(50);
	public B2DataElementStringItem invbesch = new B2DataElementStringItem(255);
	public DtaUTypePKey suchType = new DtaUTypePKey();
	public DtaRaumPKey suchRaum = new DtaRaumPKey();
	public DtaBereichPKey suchBereich = new DtaBereichPKey();
	public B2DataElementKeyItem invmuster = new B2DataElementKeyItem(10);
	/**
	 * invDatumVon and invDatumBis both map to the column "datumZugang" in the constructor, so
	 * together they bound one date column from below and above.
	 */
	public B2DataElementDateItem invDatumVon = new B2DataElementDateItem(4);
	public B2DataElementDateItem invDatumBis = new B2DataElementDateItem(4);
	public B2DataElementStringItem listArt = new B2DataElementStringItem(21);
	public B2DataElementStringItem status = new B2DataElementStringItem(14);
	public B2DataElementStringItem kennzDatumVon = new B2DataElementStringItem(3);
	public B2DataElementStringItem kennzDatumBis = new B2DataElementStringItem(3);
	public B2DataElementBooleanItem chkSucheBez = new B2DataElementBooleanItem(true);
	public B2DataElementBooleanItem chkSucheBesch = new B2DataElementBooleanItem(false);
	// gewählte Suchkriterien
	public Map<String,Suchkriterium> kriterien = new TreeMap<String,Suchkriterium>();
	public B2DataElementKeyItem selectedKriteriumItem = new B2DataElementKeyItem(20);
	/**
	 * Plain flag with no reader shown in these files; it starts false.
	 */
	public boolean isKriteriumErfasst = false;

	// Verwalte Inventar
	public B2DataElementStringItem suchArt = new B2DataElementStringItem(18); // aktuell gewählte Suchart
	public B2DataElementStringItem zuordnung = new B2DataElementStringItem(18); // aktuell gewählte Zuordnung
	public B2DataElementStringItem applid = new B2DataElementStringItem(4);
	public B2DataElementDateItem loeschDatum = new B2DataElementDateItem(4);
	public DtaUTypePKey delType = new DtaUTypePKey();

	// angebotene Stammdaten-Aktionen
	public boolean hasVERSTM = true; // Aktion "VERSTM"
	/**
	 * In PanelSelectAdmin, hasDRUCK, hasIMSTM and hasEXSTM only take effect when the user's
	 * Buchungskreis string is not four spaces. hasVERSTM instead also needs a non-empty
	 * stammdatenAuswahl.
	 */
	public boolean hasDRUCK = false; // Aktion "DRUCK"
	public boolean hasIMSTM = false; // Aktion "IMSTM"
	public boolean hasEXSTM = false; // Aktion "EXSTM"

	// Barcode
	public B2DataElementKeyItem barCodeNum;
	public B2DataElementKeyItem barCodePz = new B2DataElementKeyItem(1, '9', '0', 1, false, false);
	public B2DataElementIntegerItem barCodeCount = new B2DataElementIntegerItem(4);

	/**
	 * Gets the field name "logLevelServer" in the constructor. PanelSelectWartung shows it only
	 * outside the "fat" profile and only with right (0, 41).
	 */
	public B2DataElementIntegerItem logLevelServer = new B2DataElementIntegerItem(4);
	/**
	 * Bound to an input field in PanelSelectWartung whenever the log level section is shown,
	 * whatever the profile.
	 */
	public B2DataElementIntegerItem logLevelClient = new B2DataElementIntegerItem(4);

	/**
	 * While null, PanelSelect adds no Anlagegüter tab. Its mAtf must also be non-null and
	 * non-empty for that tab.
	 */
	public ContextAnlDlg contextAnlSKey = null;

	// Werden im Abschnitt "Verwalte Stammdaten" verwendet
	public B2DataElementStringItem stammdatenAuswahl = new B2DataElementStringItem(20);
	/**
	 * When empty, PanelSelectAdmin leaves out the whole Stammdaten section. Otherwise its entries
	 * fill the combo box bound to stammdatenAuswahl.
	 */
	public ArrayList<String> stammdatenArten = new ArrayList<String>();

	// Sammlung für die Bewegungen
	public Collection<ContextSelectBewegungen> contextSelectBewegungenList = new ArrayList<ContextSelectBewegungen>();

	// Verwalte Freie Suchfelder
	public ContextSelectFreieSuchfelder contextSelectFreieSuchfelder = new ContextSelectFreieSuchfelder();
	public boolean extAppStarted = false;

	// Reiter der Auswahl
	public B2CustTabbedPanel tabbedPanel;
	public List<CacheFilterModes> cacheFilterModesList;

	/**
	 * Keeps insertion order. A single entry is enough, together with the other conditions in
	 * PanelSelect, to satisfy the capability part of the Schnittstelle Anlagenbuch tab check.
	 */
	public Map<String, String> switchableApplids = new LinkedHashMap<>();

	/**
	 * PanelSelectWartung calls sperren(!isSperrenEnabled) on the Sperren button and
	 * sperren(isSperrenEnabled) on the Entsperren button. With true, Sperren gets false and
	 * Entsperren gets true, so the two buttons always receive opposite values.
	 */
	public boolean isSperrenEnabled = true;
	/**
	 * When true, PanelSelect builds no tabs at all and shows the lock text panel, whatever rights
	 * the user has.
	 */
	public boolean isGesperrt = false;

	// gültige Mandanten
	public Map<String, DtaMandant> manMap;
	// <applid, <bucKr, Mandant>>
	public Map<String, Map<String, DtaMandant>> bucKrMap;
	public DtaMandant dtaMan = new DtaMandant();

	public boolean darfBenutzerVerwalten;
	public boolean darfMandantenVerwalten;
	public boolean darfBuchungskreiseVerwalten;

	/**
	 * Lets the Inventargüter tab appear while abgekoppelt, and is an alternative to right 3 for
	 * the Inventur tab.
	 */
	public boolean darfOfflineErfassen;

	public List<String> suchArten;
	public boolean isSuchModusVisible;

	/**
	 * Passing PanelSelect.class ties this context to the main selection panel, whose constructor
	 * casts the context's controller to DialogController.
	 */
	public ContextSelect(DialogController controller) {
		super(controller, PanelSelect.class);

		this.invnummer.setDbFieldName("nummer");
		this.fremdschluessel.setDbFieldName("fremdschluessel");
		this.invbez.setDbFieldName("bezeichnung");
		this.invbesch.setDbFieldName("beschreibung");
		// Both date bounds deliberately name the same column, as described at the field
		// declarations.
		this.invDatumVon.setDbFieldName("datumZugang");
		this.invDatumBis.setDbFieldName("datumZugang");
		this.invmuster.setDbFieldName("invMuster");
		this.logLevelServer.setFieldName("logLevelServer");
		// the search keys name their fields (the columns of the where clause) on first access
		for (B3DataGroupItem key : new B3DataGroupItem[] { suchType, suchType.hauptTypeKey, suchRaum, suchRaum.etageKey, suchRaum.etageKey.gebaeudeKey, suchBereich, suchBereich.orgEinheitKey })
			key.fieldNames();
		// Back reference, so the free search field helper can reach this context's state; it is
		// set once here.
		this.contextSelectFreieSuchfelder.contextSelect = this;
	}
}
