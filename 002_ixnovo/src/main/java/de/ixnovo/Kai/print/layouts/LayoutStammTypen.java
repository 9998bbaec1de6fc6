/*
 * Builds a paged print list of main types and their subtypes, with free-field counts, search
 * fields and optional extra info rows. The first constructor takes a prepared map; the second
 * loads types, subtypes and free-field definitions through the services. A null serviceProvider
 * selects the client data sources (session, caches), otherwise the service data. preparePrint
 * walks the map in key order and calls druckTypen per type; every row goes through printPe, which
 * opens a new page when needed, and seiteEnde adds the footer and hands the page to collectPage.
 * peSeite, seite, lastPage, peTyp and peInfoZeile are shared state across these calls.
 */
package de.ixnovo.Kai.print.layouts;

import de.ixnovo.Basics.B2Utils;
import de.ixnovo.DataItems.B2DataElementBooleanItem;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.PojoConverter;
import de.ixnovo.Kai.cache.FreeItemCache;
import de.ixnovo.Kai.cache.KeyConverter;
import de.ixnovo.Kai.cache.cacheFilter.CacheFilterModes;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.client.KaiClient;
import de.ixnovo.Kai.client.tabellen.TabellenViewDaten;
import de.ixnovo.Kai.data.DtaFreeItem;
import de.ixnovo.Kai.data.DtaHType;
import de.ixnovo.Kai.data.DtaHTypePKey;
import de.ixnovo.Kai.data.DtaMandant;
import de.ixnovo.Kai.data.DtaTabellen;
import de.ixnovo.Kai.data.DtaUType;
import de.ixnovo.Kai.data.DtaUTypePKey;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.FreifeldDef;
import de.ixnovo.Kai.pojo.HauptTyp;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.UnterTyp;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.javaPrint.B2Constants;
import de.ixnovo.javaPrint.B2InfoContainer;
import de.ixnovo.javaPrint.B2LayoutDef;
import de.ixnovo.javaPrint.B2PaperElement;

import java.awt.Font;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Layout definition for the type list; all rows are assembled as B2PaperElement objects and placed
 * into the page element peSeite.
 */
public class LayoutStammTypen extends B2LayoutDef implements B2Constants {

	private DialogController dc;
	private TreeMap<DtaHType, List<DtaUType>> mHtypen;
	private boolean nurUT = false;
	private B2DataElementBooleanItem mitInfo;
	/**
	 * Seven column widths shared by the row elements so their cells line up: 0 type, 1 subtype,
	 * 2–3 designation (span 2), 4 search fields, 5 free-field count, 6 booking circle.
	 */
	private int[] col =   {200,  200,  500,  500, 150, 70, 170};
	private B2PaperElement peFuss = new B2PaperElement(this, new int[]{1800});
	private B2PaperElement peTyp = new B2PaperElement(this, col);
	private B2PaperElement peUTyp = new B2PaperElement(this, col);
	private B2PaperElement peZeile = new B2PaperElement(this, col);
	private B2PaperElement peInfoZeile = new B2PaperElement(this, col);

	private B2PaperElement peKopf = new B2PaperElement(this, new int[]{1800});
	/**
	 * Page element; content is always placed in column 1, after the 100-unit first column.
	 */
	private B2PaperElement peSeite = new B2PaperElement(this, new int[]{100,1800});
	private boolean neu = true;
	private boolean first = true;
	/**
	 * seite is 0 until the first page is opened; printPe uses that to start the first page.
	 */
	private int seite = 0;
	/**
	 * Updated to the newest page number whenever a page starts; each page header's "Seite n von"
	 * container refers to this same object.
	 */
	private B2InfoContainer lastPage;
	private List<CacheFilterModes> cacheFilterModesList;

	private ServiceProvider serviceProvider;
	private User user;
	private Mandant mandant;
	private Buchungskreis buckr;
	private boolean extended;
	private LayoutListener listener;
	private List<FreifeldDef> freifeldDefs;

