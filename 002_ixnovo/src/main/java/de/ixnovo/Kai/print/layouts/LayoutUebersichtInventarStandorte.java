/*
 * Builds a printable overview of inventories per location: a cover page, then one table row per
 * room and gang entry, grouped by building, floor and room. The data is a sorted set of RaumDaten,
 * either built from cached inventory master records and filters, built from a single inventory, or
 * passed in ready-made. preparePrint drives everything in order: it prints the cover page, builds
 * the shared header and footer, then feeds each room through drucken, druckeZeile and printPe.
 * printPe owns page breaking: it collects full pages via seiteEnde and opens new pages with the
 * tenant header, page counter and table header. The lastRaumDaten and lastRaumListe markers are
 * shared between these steps to suppress repeated group values.
 */
package de.ixnovo.Kai.print.layouts;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.Const;
import de.ixnovo.Kai.PojoConverter;
import de.ixnovo.Kai.cache.AbiStammCache;
import de.ixnovo.Kai.cache.CacheManager;
import de.ixnovo.Kai.cache.GangCache;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.client.KaiClient;
import de.ixnovo.Kai.client.abiUebersicht.RaumDaten;
import de.ixnovo.Kai.data.DtaAbiStamm;
import de.ixnovo.Kai.data.DtaMandant;
import de.ixnovo.Kai.data.DtaRaumListe;
import de.ixnovo.javaPrint.B2Constants;
import de.ixnovo.javaPrint.B2InfoContainer;
import de.ixnovo.javaPrint.B2LayoutDef;
import de.ixnovo.javaPrint.B2PaperElement;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.SortedSet;

public class LayoutUebersichtInventarStandorte extends B2LayoutDef implements B2Constants {

    // Seitenzähler
    private int seite = 0;
    // Seitendefinition
    private int[] col = new int[]{
            10,230,
            10,100,
            10,150,
            10,230,
            10,250,
            10,500,
            10,100,
            10,350,
            10,310,
            10,350,
            240
    };
    /**
     * Row layout built from col: even indices are 10-wide gaps and odd indices 1 to 19 are the
     * content columns used by put (1 building, 3 floor, 5 room, 7 inventory, 9 cycle, 11 leader,
     * 13 gang, 15 inventory status, 17 gang status, 19 location status).
     */
    private B2PaperElement peZeile      = new B2PaperElement(this, col);
    // die gesamte Seite
    private B2PaperElement peSeite      = new B2PaperElement(this, new int[]{100, 2770});
    // Tabellen-Kopf
    private B2PaperElement peKopf       = new B2PaperElement(this, new int[]{2770});
    // Tabellen-Fuss
    private B2PaperElement peFuss       = new B2PaperElement(this,new int[] {2770});
    // Deckblatt
    private B2PaperElement peDeckblatt  = new B2PaperElement(this,new int[] {10,500,60,100,10,450,40,920,670,10});

    /**
     * Every page header references this same container in its "Seite n von" text, and printPe
     * rewrites it on each new page, so its final value is the total page count.
     */
    private B2InfoContainer lastPage;
    /**
     * True while no page is open; printPe then starts a fresh page instead of checking for
     * remaining space.
     */
    private boolean neu = true;

    private DialogController dc = DialogController.getInstance();
    private SortedSet<RaumDaten> raumValueMap;

    /**
     * The previous printed row, used by druckeZeile to leave out building, floor, room and
     * inventory values that repeat; null forces every group column to be printed.
     */
    private RaumDaten lastRaumDaten = null;
    private DtaRaumListe lastRaumListe = null;
    private boolean lastGang = false;

    private String filterJahr = null;
    private String filterZyklus = null;
    private String filterInventurLeiter = null;
    private String filterInventurStatus = null;
    private String filterGangStatus = null;
    private String filterRaumStatus = null;

    /**
     * Set only by the single-inventory constructor; when present the cover page shows this
     * inventory, and page headers look up its own tenant and budget instead of the user's.
     */
    private DtaAbiStamm dtaAbiStamm = null;
    private DtaMandant dtaMandant = null;

