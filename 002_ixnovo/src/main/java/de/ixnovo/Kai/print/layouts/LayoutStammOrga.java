/*
 * Builds a printed list of organisational units, each followed by its areas and, when requested,
 * by the name/value info entries of both. The client constructor takes a prepared map. The server
 * constructor loads units and areas through the ServiceProvider and groups each area under the
 * unit whose booking-circle/unit key it matches. preparePrint walks the map in key order and calls
 * druckBereiche for each unit. druckBereiche sends every row through printPe, which appends rows
 * to the shared peSeite until the next row would run into the footer. printPe then closes the page
 * with seiteEnde and opens a new one with page header, column header (peKopf) and the repeated
 * unit row.
 */
package de.ixnovo.Kai.print.layouts;

import de.ixnovo.Basics.B2Utils;
import de.ixnovo.DataItems.B2DataElementBooleanItem;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.PojoConverter;
import de.ixnovo.Kai.cache.cacheFilter.CacheFilterModes;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.client.tabellen.TabellenViewDaten;
import de.ixnovo.Kai.data.DtaBereich;
import de.ixnovo.Kai.data.DtaBereichPKey;
import de.ixnovo.Kai.data.DtaMandant;
import de.ixnovo.Kai.data.DtaOrgEinheit;
import de.ixnovo.Kai.data.DtaOrgEinheitPKey;
import de.ixnovo.Kai.data.DtaTabellen;
import de.ixnovo.Kai.pojo.Bereich;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.OrgEinheit;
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
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class LayoutStammOrga extends B2LayoutDef implements B2Constants
{
	private DialogController dc;
	
	private DtaMandant dtaMandant;
	/**
	 * Units mapped to their areas; the map's ordering decides the order in which units are
	 * printed.
	 */
	private TreeMap<DtaOrgEinheit, List<DtaBereich>> mOrga;
    private boolean nurBE = false;

    /**
     * Widths of the five columns shared by the header, unit, area and info rows; col[0] and col[2]
     * also bound the width of wrapped text.
     */
    private int col[] = {200, 200, 565, 565, 270 };

    private B2PaperElement peFuss = new B2PaperElement(this, new int[]{1800});
    private B2PaperElement peZeile = new B2PaperElement(this, col);
    private B2PaperElement peInfoZeile = new B2PaperElement(this, col);
    private B2PaperElement peOrgZeile = new B2PaperElement(this, col);
    private B2PaperElement peKopf = new B2PaperElement(this, new int[]{1800});
    /**
     * Page being filled; content is always placed in its second column.
     */
    private B2PaperElement peSeite = new B2PaperElement(this, new int[]{100, 1800});
    private boolean neu = true;
    /**
     * True until the current unit's row has been placed on a page; later page breaks within the
     * same unit then add a "Forts." marker.
     */
    private boolean first = true;

    private int seite = 0;
    /**
     * One container shared by every page header; printPe overwrites its text with each new page
     * number, so all headers point at the highest page reached.
     */
    private B2InfoContainer lastPage;
    private B2DataElementBooleanItem mitInfo;
    /**
     * Only read on the client path of infos, where it filters the cached table groups.
     */
    private List<CacheFilterModes> cacheFilterModesList;

    private ServiceProvider serviceProvider;
    private User user;
    private Mandant mandant;
    private Buchungskreis buckr;
    private boolean extended;
    private LayoutListener listener;

    /**
     * Client constructor: the print parameters come from the session user of the DialogController,
     * and mandant stays null so preparePrint falls back to the session's client and booking
     * circle.
     */
    public LayoutStammOrga(TreeMap<DtaOrgEinheit, List<DtaBereich>> map, boolean nurBE, boolean extended, B2DataElementBooleanItem mitInfo)
    {
    	dc = DialogController.getInstance();
    	
    	try {
			this.dtaMandant = PojoConverter.convertToDataGroup(dc.user.getBuckrParams(), DtaMandant.class);
		} catch (Exception e) {
			// Conversion errors surface as an unchecked exception, because the constructor
			// declares none.
			throw new RuntimeException(e);
		}
    	
        this.mOrga = map;
        this.nurBE = nurBE;
        this.mitInfo = mitInfo;
        
        cacheFilterModesList = new ArrayList<CacheFilterModes>();
        // With extended, the cache lookups for info entries also return the extended view.
        if (extended)
        	cacheFilterModesList.add(CacheFilterModes.EXTENDEDVIEW);
    }

    /**
     * Server-Druck: die Org.-Einheit selected mit ihren Bereichen, oder alle Org.-Einheiten des
     * Buchungskreises (mit extended auch die übergreifenden).
     */
    public LayoutStammOrga(ServiceProvider serviceProvider, User user, Buchungskreis buckr, OrgEinheit selected, boolean extended, boolean mitInfo, LayoutListener listener)
        throws ServiceException
    {
        this.serviceProvider = serviceProvider;
        this.user = user;
        this.buckr = buckr;
        this.mandant = serviceProvider.getMandantenService().getMandant(user, buckr.getMandant());
        this.extended = extended;
        this.listener = listener;
        this.dtaMandant = PojoConverter.convertToDataGroup(serviceProvider.getMandantenService().getBuchungskreisParams(user, buckr), DtaMandant.class);
        this.nurBE = selected != null;
        this.mitInfo = new B2DataElementBooleanItem(mitInfo);
        cacheFilterModesList = new ArrayList<CacheFilterModes>();

        // Orders units by unit code and then by booking circle, so equal codes from different
        // circles stay separate and sort together; two units with equal code and circle count as
        // one key.
        Comparator<DtaOrgEinheit> cmp = Comparator.comparing((DtaOrgEinheit o) -> o.pKey.orgeinheit.toString())
                .thenComparing(o -> o.pKey.manHH.haushalt.toString());
        this.mOrga = new TreeMap<>(cmp);
        // Lookup from "buckr|orgeinheit" to the converted unit, used to attach areas; for example
        // an area of circle A and unit 100 finds the key "A|100".
        Map<String, DtaOrgEinheit> orgMap = new TreeMap<>();
        for (OrgEinheit oe : serviceProvider.getOrgEinheitService().getAllOrgeinheiten(user, buckr, extended)) {
            // Without a selection every unit is taken; with one, only the unit whose code and
            // booking circle both match, so nurBE is then true.
            if (selected == null || (selected.getOrgeinheit().equals(oe.getOrgeinheit()) && selected.getBuckr().equals(oe.getBuckr()))) {
                DtaOrgEinheit dtaOrg = PojoConverter.convertToDataGroup(oe, DtaOrgEinheit.class);
                orgMap.put(oe.getBuckr() + "|" + oe.getOrgeinheit(), dtaOrg);
                mOrga.put(dtaOrg, new ArrayList<>());
            }
        }
        // Areas whose unit was filtered out find no entry in orgMap and are dropped.
        for (Bereich b : serviceProvider.getOrgEinheitService().getAllBereiche(user, buckr, extended)) {
            DtaOrgEinheit dtaOrg = orgMap.get(b.getBuckr() + "|" + b.getOrgeinheit());
            if (dtaOrg != null)
                mOrga.get(dtaOrg).add(PojoConverter.convertToDataGroup(b, DtaBereich.class));
        }
    }

    public int getOrientation()
    {
    	return 1;
    }

    public int getRandLinks()
    {
    	return 100;
    }

    public int getRandRechts()
    {
    	return 0;
    }

    public int getRandOben()
    {
    	return 0;
    }

    public void analyseLine(String zeile) {}

    /**
     * Resets page counter, page container and footer before any row is printed, so the layout can
     * be prepared again from the start.
     */
    public void preparePrint() throws Exception
    {
        // Im Client gelten Mandant und Buchungskreis der Sitzung.
        if (mandant == null) {
            mandant = dc.user.getMandant();
            buckr = dc.user.getBuckr();
        }
        int count = 0;
        peSeite.initialize();
        seite = 0;
        lastPage = new B2InfoContainer("" + seite);

        // The footer must exist before the first printPe, because its height enters every fit
        // check.
        buildFuss();

        for(Map.Entry<DtaOrgEinheit, List<DtaBereich>> entry: mOrga.entrySet())
        {
            // Each unit starts with first set, so the "Forts." marker only appears on pages after
            // the one where this unit began.
            first = true;
            druckBereiche(entry.getKey(), entry.getValue());
            if (listener != null) listener.onProgress("Druckaufbereitung", ++count, mOrga.size());
        }

        // The last page is closed only if something was placed on it; seiteEnde adds the footer
        // and hands the page over.
        if(peSeite.currentY > 0) {
        	seiteEnde();
        }
    }

    /**
     * Prints one unit: rebuilds the column header into peKopf, prints the unit row and its infos,
     * then one row plus infos per area. Every row goes through printPe, so page breaks can occur
     * between any of them.
     */
    public void druckBereiche(DtaOrgEinheit dtaOrg, List<DtaBereich> mBereiche)
        throws ServiceException
    {
    	peKopf.initialize();

        peZeile.initialize();
        // The box spans from column 0 to column 4 and is filled after the labels, giving the
        // shaded header band.
        peZeile.down(-10);
        peZeile.setVPoint("BOX", 0, 1, 1,  0, 0);
        peZeile.setVPoint("BOX", 4, 1, 1,  1, 0);
        
        peZeile.down(40);

        // The configured labels for unit and area are cut to one line of col[0]-10 = 190 units,
        // with "..." marking truncation.
        String txtOrgeinheit = B2Utils.getWrappedString(dtaMandant.data.bezeichnungOrgeinheit.getContent().trim(), (col[0])-10, getFont(12), "...")[0];
        String txtBereich = B2Utils.getWrappedString(dtaMandant.data.bezeichnungBereich.getContent().trim(), (col[0])-10, getFont(12), "...")[0];

        peZeile.put(0, 1, 12, txtOrgeinheit, 0, 0);
        peZeile.put(1, 1, 12, txtBereich, 0, 0);
        
        
        peZeile.put(2, 2, 12, "Bezeichnung / Felder", 0, 0);
        peZeile.put(4, 1, 12, "BucKr", 0, 0);
        peZeile.down(10);

        peZeile.fillBox("BOX");
        peZeile.down(45);

        // Units from another booking circle switch to fonts 1033 and 1032, which getFont maps to
        // bold italic and italic; those rows also show their circle in the last column.
        int grFont = 13;
        int klFont = 12;

        /*
         * Wenn man in einem anderen Buckreis ist, die OE kursiv hervorheben
         */
        if(!dtaOrg.pKey.manHH.haushalt.toString().trim().equals(buckr.getBuckr().trim()))
        {
            grFont = 1033;
            klFont = 1032;
        }

        peOrgZeile.initialize();
        peOrgZeile.put(0, 1, grFont, dtaOrg.pKey.orgeinheit.toString().trim(), 0, 0);
        // Only the first wrapped line of the designation is kept, cut with "..." to 1110 units.
        String txtOrgeinheitBezeichnung = B2Utils.getWrappedString(dtaOrg.data.bezeichnung.toString().trim(), 1110, getFont(grFont), "...")[0];
        peOrgZeile.put(2, 2, grFont, txtOrgeinheitBezeichnung, 0, 0);

        if(!dtaOrg.pKey.manHH.haushalt.toString().trim().equals(buckr.getBuckr().trim()))
        {
        	peOrgZeile.put(4, 1, klFont, dtaOrg.pKey.manHH.haushalt.toString().trim(), 0, 0);
        }

        peOrgZeile.down(42);
        // peKopf now holds the column header that printPe places at the top of every new page.
        peKopf.put(0, peZeile);
        peKopf.down(peZeile.getTomsHeight());
        
        // Passing peOrgZeile itself tells printPe not to repeat the unit row when this call opens
        // a new page.
        printPe(peOrgZeile);

        /*
         * Nutzungsdaten ausgeben
         */
        printZusatzInfoOrgEinheit(dtaOrg.pKey);
        
        //Darunter die Bereiche
        if(mBereiche.size() > 0)
        {
            for(DtaBereich dtaBer: mBereiche)
            {
                // peZeile is reused for every area row and was also used for the header, so it has
                // to be reset each time.
                peZeile.initialize();

                // The font is chosen again per area, because an area can belong to a different
                // booking circle than its unit.
                grFont = 12;

                /*
                * Wenn man in einem anderen Buckreis ist, die Bereiche kursiv hervorheben
                */
                if(!dtaBer.pKey.orgEinheitKey.manHH.haushalt.toString().trim().equals(buckr.getBuckr().trim()))
                {
                    grFont = 1032;
                }

                peZeile.put(1, 1, grFont, dtaBer.pKey.bereich.toString().trim(), 0, 0);
                String txtBereichBezeichnung = B2Utils.getWrappedString(dtaBer.data.bezeichnung.toString().trim(), 1110, getFont(grFont), "...")[0];
                peZeile.put(2, 2, grFont, txtBereichBezeichnung, 0, 0);

                if(!dtaBer.pKey.orgEinheitKey.manHH.haushalt.toString().trim().equals(buckr.getBuckr().trim()))
                {
                	peZeile.put(4, 1, grFont, dtaBer.pKey.orgEinheitKey.manHH.haushalt.toString().trim(), 0, 0);
                }

                peZeile.newLine();
                printPe(peZeile);

                /*
                 * Nutzungsdaten ausgeben
                 */
                printZusatzInfoBereich(dtaBer.pKey);
                
                neu = false;
            }
        }
    }
    
    /**
     * Info entries of an area are looked up under type "UEINH", with unit and area as the next
     * keys; keyPos 3 makes the field name come from the fourth key.
     */
    private void printZusatzInfoBereich(DtaBereichPKey pKey) throws ServiceException
    {
    	DtaTabellen dtaTabellen = new de.ixnovo.Kai.data.DtaTabellen();
    	
        dtaTabellen.pKey.key1.fromExternalString("UEINH");
        dtaTabellen.pKey.key2.fromExternalString(pKey.orgEinheitKey.orgeinheit.getContent());
        dtaTabellen.pKey.key3.fromExternalString(pKey.bereich.getContent());
        dtaTabellen.pKey.manHH.copyFrom(pKey.orgEinheitKey.manHH);
    	
    	printZusatzInfoAusTabellenGebaeude(dtaTabellen, 3);
    }

    /**
     * Info entries of a unit use type "ORGEINH" with the unit code; their field names come from
     * the third key.
     */
    private void printZusatzInfoOrgEinheit(DtaOrgEinheitPKey pKey) throws ServiceException
    {
    	DtaTabellen dtaTabellen = new de.ixnovo.Kai.data.DtaTabellen();
    	
        dtaTabellen.pKey.key1.fromExternalString("ORGEINH");
        dtaTabellen.pKey.key2.fromExternalString(pKey.orgeinheit.getContent());
        dtaTabellen.pKey.manHH.copyFrom(pKey.manHH);
    	
    	printZusatzInfoAusTabellenGebaeude(dtaTabellen, 2);
    }
    
    /**
     * Prints the info entries found under the given table key as a two-column field/value block.
     * Nothing is printed when mitInfo is false or the lookup is empty. In peInfoZeile it leaves a
     * header that printPe repeats if the block breaks across pages.
     */
    private void printZusatzInfoAusTabellenGebaeude(DtaTabellen dtaTabellen, int keyPos) throws ServiceException
    {
		if(mitInfo.isTrue())
        {
            // Font 99 is the small plain font from getFont, six points scaled.
            int font = 99;
    		List<DtaTabellen> tabSet = infos(dtaTabellen, keyPos);
    		
            if(tabSet.size() > 0)
            {
                peInfoZeile.initialize();

                peInfoZeile.put(2, 1, font, "Feldname", 0, 0);
                peInfoZeile.put(3, 1, font, "Wert", 0, 0);
                peInfoZeile.newLine(0.2);
                peInfoZeile.putHLine(1, 3, 2);
                peInfoZeile.newLine(0.5);


                // The field/value header goes only into the first chunk; after that chunk peZeile
                // is reset, so later entries print without it.
                peZeile.initialize();
                peZeile.put(0, peInfoZeile);
                peZeile.down(peInfoZeile.getTomsHeight());

                peInfoZeile.initialize();

                for(DtaTabellen actDtaTabellen: tabSet)
                {

                   // Field names wrap to col[2]-10 = 555 units and values to 835 units, into as
                   // many lines as needed.
                   String[] key = B2Utils.getWrappedString2(actDtaTabellen.pKey.keys[keyPos].getContent().trim(), col[2]-10,getFont(font));
                   String[] daten = B2Utils.getWrappedString2(actDtaTabellen.data.daten.getContent().trim(), 835,getFont(font));

                    int imax = Math.max(key.length, daten.length);
                    
                    for(int i=0; i<imax; i++) {
                    	if(i<key.length)
                    		peZeile.put(2, 1, font, key[i], 0, 0);
                    	if(i<daten.length)
                    		peZeile.put(3, 2, font, daten[i], 0, 0);
                    	if(i<imax-1)
                    		peZeile.down(16);
                    }
                    
                    peZeile.down(24);
                    // A blank in the value column after the extra spacing keeps that spacing part
                    // of the element's height.
                    peZeile.put(3, 2, font, " ", 0, 0);
                    printPe(peZeile);
                    peZeile.initialize();

                   // The header is rebuilt after each entry, so a page break before the next entry
                   // repeats "Feldname / Wert" under the unit row.
                   peInfoZeile.initialize();
                   peInfoZeile.put(2, 1, font, "Feldname", 0, 0);
                   peInfoZeile.put(3, 2, font, "Wert", 0, 0);
                   peInfoZeile.newLine(0.2);
                   peInfoZeile.putHLine(2, 3, 2);
                   peInfoZeile.newLine(0.5);
                }

                // An empty line closes the block before the next area or unit.
                peZeile.newLine();
                printPe(peZeile);
            }
        }
		// The header is reset whether or not entries were printed, so it does not carry over to
		// the following rows.
		peInfoZeile.initialize();
    }

    /**
     * Die Infos der nächsten Stufe unter dem Schlüssel: im Client aus den Tabellen-Daten des
     * Caches, auf dem Server aus dem TabellenService.
     */
    private List<DtaTabellen> infos(DtaTabellen dtaTabellen, int keyPos) throws ServiceException
    {
        // On the server the ServiceProvider answers the lookup. On the client the next level of
        // the cached table groups is read, filtered by cacheFilterModesList.
        if (serviceProvider != null)
            return ServerDaten.infos(serviceProvider, user, buckr, extended, dtaTabellen, keyPos);
        List<DtaTabellen> result = new ArrayList<>();
        for (TabellenViewDaten actDaten : new TabellenViewDaten(null, true, true, true, dtaTabellen, null).getNextGroups(cacheFilterModesList))
            result.add(actDaten.getDtaTabellen());
        return result;
    }

    /**
     * Appends pe to the current page if it fits above the footer. Otherwise the page is closed and
     * a new one is started with page header, column header and, for anything but the unit row, a
     * repeat of the unit row and any pending info header.
     */
    public void printPe(B2PaperElement pe)
        throws ServiceException
    {

        // Before the first page exists (seite 0) there is nothing to check, and a page is always
        // started.
        if(seite > 0) //Nur abprüfen, sobald bereits eine Seite angefangen wurde
        {
        	// The footer height plus a 30-unit gap is reserved. For example, currentY 2500, footer
        	// 80 and a row of 60 give 2670, which fits if getNutzHoehe() is at least 2670.
        	int position = peSeite.currentY + peFuss.getTomsHeight() + 30;
        	position += pe.getTomsHeight();

        	if(position <= getNutzHoehe())
        	{
        		peSeite.put(1, pe);
        		peSeite.down(pe.getTomsHeight());
        		return;
        	}
        	else
        	{
        		seiteEnde();
        	}
        }

        // Starting a page resets peSeite and raises the page number that the shared lastPage
        // container shows.
        peSeite.initialize();
        seite++;
        lastPage.setString("" + seite);

        B2PaperElement peManHH = new B2PaperElement(this, new int[]{965});

        peManHH.initialize();

        // Client and booking circle are converted only to read their designations for the two
        // header lines.
        DtaMandant mandant = PojoConverter.convertToDataGroup(this.mandant, DtaMandant.class);
        DtaMandant haushalt = PojoConverter.convertToDataGroup(buckr, DtaMandant.class);
        
        peManHH.put(0, 1, 13, this.mandant.getMandant() + " - " + mandant.data.bezeichnung.toString().trim(), 0, 0);
        peManHH.newLine();
        peManHH.put(0, 1, 13, buckr.getBuckr() + " - " + haushalt.data.bezeichnung.toString().trim(), 0, 0);

        peSeite.setPosition(150);
        peSeite.put(1, peManHH);
        // Print time in the right-hand position, followed by "Seite n von" plus the shared
        // last-page container.
        peSeite.put(1, 1, 12, new SimpleDateFormat("dd.MM.yyyy  HH:mm:ss").format(Calendar.getInstance().getTime()), 1,0);
        peSeite.newLine();
        peSeite.put(1, 1, 12, new B2InfoContainer("Seite " + seite + " von ", lastPage), 1,0);
        peSeite.newLine(2.0);
        peSeite.put(1, 1, 17, "Org.-Einheiten", 2);
        peSeite.newLine(1.2);

        // With a single selected unit the subtitle names only the areas. Otherwise it names units
        // and areas, each cut to 325 units.
        if(nurBE) {
        	peSeite.put(1, 1, 15, "alle " + dtaMandant.data.bezeichnungBereiche, 2);
        }
        else {
        	String txtOrgeinheit = B2Utils.getWrappedString(dtaMandant.data.bezeichnungOrgeinheiten.getContent().trim(), 325, getFont(12), "...")[0];
        	String txtBereich = B2Utils.getWrappedString(dtaMandant.data.bezeichnungBereiche.getContent().trim(), 325, getFont(12), "...")[0];
        	peSeite.put(1, 1, 15, "alle " + txtOrgeinheit + " / " + txtBereich, 2);
        }
        peSeite.newLine();
        peSeite.putHLine(1, 1, 2);
        peSeite.newLine(2.0);
        // The column header built in druckBereiche goes on every page.
        peSeite.put(1, peKopf);
        peSeite.down(peKopf.getTomsHeight());

        //Org.-Einheit auf der neuen Seite wiederholen, wenn sie nicht selbst gedruckt wird
        if(pe != peOrgZeile)
        {
	        // The unit row is repeated so areas on a continuation page stay attributable to their
	        // unit.
	        peSeite.put(1, peOrgZeile);
	        peSeite.down(peOrgZeile.getTomsHeight());
	
	        if(!first)
	        {
	            peSeite.down(-42);
	            peSeite.put(1, 1, 12, "   Forts.", 1);
	            peSeite.down(42);
	        }
	        first = false;
	
	        // A pending info header means a field/value block is being split, so its column header
	        // is repeated too.
	        if(!peInfoZeile.isEmpty())
	        {
	            peSeite.put(1, peInfoZeile);
	            peSeite.down(peInfoZeile.getTomsHeight());
	        }
        }
        
        // Passing peKopf only starts a page without adding a row.
        if(pe != peKopf) {
        	peSeite.put(1, pe);
        	peSeite.down(pe.getTomsHeight());
        }
    }

    //Abschluß der aktuellen Seite mit Fuß
    private void seiteEnde()
    {
        // The footer is pinned to the bottom: its top is set to 10 units above the usable height
        // minus the footer height, regardless of how full the page is.
        peSeite.setPosition(getNutzHoehe() - 10);
        peSeite.down(0 - peFuss.getTomsHeight());
        peSeite.put(1, peFuss);
        collectPage(peSeite);
    }

    private void buildFuss()
    {
        peFuss.initialize();
        peFuss.down(20);
        peFuss.putHLine(0, 1, 3);
        peFuss.down(40);
        peFuss.put(0, 1, 10, "Liste über Organisationseinheiten", 2, 0);
    }

    /**
     * Fonts 1032, 1033 and 99 are defined here at sizes scaled by getScale(); every other number
     * is resolved by the base layout.
     */
    @Override
    public Font getFont(int fontNum)
    {
        Font font;
        if(fontNum == 1032)
        {
            font = new Font("Dialog", Font.ITALIC, (int)(10 * getScale()));
            return font;
        }
        else if(fontNum == 1033)
        {
            font = new Font("Dialog", Font.BOLD | Font.ITALIC, (int)(10 * getScale()));
            return font;
        }
        else if(fontNum == 99)
        {
            font = new Font("Dialog", Font.PLAIN, (int)(6 * getScale()));
            return font;
        }


        return super.getFont(fontNum);
    }
}