	/**
	 * Drucken aller Typen/U-Typen oder die eines bestimmten Typen
	 * @param mHtypen Map
	 * @param nurUT true, wenn nur UTypen
	 * @param extended erweiterte Ansicht
	 * @param mitInfo mit Zusatzinfos
	 */
	public LayoutStammTypen(final TreeMap<DtaHType,List<DtaUType>> mHtypen, final boolean nurUT, final boolean extended, final B2DataElementBooleanItem mitInfo){
		// Client constructor: serviceProvider stays null, so preparePrint takes mandant and
		// booking circle from the session.
		this.mHtypen = mHtypen;
		this.nurUT = nurUT;
		this.mitInfo = mitInfo;
		this.cacheFilterModesList = new ArrayList<>();
		// extended only becomes a cache filter mode for infos here; the extended field itself is
		// not set.
		if(extended) {
			this.cacheFilterModesList.add(CacheFilterModes.EXTENDEDVIEW);
		}
	}

	/**
	 * Server-Druck: der Typ selected mit seinen U-Typen, oder alle Typen des Buchungskreises (mit
	 * extended auch die übergreifenden).
	 */
	public LayoutStammTypen(ServiceProvider serviceProvider, User user, Buchungskreis buckr, HauptTyp selected, boolean extended, boolean mitInfo, LayoutListener listener) throws ServiceException {
		this.serviceProvider = serviceProvider;
		this.user = user;
		this.buckr = buckr;
		// Mandant is looked up once via the booking circle's mandant key; printPe prints its name
		// on every page.
		this.mandant = serviceProvider.getMandantenService().getMandant(user, buckr.getMandant());
		this.extended = extended;
		this.listener = listener;
		// A selected type switches the page title to "alle U-Typen vom Typ …", taken from the
		// first key of mHtypen.
		this.nurUT = selected != null;
		// Wrapped in a boolean item so the info printing reads it with isTrue in both modes.
		this.mitInfo = new B2DataElementBooleanItem(mitInfo);
		this.cacheFilterModesList = new ArrayList<>();
		// Loaded once; anzahlFreifelder and suchfeldDef filter this list per type instead of
		// querying again.
		this.freifeldDefs = serviceProvider.getFreifeldDefService().getAllFreifeldDef(user, buckr, false);

		// Sorted by type code, then by haushalt, so the same code from two haushalte yields two
		// separate entries.
		this.mHtypen = new TreeMap<>(Comparator.comparing((DtaHType h) -> h.pKey.haupttyp.toString())
				.thenComparing(h -> h.pKey.manHH.haushalt.toString()));
		// Lookup from "buckr|haupttyp" (e.g. "01|AB") to the converted type, used to attach
		// subtypes to their type.
		Map<String, DtaHType> htMap = new TreeMap<>();
		for (HauptTyp ht : serviceProvider.getTypService().getAllHaupttypen(user, buckr, extended)) {
			// With a selection only the type with equal code and booking circle is taken; without
			// one all types are.
			if (selected == null || (selected.getHaupttyp().equals(ht.getHaupttyp()) && selected.getBuckr().equals(ht.getBuckr()))) {
				DtaHType dtaHType = PojoConverter.convertToDataGroup(ht, DtaHType.class);
				htMap.put(ht.getBuckr() + "|" + ht.getHaupttyp(), dtaHType);
				mHtypen.put(dtaHType, new ArrayList<>());
			}
		}
		for (UnterTyp ut : serviceProvider.getTypService().getAllUntertypen(user, buckr, extended)) {
			// Subtypes whose type was not taken find no entry and are dropped.
			DtaHType dtaHType = htMap.get(ut.getBuckr() + "|" + ut.getHaupttyp());
			if (dtaHType != null)
				mHtypen.get(dtaHType).add(PojoConverter.convertToDataGroup(ut, DtaUType.class));
		}
	}