    public LayoutUebersichtInventarStandorte(String filterJahr,
    										 String filterZyklus,
    										 String filterInventurleiter,
    										 String filterInventurStatus){
        this.filterJahr = filterJahr;
        this.filterZyklus = filterZyklus;
        this.filterInventurLeiter = filterInventurleiter;
        this.filterInventurStatus = filterInventurStatus;
        // Loads all inventory master records for the user's current tenant and budget from the
        // cache and lets RaumDaten apply the four filters; gang and room status filters stay null.
        CacheManager cm = DialogController.getInstance().cacheManager;
        try {
			dtaMandant = PojoConverter.convertToDataGroup(dc.user.getBuckrParams(), DtaMandant.class);
		} catch (Exception e) {
			throw new RuntimeException (e);
		}
        this.raumValueMap = RaumDaten.createRaumDaten(
                cm.get(AbiStammCache.class).getAll(dc.user.getManHH()).values(),
                filterJahr, filterZyklus, filterInventurleiter, filterInventurStatus, null, null);
    }

    // Konstruktor für Inventudruck
    public LayoutUebersichtInventarStandorte(DtaAbiStamm dtaAbiStamm){
        // The status filter is the text from Const.inventurStatus at the inventory's status index;
        // the other filter fields are still null here, so createRaumDaten gets only this one
        // filter plus the single record.
        this.filterInventurStatus = Const.inventurStatus[dtaAbiStamm.data.status.getContent()];
        List<DtaAbiStamm> abiStammValues;
        abiStammValues = new ArrayList<>();
        abiStammValues.add(dtaAbiStamm);
        try {
			dtaMandant = PojoConverter.convertToDataGroup(dc.user.getBuckrParams(), DtaMandant.class);
		} catch (Exception e) {
			throw new RuntimeException (e);
		}
        this.raumValueMap = RaumDaten.createRaumDaten(abiStammValues, filterJahr, filterZyklus, filterInventurLeiter, filterInventurStatus, null, null);
        // Assigned after the room set is built; buildDeckblatt and printPe branch on it being
        // non-null.
        this.dtaAbiStamm = dtaAbiStamm;
	}

    public LayoutUebersichtInventarStandorte(
            String filterJahr, String filterZyklus, String filterInventurleiter,
            String filterInventurStatus, String filterGangStatus, String filterRaumStatus,
            SortedSet<RaumDaten> raumValueMap){
        // Uses the caller's already filtered room set as is; the filters are only shown on the
        // cover page.
        this.raumValueMap = raumValueMap;
        this.filterJahr = filterJahr;
        this.filterZyklus = filterZyklus;
        this.filterInventurLeiter = filterInventurleiter;
        this.filterInventurStatus = filterInventurStatus;
        this.filterGangStatus = filterGangStatus;
        this.filterRaumStatus = filterRaumStatus;
        // Every constructor needs dtaMandant because buildKopf takes the building, floor and room
        // column captions from it; a conversion failure aborts construction as a RuntimeException.
        try {
			dtaMandant = PojoConverter.convertToDataGroup(dc.user.getBuckrParams(), DtaMandant.class);
		} catch (Exception e) {
			throw new RuntimeException (e);
		}
    }

    /**
     * Orientation and the three margins are fixed at 0 for every instance, whichever constructor
     * was used.
     */
    public int getOrientation(){
        return 0;
    }

    public int getRandLinks(){
        return 0;
    }

    public int getRandRechts(){
        return 0;
    }

    public int getRandOben(){
        return 0;
    }

    private void buildKopf(){
        peKopf.initialize();
        // The three BOX points are filled by fillBox after the caption row, framing the header
        // row.
        peKopf.setVPoint("BOX",0,1,1,0,0);
        peKopf.setVPoint("BOX",0,1,1,0,0);
        peKopf.setVPoint("BOX",0,1,1,1,0);
        peKopf.down(40);
        peZeile.initialize();
        // Location captions come from the tenant parameters; only the first wrapped line within
        // width 350 is kept, with "..." as wrap marker.
        peZeile.put(1, 1,12,B2Utils.getWrappedString(dtaMandant.data.bezeichnungGebaeude.getContent().trim(),350,getFont(12),"...")[0],0,0);
        peZeile.put(3, 1,12,B2Utils.getWrappedString(dtaMandant.data.bezeichnungEtage.getContent().trim(),350,getFont(12),"...")[0],0,0);
        peZeile.put(5, 1,12,B2Utils.getWrappedString(dtaMandant.data.bezeichnungRaum.getContent().trim(),350,getFont(12),"...")[0],0,0);
        peZeile.put(7, 1,12,"Inventur",0,0);
        peZeile.put(9, 1,12,"Zyklus",0,0);
        peZeile.put(11, 1,12,"Leiter",0,0);
        peZeile.put(13, 1,12,"Gang",2,0);
        peZeile.put(15, 1,12,"Inventur Status",0,0);
        peZeile.put(17, 1,12,"Gang Status",0,0);
        peZeile.put(19, 1,12,"Standort Status",0,0);
        peZeile.down(30);

        // The caption row is placed inside the header and the header advances by the row height,
        // so the box covers it.
        peKopf.put(0, peZeile);
        peKopf.down(peZeile.getTomsHeight());
        peKopf.fillBox("BOX");
        peKopf.down(45);
    }