	/**
	 * Fixed page setup read by the base layout: orientation 1, left margin 100, other margins 0.
	 */
	public int getOrientation() { return 1; }
	public int getRandLinks() { return 100; }
	public int getRandRechts() { return 0; }
	public int getRandOben() { return 0; }
	public void analyseLine(String zeile) {}

	@Override
	public void preparePrint() throws Exception {
		// Im Client gelten Mandant und Buchungskreis der Sitzung.
		if (serviceProvider == null) {
			dc = DialogController.getInstance();
			mandant = dc.user.getMandant();
			buckr = dc.user.getBuckr();
		}
		// Page state is reset before building; the footer is built first because printPe uses its
		// height in the fit check.
		peSeite.initialize();
		seite = 0;
		lastPage = new B2InfoContainer(""+seite);
		buildFuss();

		// Typen und UTypen drucken
		int count = 0;
		for (Map.Entry<DtaHType, List<DtaUType>> entry : mHtypen.entrySet()) {
			// Entries with an empty type code print nothing but still count for the progress.
			if (!entry.getKey().pKey.haupttyp.isContentEmpty()) {
				druckTypen(entry.getKey(), entry.getValue());
			}
			if (listener != null) listener.onProgress("Druckaufbereitung", ++count, mHtypen.size());
		}
		// Only a page that received content is closed here; full pages are closed inside printPe.
		if (peSeite.currentY > 0)
			seiteEnde();
	}

	/**
	 * Rebuilds the column heading peKopf, prints the type row, its info rows, then one row per
	 * subtype, each through printPe so a page break can fall between any two rows.
	 */
	public void druckTypen(DtaHType dtaHType, List<DtaUType> mUTypen) throws Exception {
		int grFont;
		int klFont;
		// Kopf
		peKopf.initialize();
		peTyp.initialize();
		peTyp.down(-10);
		// Box points in columns 0 and 6 frame the heading; fillBox shades it after the captions
		// are placed.
		peTyp.setVPoint("BOX",0,1,1,0,0);
		peTyp.setVPoint("BOX",6,1,1,1,0);
		peTyp.down(40);
		peTyp.put(0, 1, 12, "Typ",0,0);
		peTyp.put(1, 1, 12, "U-Typ",0,0);
		peTyp.put(2, 2, 12, "Bezeichnung",0,0);
		peTyp.put(4, 1, 12, "Suchf.",0,0);
		peTyp.put(5, 1, 12, "Freif. ",1,0);
		peTyp.put(6, 1, 12, "BucKr",0,0);
		peTyp.down(10);
		peTyp.fillBox("BOX");
		peTyp.down(45);
		peKopf.put(0,peTyp);
		peKopf.down(peTyp.getTomsHeight());

		// Haupttyp drucken
		peTyp.initialize();
		// Haupttyp ist von anderem Mandant/Haushalt
		grFont = 13;
		klFont = 12;
		// Types from another haushalt than the current booking circle switch to fonts 1033/1032,
		// which getFont maps to bold italic/italic; e.g. haushalt "02" under circle "01".
		if(!dtaHType.pKey.manHH.haushalt.toString().trim().equals(buckr.getBuckr().trim())){
			grFont = 1033;
			klFont = 1032; // kursiv
		}
		peTyp.put(0, 1, grFont, dtaHType.pKey.haupttyp.toString().trim(),0,0);
		// Only the first wrapped line is used, cut at width 980 with "...", so the designation
		// stays in one row within the 1000-unit designation span.
		String txtTypBezeichnung = B2Utils.getWrappedString(dtaHType.data.bezeichnung.toString().trim(),980, getFont(grFont),"...")[0];
		peTyp.put(2, 2, grFont, txtTypBezeichnung,0,0);
		// A null subtype key makes anzahlFreifelder count the type-level free fields.
		int anzahlHF = anzahlFreifelder(dtaHType.pKey.haupttyp.toString(), null);
		// Three blanks stand for "no subtype"; on the server they trim to "" and match definitions
		// without a subtype.
		peTyp.put(4, 1, klFont, suchfeldDef(dtaHType.pKey.haupttyp.toString(), "   "),0,0);
		if(anzahlHF>0)
			peTyp.put(5, 1, klFont, "" + anzahlHF,0,0);
		// ist Haupttyp von anderem Mandant/Haushalt
		if(!dtaHType.pKey.manHH.haushalt.toString().trim().equals(buckr.getBuckr().trim())){
			peTyp.put(6, 1, klFont, dtaHType.pKey.manHH.haushalt.toString().trim(),0,0);
		}
		// peTyp keeps this row after printing; printPe reprints it with "Forts." when a later
		// subtype or info row starts a new page.
		peTyp.down(42);
		// Haupttyp drucken
		printPe(peTyp);

		// Haupttypeninfo?
		printZusatzInfoHaupttyp(dtaHType.pKey);

		// U-Typen drucken
		peUTyp.initialize();
		// Each subtype row is printed on its own, then re-initialized for the next one.
		if(mUTypen.size()>0) {
			// UTypen sind da
			Iterator<DtaUType> it1 = mUTypen.iterator();
			while(it1.hasNext()) {
				DtaUType dtaUType = it1.next();

				grFont = 12;
				// Subtypes from another haushalt are set in italic (1032) and show that haushalt
				// in column 6.
				if (!dtaUType.pKey.hauptTypeKey.manHH.haushalt.toString().trim().equals(buckr.getBuckr().trim())) {
					grFont = 1032;
				}
				peUTyp.put(1, 1, grFont, dtaUType.pKey.untertyp.toString().trim(),0,0);
				String txtUTypBezeichnung = B2Utils.getWrappedString(dtaUType.data.bezeichnung.toString().trim(),980, getFont(grFont),"...")[0];
				peUTyp.put(2, 2, grFont, txtUTypBezeichnung,0,0);

				peUTyp.put(4, 1, grFont,  suchfeldDef(dtaHType.pKey.haupttyp.toString(), dtaUType.pKey.untertyp.toString()),0,0);

				int count = anzahlFreifelder(dtaHType.pKey.haupttyp.toString(), dtaUType.pKey);
				if(count>0)
					peUTyp.put(5, 1, grFont, ""+count,0,0);
				// ist Haupttyp von anderem Mandant/Haushalt
				if (!dtaUType.pKey.hauptTypeKey.manHH.haushalt.toString().trim().equals(buckr.getBuckr().trim())) {
					peUTyp.put(6, 1, grFont, dtaUType.pKey.hauptTypeKey.manHH.haushalt.toString().trim(),0,0);
				}
				peUTyp.newLine();
				// Untertypen drucken
				printPe(peUTyp);

				// Untertypeninfo?
				printZusatzInfoUntertyp(dtaUType.pKey);

				peUTyp.initialize();
				neu = false;
			}
		}
	}

	/**
	 * Drucken der Zusatzinfos eines UTyps
	 */
	private void printZusatzInfoUntertyp(DtaUTypePKey pKey) throws ServiceException {

		// Gebaeudeinfo zum Untertyp ausgeben
		DtaTabellen dtaTabellen = new DtaTabellen();
		// Info key for a subtype: "UTYP", type, subtype and the type's mandant/haushalt; entries
		// are read at key position 3.
		dtaTabellen.pKey.key1.fromExternalString("UTYP");
		dtaTabellen.pKey.key2.fromExternalString(pKey.hauptTypeKey.haupttyp.getContent());
		dtaTabellen.pKey.key3.fromExternalString(pKey.untertyp.getContent());
		dtaTabellen.pKey.manHH.copyFrom(pKey.hauptTypeKey.manHH);

		printZusatzInfoAusTabellenGebaeude(dtaTabellen, 3);
	}