    private void buildFuss() {
        peFuss.initialize();
        peFuss.down(20);
        // Footer is a horizontal rule followed by the report title; seiteEnde anchors it at the
        // bottom of each page.
        peFuss.putHLine(0,1,3);
        peFuss.down(40);
        peFuss.put(0,1,10,"Übersicht Inventur Standorte", 2,0);
    }

    private void seiteEnde(){
        // Positions at the usable height minus 10, then moves up by the footer height so the
        // footer ends at the bottom before the page is collected.
        peSeite.setPosition(getNutzHoehe()-10);
        peSeite.down(0- peFuss.getTomsHeight());
        peSeite.put(1, peFuss);
        // Seite merken
        collectPage(peSeite);
    }

    private void buildDeckblatt() throws Exception {
        peDeckblatt.initialize();
        // Same box pattern as the header, here around the "Deckblatt" title.
        peDeckblatt.setVPoint("BOX",1,9,1,0,0);
        peDeckblatt.setVPoint("BOX",1,9,1,0,0);
        peDeckblatt.setVPoint("BOX",1,9,1,1,0);
        peDeckblatt.down(80);
        peDeckblatt.put(1,9,19,"Deckblatt",2,0);
        peDeckblatt.down(40);
        peDeckblatt.fillBox("BOX");
        peDeckblatt.down(500);

        // A single inventory shows its number and description; otherwise each filter that is set
        // adds one label and value line, each advancing 80.
        if (dtaAbiStamm != null) {
            peDeckblatt.put(5, 1, 16, "Inventur", 0);
            peDeckblatt.put(7, 1, 17, dtaAbiStamm.pKey.abinummer.getContent(), 0);
            peDeckblatt.down(80);
            peDeckblatt.put(5, 1, 16, "Bezeichnung", 0);
            peDeckblatt.put(7, 1, 17, dtaAbiStamm.data.bezeichnung, 0);
            peDeckblatt.down(80);
        } else {
            if (filterJahr != null) {
            peDeckblatt.put(5, 1, 16, "Jahr", 0);
            peDeckblatt.put(7, 1, 17, filterJahr, 0);
            peDeckblatt.down(80);
            }
            if (filterZyklus != null) {
                peDeckblatt.put(5, 1, 16, "Zyklus", 0);
                peDeckblatt.put(7, 1, 17, filterZyklus, 0);
                peDeckblatt.down(80);
            }
            if (filterInventurLeiter != null) {
                peDeckblatt.put(5, 1, 16, "Inventurleiter", 0);
                peDeckblatt.put(7, 1, 17, filterInventurLeiter, 0);
                peDeckblatt.down(80);
            }
            if (filterInventurStatus != null) {
                peDeckblatt.put(5, 1, 16, "Inventur-Status", 0);
                peDeckblatt.put(7, 1, 17, filterInventurStatus, 0);
                peDeckblatt.down(80);
            }
            if (filterGangStatus != null) {
                peDeckblatt.put(5, 1, 16, "Gang-Status", 0);
                peDeckblatt.put(7, 1, 17, filterGangStatus, 0);
                peDeckblatt.down(80);
            }
            if (filterRaumStatus != null) {
                peDeckblatt.put(5, 1, 16, "Raum-Status", 0);
                peDeckblatt.put(7, 1, 17, filterRaumStatus, 0);
                peDeckblatt.down(80);
            }
        }
        peDeckblatt.put(0,1,10,"",0);
        // neu is true here, so printPe opens the first page (page 1) with the page header and
        // places the cover block on it.
        printPe(peDeckblatt);
        // Seite merken
        seiteEnde();
        // alles zurücksetzen auf Neu
        peSeite.initialize();
        // Clearing the page and setting neu forces the first table row onto a new page.
        neu = true;
    }