	/**
	 * Drucken der Zusatzinfos eines Haupttyps
	 */
	private void printZusatzInfoHaupttyp(DtaHTypePKey pKey) throws ServiceException {
		// Gebaeudeinfo zum Haupttyp ausgeben
		DtaTabellen dtaTabellen = new DtaTabellen();
		// Info key for a type: "TYP" and the type code; entries are read at key position 2.
		dtaTabellen.pKey.key1.fromExternalString("TYP");
		dtaTabellen.pKey.key2.fromExternalString(pKey.haupttyp.getContent());
		dtaTabellen.pKey.manHH.copyFrom(pKey.manHH);

		printZusatzInfoAusTabellenGebaeude(dtaTabellen, 2);
	}

	/**
	 * Drucken der Gebauedeinfos
	 * @param dtaTabellen
	 * @param keyPos Haupttyp=2 Untertyp=3
	 * @throws ServiceException
	 */
	private void printZusatzInfoAusTabellenGebaeude(DtaTabellen dtaTabellen, int keyPos) throws ServiceException {

		// Info rows only when requested; otherwise only the reset at the end runs.
		if(mitInfo.isTrue()) {
			// Font 99 is mapped by getFont to a small plain font.
			int font = 99;
			List<DtaTabellen> tabSet = infos(dtaTabellen, keyPos);
			if(tabSet.size()>0){
				// The "Feldname/Wert" heading is built once and copied into the first entry row,
				// then cleared so a break on that row does not print it twice.
				peInfoZeile.initialize();
				peInfoZeile.put(2, 1, font, "Feldname", 0, 0);
				peInfoZeile.put(3, 2, font, "Wert", 0, 0);
				peInfoZeile.newLine(0.2);

				// Linie oben
				peInfoZeile.putHLine(2,5,2);
				peInfoZeile.newLine(0.5);
				peZeile.initialize();
				peZeile.put(0, peInfoZeile);
				peZeile.down(peInfoZeile.getTomsHeight());
				peInfoZeile.initialize();

				for (Iterator<DtaTabellen> it = tabSet.iterator(); it.hasNext(); ) {
					DtaTabellen actDtaTabellen = it.next();

					// Name wrapped at 380 and value at 890; lines are paired, e.g. 1 name line and
					// 3 value lines give imax 3, the name only on the first line and two steps of
					// 16.
					String[] key = B2Utils.getWrappedString2(actDtaTabellen.pKey.keys[keyPos].getContent().trim(),380,this.getFont(font));
					String[] daten = B2Utils.getWrappedString2(actDtaTabellen.data.daten.getContent().trim(),890,this.getFont(font));
					int imax = Math.max(key.length, daten.length);
					for(int i=0; i<imax; i++){
						if(i < key.length)
							peZeile.put(2, 1, font, key[i], 0, 0);
						if(i < daten.length)
							peZeile.put(3, 2, font, daten[i], 0, 0);
						if(i < imax-1)
							peZeile.down(16);
					}
					peZeile.down(24);
					peZeile.put(3, 2, font, " ", 0, 0);
					printPe(peZeile);
					peZeile.initialize();

					// The heading is rebuilt after each entry so, if the next entry opens a page,
					// printPe repeats it below the continued type row.
					peInfoZeile.initialize();
					peInfoZeile.put(2, 1, font, "Feldname", 0, 0);
					peInfoZeile.put(3, 2, font, "Wert", 0, 0);
					peInfoZeile.newLine(0.2);

					// Linie oben
					peInfoZeile.putHLine(2,5,2);
					peInfoZeile.newLine(0.5);
				}
				// A blank line after the last entry is printed as its own spacer element.
				peZeile.newLine();
				printPe(peZeile);
				peInfoZeile.initialize();
			}
		}

		// Cleared in every case so no info heading leaks into page breaks of later rows.
		peInfoZeile.initialize();

	}

	/**
	 * Anzahl der Freifelder des Typs (ut = null) oder U-Typs: im Client aus dem Cache, auf dem
	 * Server aus den Freifeld-Definitionen.
	 */
	private int anzahlFreifelder(String haupttyp, DtaUTypePKey ut) {
		// Client path reads the free-item cache through dc, which preparePrint sets, so
		// preparePrint must run first.
		if (serviceProvider == null) {
			if (ut == null)
				return dc.cacheManager.get(FreeItemCache.class).getAll(KeyConverter.getUTypeKey(dc.user.getManHH(), haupttyp, "   ")).size();
			return dc.cacheManager.get(FreeItemCache.class).size(ut, dc.user.getBucKreisString());
		}
		return freifelderDesTyps(haupttyp, ut == null ? "" : ut.untertyp.toString()).size();
	}

	/**
	 * Die Suchfelder des Typs: im Client aus der Freifeld-Verwaltung, auf dem Server die Nummern der
	 * Suchfelder unter den Freifeldern des Typs.
	 */
	private String suchfeldDef(String haupttyp, String untertyp) {
		if (serviceProvider == null)
			return KaiClient.getInstance().getCtrlFid().getSuchfeldDef(dc.user.getMandantString(), dc.user.getBucKreisString(), haupttyp, untertyp);
		// Search field numbers other than null and 0 are collected sorted and unique, e.g. 3, 0,
		// 1, 3 gives "1,3".
		return freifelderDesTyps(haupttyp, untertyp).stream()
				.map(FreifeldDef::getSuchfeldnr)
				.filter(nr -> nr != null && nr != 0)
				.collect(Collectors.toCollection(TreeSet::new))
				.stream().map(String::valueOf).collect(Collectors.joining(","));
	}

	/**
	 * Null type or subtype in a definition counts as "", and both sides are trimmed before
	 * comparing.
	 */
	private List<FreifeldDef> freifelderDesTyps(String haupttyp, String untertyp) {
		return freifeldDefs.stream()
				.filter(f -> haupttyp.trim().equals(f.getHaupttyp() == null ? "" : f.getHaupttyp().trim())
						&& untertyp.trim().equals(f.getUntertyp() == null ? "" : f.getUntertyp().trim()))
				.collect(Collectors.toList());
	}

	/**
	 * Die Infos der nächsten Stufe unter dem Schlüssel: im Client aus den Tabellen-Daten des
	 * Caches, auf dem Server aus dem TabellenService.
	 */
	private List<DtaTabellen> infos(DtaTabellen dtaTabellen, int keyPos) throws ServiceException {
		// Server reads through ServerDaten; the client takes the next groups below the key from
		// TabellenViewDaten, filtered by cacheFilterModesList.
		if (serviceProvider != null)
			return ServerDaten.infos(serviceProvider, user, buckr, extended, dtaTabellen, keyPos);
		List<DtaTabellen> result = new ArrayList<>();
		for (TabellenViewDaten actDaten : new TabellenViewDaten(null, true, true, true, dtaTabellen, null).getNextGroups(cacheFilterModesList))
			result.add(actDaten.getDtaTabellen());
		return result;
	}