    /**
     * Zu druckendes Element auf die Seite schreiben.
     * @param pe Druckelement.
     */
    private void printPe(B2PaperElement pe) throws ServiceException {
        // war letzte Zeile der Seite und dieses Element kommt wegen fehlendem Platz auf die nächste Seite?
        // Beachte die Fusszeile
        // Ist Seiten-Ende?
        if(!neu) {
            // Space check reserves the footer plus 30; e.g. currentY 2000, footer 60 and a 35 row
            // give 2125, which fits only if the usable height is at least 2125.
            int position = peSeite.currentY + peFuss.getTomsHeight() + 30;
            position += pe.getTomsHeight();
            if(position <= getNutzHoehe()){
                peSeite.put(1, pe);
                peSeite.down(pe.getTomsHeight());
                return;
            }
            // Seite speichern
            seiteEnde();
            // Merker sichern
            RaumDaten raumDaten = lastRaumDaten;
            // The row that did not fit is the one druckeZeile just built, so its markers are taken
            // and cleared to rebuild it.
            DtaRaumListe dtaRaumListe = lastRaumListe;
            lastRaumDaten = null;
            lastRaumListe = null;
            try {
                // Rebuilding with cleared markers prints all group columns again, so the first row
                // of the new page shows building, floor, room and inventory in full; failures are
                // only logged.
                druckeZeile(raumDaten, dtaRaumListe);
            }catch(Exception e){
                B2Protocol.getInstance().error(e);
            }
            // The rebuilt peZeile replaces the element that overflowed and is placed below the new
            // page header.
            pe = peZeile;
        }
        neu = false;
        // Seite neu aufsetzen
        peSeite.initialize();
        // Seiten-Zähler hochsetzen
        seite++;
        // Increments the page number first, then pushes it into the shared lastPage container.
        lastPage.setString("" + seite);

        // Für den Ausdruck benötigen wir ein temporäres Element
        B2PaperElement peManHH = new B2PaperElement(this, new int[]{965});
        peManHH.initialize();
        DtaMandant mandant;
        DtaMandant haushalt;
        // Without a single inventory the tenant and budget come from the logged-in user; otherwise
        // they are fetched through the tenant service using the inventory's key.
        if (dtaAbiStamm == null){
            mandant = PojoConverter.convertToDataGroup(dc.user.getMandant(), DtaMandant.class);
            haushalt = PojoConverter.convertToDataGroup(dc.user.getBuckr(), DtaMandant.class);
        } else {
            mandant = PojoConverter.convertToDataGroup(KaiClient.getInstance().getServiceProvider().
                    getMandantenService().getMandant(dc.user.getUser(), dtaAbiStamm.pKey.manHH.mandant.toString()), DtaMandant.class);
            haushalt = PojoConverter.convertToDataGroup(KaiClient.getInstance().getServiceProvider().
                    getMandantenService().getBuchungskreis(dc.user.getUser(), dtaAbiStamm.pKey.manHH.mandant.toString(), dtaAbiStamm.pKey.manHH.haushalt.toString()), DtaMandant.class);
        }
        peManHH.put(0, 1, 13, mandant.pKey.mandant.toString() + " - " +  mandant.data.bezeichnung.toString(), 0, 0);
        peManHH.newLine();
        peManHH.put(0, 1, 13, haushalt.pKey.haushalt.toString() + " - " + haushalt.data.bezeichnung.toString().trim(), 0, 0);

        // The page header starts at 150: tenant and budget lines, right column timestamp and page
        // counter, title, rule, then the table header.
        peSeite.setPosition(150);
        peSeite.put(1, peManHH);
        peSeite.put(1, 1, 12, new SimpleDateFormat("dd.MM.yyyy  HH:mm:ss").format(Calendar.getInstance().getTime()), 1, 0);
        peSeite.newLine();
        peSeite.put(1, 1, 12, new B2InfoContainer("Seite " + seite + " von ", lastPage), 1, 0);
        peSeite.newLine(2.0);
        peSeite.put(1, 1, 17, "Übersicht der Inventuren je Standort", 2);
        peSeite.newLine(1.2);
        peSeite.putHLine(1, 1, 2);
        peSeite.newLine(2.0);
        // Kopf mit abdrucken
        peSeite.put(1, peKopf);
        peSeite.down(peKopf.getTomsHeight());

        // The element that triggered the new page is placed directly after the header.
        peSeite.put(1, pe);
        peSeite.down(pe.getTomsHeight());
    }