	/**
	 * Printet eine erstellte Zeile und prueft, ob noch in aktuelle Seite passt
	 * @param pe PaperElement
	 * @throws ServiceException
	 */
	public void printPe(B2PaperElement pe) throws ServiceException {
		// Fit check: current height plus footer, 30 units spacing and the new element; e.g. 2600 +
		// 80 + 30 + 42 = 2752 exceeds a usable height of 2750, so the page is closed and a new one
		// started.
		if(seite>0){
			int position = peSeite.currentY + peFuss.getTomsHeight() + 30;
			position += pe.getTomsHeight();
			if(position > getNutzHoehe()){
				seiteEnde();
			}
			else{
				peSeite.put(1,pe);
				peSeite.down(pe.getTomsHeight());
				return;
			}
		}

		// Starting a page: reset, count up and record the new number in lastPage.
		peSeite.initialize();
		seite++;
		lastPage.setString(""+seite);

		// Mandant/Haushalt drucken
		B2PaperElement peManHH = new B2PaperElement(this,new int[]{900});
		peManHH.initialize();
		// Mandant and booking circle are converted to DtaMandant to read their designations for
		// the header.
		DtaMandant mandant = PojoConverter.convertToDataGroup(this.mandant, DtaMandant.class);
		DtaMandant haushalt = PojoConverter.convertToDataGroup(buckr, DtaMandant.class);
		peManHH.put(0, 1, 13, this.mandant.getMandant() + " - " + mandant.data.bezeichnung.toString().trim(), 0, 0);
		peManHH.newLine();
		peManHH.put(0, 1, 13, buckr.getBuckr() + " - " + haushalt.data.bezeichnung.toString().trim(), 0, 0);
		peSeite.setPosition(150);
		peSeite.put(1, peManHH);
		peSeite.put(1, 1, 12,  new SimpleDateFormat("dd.MM.yyyy  HH:mm:ss").format(Calendar.getInstance().getTime()), 1,0);

		peSeite.newLine();
		peSeite.put(1, 1, 12, new B2InfoContainer("Seite " + seite+" von ",lastPage), 1,0);
		peSeite.newLine(2.0);
		peSeite.put(1, 1, 17, "Typen", 2);
		peSeite.newLine(1.2);
		if(nurUT)
			peSeite.put(1, 1, 15, "alle U-Typen vom Typ "+mHtypen.keySet().iterator().next().pKey.haupttyp.getContent().trim(), 2);
		else
			peSeite.put(1, 1, 15, "alle Typen / U-Typen", 2);
		peSeite.newLine();
		peSeite.putHLine(1,1,2);
		peSeite.newLine(2.0);

		// The column heading from the current druckTypen call is placed on every new page.
		peSeite.put(1, peKopf);
		peSeite.down(peKopf.getTomsHeight());
		// Urdruck
		if(pe!=peTyp){
			// Geht mit auf die neue Seite
			peSeite.put(1, peTyp);
			peSeite.down(peTyp.getTomsHeight());
			// Moves back up one row height to put "Forts." on the type row's line, then returns
			// below it.
			peSeite.down(-42);
			peSeite.put(1,1, 12, "   Forts.", 1);
			peSeite.down(42);

			// Gebauedeinfos?
			if(!peInfoZeile.isEmpty()){
				peSeite.put(1, peInfoZeile);
				peSeite.down(peInfoZeile.getTomsHeight());
			}
		}
		// peKopf was already placed above and is not added a second time.
		if(pe!=peKopf){
			peSeite.put(1, pe);
			peSeite.down(pe.getTomsHeight());
		}
	}

	/**
	 * Aktuelle Seite mit Fuss ergaenzen und drucken
	 */
	private void seiteEnde(){
		// The footer is anchored 10 units above the usable height, moved up by its own height.
		peSeite.setPosition(getNutzHoehe()-10);
		peSeite.down(0-peFuss.getTomsHeight());
		peSeite.put(1, peFuss);
		collectPage(peSeite);
	}

	/**
	 * Seitenfuss bauen
	 */
	private void buildFuss(){

		peFuss.initialize();
		peFuss.down(20);
		peFuss.putHLine(0,1,3);
		peFuss.down(40);
		peFuss.put(0, 1, 10, "Liste über Typen- und -U-Typen",2,0);

	}

	@Override
	public Font getFont(int fontNum) {
		// Custom numbers: 1032 italic, 1033 bold italic, both 10 × scale, and 99 plain 6 × scale;
		// e.g. scale 1.5 gives size 15 and 9. Others come from the base layout.
		if(fontNum==1032){
			Font font = new Font("Dialog", Font.ITALIC, (int)(10F*getScale()));
			return font;
		}
		else if(fontNum==1033){
			Font font = new Font("Dialog", Font.BOLD | Font.ITALIC, (int)(10F*getScale()));
			return font;
		}
		else if(fontNum==99){
			Font font = new Font("Dialog", Font.PLAIN, (int)(6F*getScale()));
			return font;
		}
		return super.getFont(fontNum);
	}
}