    /**
     * Raum drucken
     * @param raumDaten Layout-Objekt Raum
     * @throws ServiceException bei Fehler
     */
    private void drucken(RaumDaten raumDaten) throws ServiceException {
        // A room without entries still gets one row with only its location columns, and it is
        // treated as the group's last row.
        if(raumDaten.getRaumListeValueSet().size()==0){
            lastGang = true;
            druckeZeile(raumDaten, null);
            printPe(peZeile);
        }else{
            for (DtaRaumListe dtaRaumListe : raumDaten.getRaumListeValueSet()) {
                // Only the last entry of the room's sorted set gets the larger row spacing,
                // separating rooms visually.
                lastGang = raumDaten.getRaumListeValueSet().last() == dtaRaumListe;
                druckeZeile(raumDaten, dtaRaumListe);
                printPe(peZeile);
            }
        }
        // Reset so a following druckeZeile call outside this loop uses the normal spacing.
        lastGang = false;
    }

    private void druckeZeile(RaumDaten raumDaten, DtaRaumListe raumListe){
        CacheManager cm = DialogController.getInstance().cacheManager;
        // A fresh element per row, because printPe may already have placed the previous row on the
        // page.
        peZeile = new B2PaperElement(this, col);
        peZeile.initialize();
        // Clearing lastRaumDaten cascades: e.g. previous A/1/101 and now A/2/101, the floor
        // differs, so floor and then room are printed, and lastRaumListe is cleared so the
        // inventory columns appear too.
        if (lastRaumDaten == null || !lastRaumDaten.getGebaeude().equals(raumDaten.getGebaeude())) {
            peZeile.put(1, 1,13,raumDaten.getGebaeude(),0, 0);
            lastRaumDaten = null;
            lastRaumListe = null;
        }
        if (lastRaumDaten == null || !lastRaumDaten.getEtage().equals(raumDaten.getEtage())){
            peZeile.put(3, 1,13,raumDaten.getEtage(),0, 0);
            lastRaumDaten = null;
            lastRaumListe = null;
        }
        if (lastRaumDaten == null || !lastRaumDaten.getRaum().equals(raumDaten.getRaum())) {
            peZeile.put(5, 1,13,raumDaten.getRaum(),0, 0);
            lastRaumDaten = null;
            lastRaumListe = null;
        }

        if (raumListe != null) {

            // Inventory number, cycle, leader and inventory status appear only when the inventory
            // changes from the previous row; values come from the inventory master cache.
            if (lastRaumListe == null || !lastRaumListe.pKey.gangkey.abikey.isContentEqual(raumListe.pKey.gangkey.abikey) ) {
                peZeile.put(7, 1, 12, raumListe.pKey.gangkey.abikey.abinummer.toString(), 0, 0);
                peZeile.put(9, 1, 12, cm.get(AbiStammCache.class).
                        get(raumListe.pKey.gangkey.abikey).data.zyklus.toExternalString(), 0, 0);
                peZeile.put(11, 1, 12, cm.get(AbiStammCache.class).
                        get(raumListe.pKey.gangkey.abikey).data.inventurleiter.getContent().substring(0, 25), 0, 0);
                peZeile.put(15, 1, 12, Const.inventurStatus[cm.get(AbiStammCache.class).
                        get(raumListe.pKey.gangkey.abikey).data.status.getContent()], 0, 0);
            }

            // Gang number, gang status and location status are printed on every row with an entry.
            peZeile.put(13, 1,12,raumListe.pKey.gangkey.gangnr.toExternalString(), 2, 0);
            peZeile.put(17, 1,12,Const.gangStatus[cm.get(GangCache.class).get(raumListe.pKey.gangkey).data.status.getContent()],0,0);
            peZeile.put(19, 1,12,Const.raumStatus[raumListe.data.status.getContent()],0,0);
        }
        // 45 after the last entry of a room, 35 otherwise.
        peZeile.down(lastGang?45:35);
        // Stored after the row is built so printPe can rebuild exactly this row after a page
        // break.
        lastRaumDaten = raumDaten;
        lastRaumListe = raumListe;
    }

    public void preparePrint() throws Exception {
        peSeite.initialize();
        seite = 0;
        neu = true;
        // The counter starts at 0 and is replaced page by page.
        lastPage = new B2InfoContainer("" + seite);
        buildDeckblatt();
        buildKopf();
        buildFuss();
        // Rows follow the sort order of the RaumDaten set, which the group suppression in
        // druckeZeile relies on.
        for (RaumDaten raumDaten : raumValueMap){
            drucken(raumDaten);
        }
        // Closes the last table page only if something moved its cursor since the reset after the
        // cover page.
        if (peSeite.currentY > 0){
            seiteEnde();
        }
    }

}
