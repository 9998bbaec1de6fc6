/*
 * Builds the printed count list or count result list for one inventory round, as a cover page
 * followed by one or more pages per room list. preparePrint drives the run: it fills shared paper
 * elements through the build methods and places them onto the page canvas peSeite. initializePage
 * opens each page and finalizePage hands it to collectPage, with or without a footer. Item data
 * comes from the caches, from server requests in getInventar, and from result lists loaded lazily
 * and kept for the whole run. In sorted mode the room loop runs four times, and each pass prints
 * one category of items: new, changed, found or not found.
 */
package de.ixnovo.Kai.print.layouts;

import de.ixnovo.Basics.B2Convert;
import de.ixnovo.Basics.B2ProgressBar;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.Const;
import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.Methods2;
import de.ixnovo.Kai.PojoConverter;
import de.ixnovo.Kai.cache.AbiStammCache;
import de.ixnovo.Kai.cache.EtageCache;
import de.ixnovo.Kai.cache.FreeItemCache;
import de.ixnovo.Kai.cache.GangCache;
import de.ixnovo.Kai.cache.GebaeudeCache;
import de.ixnovo.Kai.cache.KeyConverter;
import de.ixnovo.Kai.cache.RaumCache;
import de.ixnovo.Kai.cache.RaumListeCache;
import de.ixnovo.Kai.cache.RubrikCache;
import de.ixnovo.Kai.cache.ZaehllisteCache;
import de.ixnovo.Kai.cache.cacheFilter.CacheFilterModes;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.client.KaiClient;
import de.ixnovo.Kai.client.abi.CtrlAbi;
import de.ixnovo.Kai.data.DtaAbiStamm;
import de.ixnovo.Kai.data.DtaErgListe;
import de.ixnovo.Kai.data.DtaErgListeSKey01;
import de.ixnovo.Kai.data.DtaEtage;
import de.ixnovo.Kai.data.DtaFreeItem;
import de.ixnovo.Kai.data.DtaFreeItemPKey;
import de.ixnovo.Kai.data.DtaGang;
import de.ixnovo.Kai.data.DtaGangPKey;
import de.ixnovo.Kai.data.DtaGebaeude;
import de.ixnovo.Kai.data.DtaHisDetailData;
import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.Kai.data.DtaInvData;
import de.ixnovo.Kai.data.DtaInvPKey;
import de.ixnovo.Kai.data.DtaMandant;
import de.ixnovo.Kai.data.DtaRaum;
import de.ixnovo.Kai.data.DtaRaumListe;
import de.ixnovo.Kai.data.DtaRubrik;
import de.ixnovo.Kai.data.DtaUTypePKey;
import de.ixnovo.Kai.data.DtaZaehlListe;
import de.ixnovo.halloServer.messages.B3MessageGetRequest;
import de.ixnovo.halloServer.messages.B3MessageGetResponse;
import de.ixnovo.javaPrint.B2Constants;
import de.ixnovo.javaPrint.B2InfoContainer;
import de.ixnovo.javaPrint.B2LayoutDef;
import de.ixnovo.javaPrint.B2PaperElement;

import java.awt.Font;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

// inventory count list
public class LayoutZaehlliste extends B2LayoutDef implements B2Constants {
    /**
     * Shared controller that supplies the cache manager, the server connection and the user for
     * every lookup in this layout.
     */
    private DialogController dc = DialogController.getInstance();
    private DtaGang dtaGang;
    /**
     * Current page number; it is 1 while the cover page is built, and initializePage increments it
     * before each further page header is built.
     */
    private int seite = 1;
    /**
     * The same container object is passed into every page header after "Seite n von", and
     * initializePage overwrites it with each new page number, so its value at the end of the run
     * is the number of the last page.
     */
    private B2InfoContainer lastPage;
    /**
     * Starts as "0" and is set from Methods.getKontrollZahl at the end of room pages; the cover
     * page receives it wrapped in a new container when the round status is 2 or higher.
     */
    private B2InfoContainer kontrollzahl;
    /**
     * Thirteen columns where the even indexes are 10-wide gaps and the odd indexes hold number
     * 380, text 675, count 120, unit 120, counted or status 140 and condition 395; the total is
     * 1900, the width of peSeite, so rows fill the page exactly.
     */
    private int[] colInv = {10, 380, 10, 675, 10, 120, 10, 120, 10, 140, 10, 395, 10};
    /**
     * History columns: 1 holds the field label, 2 the "alt:" or "neu:" tag, and 4 the value, whose
     * wrap width is taken from this array with B2Convert.sum; the widths add up to 1900.
     */
    private int[] colsHist = {400, 685, 120, 10, 685};
    /**
     * Page canvas with a single 1900-wide column; every other element is placed into it at column
     * 0.
     */
    private B2PaperElement peSeite = new B2PaperElement(this, new int[]{1900});
    /**
     * Header columns; column 9 carries the date and page number, and column 5 carries the centred
     * title lines.
     */
    private B2PaperElement peKopf = new B2PaperElement(this, new int[]{10, 190, 10, 290, 10, 435, 10, 435, 10, 490});
    /**
     * Footer for pages after the first, with four label columns (1, 3, 5, 7); the 467 width
     * matches the width used to cut the names in buildFuss.
     */
    private B2PaperElement peFuss = new B2PaperElement(this, new int[]{10, 300, 60, 467, 60, 467, 60, 467, 10});
    /**
     * First-page footer with five signature columns (1, 3, 5, 7, 9); the 395 width matches the
     * width used to cut the names there.
     */
    private B2PaperElement peFussSeite1 = new B2PaperElement(this, new int[]{10, 200, 20, 395, 50, 395, 50, 395, 50, 395, 10});
    private B2PaperElement peDeckblatt = new B2PaperElement(this, new int[]{10, 300, 60, 100, 10, 450, 40, 920, 10});
    /**
     * Location block; column 3 gets the raw key and column 5 the designation, which getGebaeude,
     * getEtage and getRaum cut at width 1160.
     */
    private B2PaperElement peStandort = new B2PaperElement(this, new int[]{10, 300, 90, 200, 90, 1200, 10});
    /**
     * The inventory header and both data elements share colInv so their columns line up.
     */
    private B2PaperElement peInvKopf = new B2PaperElement(this, colInv);
    private B2PaperElement peInvData = new B2PaperElement(this, colInv);
    /**
     * Holds only the item number and the word "Fortsetzung"; it is placed above the repeated
     * history heading when a change log runs over onto a new page.
     */
    private B2PaperElement peInvDataFortsetzung = new B2PaperElement(this, colInv);
    private DtaAbiStamm dtaAbiStamm;

    private boolean withEmptyPages;
    private boolean onlyEmptyPages;
    private boolean withHistory;
    private boolean mitPlatzBemerkungen;
    private boolean sortiert;
    private boolean mitBeschreibung;
    private B2ProgressBar progressBar;

    /**
     * Loads the round and its inventory master record from the caches by key; later methods
     * dereference both without null checks, so the key must resolve in GangCache and in
     * AbiStammCache.
     */
    public LayoutZaehlliste(B2ProgressBar progressBar, DtaGangPKey dtaGangPKey, boolean withEmptyPages, boolean onlyEmtyPages, boolean withHistory, boolean mitPlatzBemerkungen, boolean sortiert, boolean mitBeschreibung) {
        super();
        this.progressBar = progressBar;

        dtaGang = dc.cacheManager.get(GangCache.class).get(dtaGangPKey);
        dtaAbiStamm = dc.cacheManager.get(AbiStammCache.class).get(dtaGangPKey.abikey);
        this.withEmptyPages = withEmptyPages;
        this.onlyEmptyPages = onlyEmtyPages;
        this.withHistory = withHistory;
        this.mitPlatzBemerkungen = mitPlatzBemerkungen;
        this.sortiert = sortiert;
        this.mitBeschreibung = mitBeschreibung;
    }

    @Override
    public int getOrientation() {
        return 1;
    }

    /**
     * Left empty because this layout reads no input lines; all content is produced in
     * preparePrint.
     */
    @Override
    public void analyseLine(String s) {
    }

    /**
     * Builds the cover page, then walks every room list, one pass or four, and lays out each
     * room's pages, breaking pages whenever the next element would not fit above the footer.
     */
    @Override
    public void preparePrint() throws Exception {
        // Resetting the counters lets the same instance be prepared again and start from page 1.
        seite = 1;
        lastPage = new B2InfoContainer("" + seite);
        kontrollzahl = new B2InfoContainer("0");

        // Cover page: a 40 offset, the header, then the cover block.
        peSeite.initialize();
        peSeite.down(40);
        buildKopf();
        peSeite.put(0, peKopf);
        peSeite.down(peKopf.getHeight());

        buildDeckblatt();
        peSeite.put(0, peDeckblatt);
        peSeite.down(peDeckblatt.getHeight());

        // seite is still 1 here, so buildFuss fills the first-page signature footer.
        buildFuss();
        // Moves down by the remaining usable height so the footer ends at the bottom: with a
        // usable height of 2700, a page at 1500 and a 300 footer, the move is 900 and the footer
        // fills 2400 to 2700.
        peSeite.down(getNutzHoehe() - peSeite.getHeight() - peFuss.getHeight());
        peSeite.put(0, peFuss);

        // The footer was placed by hand above, so finalizePage must not add it again.
        finalizePage(false);


        // The column header does not depend on the room, so it is built once and reused on every
        // page.
        buildInvKopf();

        // Inventory number used to load the result heads for this round.
        String abiNr = dtaGang.pKey.abikey.abinummer.toString();

        // alle Raeume holen
        Map<String, DtaRaumListe> rlMap = dc.cacheManager.get(RaumListeCache.class).getAll(KeyConverter.getRaumListeSKey(dtaGang.pKey, 0));

        // ergebnis zusammensuchen
        Map<String, DtaErgListeSKey01> mapHeads = null;
        // Result list per head, filled on first use and kept across rooms and passes so each
        // head's list is requested only once per run.
        Map<DtaErgListeSKey01, Map<String, DtaErgListe>> mapErgTeilMaps = new HashMap<>();

        int progress = 0;
        // One progress step per room per pass; for example, 25 rooms with sorting on give a range
        // of 0 to 100.
        progressBar.setProgressRange(0, rlMap.values().size() * (sortiert ? 4 : 1));
        // Fuer jede Raumliste
        for (int actStartus = 0; actStartus < (sortiert ? 4 : 1); actStartus++) {
            // When sortiert is off, only pass 0 runs and the category filter below is skipped;
            // when it is on, passes 0 to 3 cover new, changed, found and not-found items.
            for (DtaRaumListe dtaRlst : rlMap.values()) {
                // Cancelling aborts the whole preparation with an exception instead of returning
                // partial output.
                if (progressBar.isCancelled())
                    throw new RuntimeException("Vorgang abgebrochen.");
                // The counter advances before the skip test, so skipped rooms still move the
                // progress bar.
                progressBar.setProgressValue(progress++);

                // Once the round has status 2 or higher, room lists with a status below 3 get no
                // page at all.
                if ((dtaGang.data.status.getContent() >= 2) && (dtaRlst.data.status.getContent() < 3)) {
                    continue;
                }

                // Every room starts on a fresh page, which increments seite and rebuilds the
                // header.
                initializePage();

                // The keys are kept untrimmed for the location block; trimmed copies go to
                // buildInvData, where they are compared with trimmed stored locations.
                String geb = dtaRlst.pKey.gebaeude.toString();
                String eta = dtaRlst.pKey.etage.toString();
                String rau = dtaRlst.pKey.raum.toString();

                // peStandort keeps this room's block so that every page break inside the room can
                // place it again.
                buildStandort(geb, eta, rau, actStartus, dtaRlst.data.bemerkung.toString().trim());

                peSeite.put(0, peStandort);
                peSeite.down(peStandort.getHeight());

                peSeite.put(0, peInvKopf);
                peSeite.down(peInvKopf.getHeight());

                // suche alle Inventare fuer diese Raumliste
                if (dtaAbiStamm.data.status.getContent() < 4) {

                    // Liste aller Inventurgueter
                    Map<String, DtaZaehlListe> zlMap = null;
                    // With onlyEmptyPages zlMap stays null, so the room falls through to the blank
                    // grid below while the round is still being counted.
                    if (!onlyEmptyPages) {
                        // Status below 2 selects entries with the "A" argument and status 2 or
                        // higher those with "X"; both read the same ZaehllisteCache.
                        if (dtaGang.data.status.getContent() < 2) {
                            // Zaehlliste
                            zlMap = dc.cacheManager.get(ZaehllisteCache.class).getAll(KeyConverter.getZaehlListeSKey(dtaRlst.pKey, "A"));
                        } else {
                            // Ergebnis
                            zlMap = dc.cacheManager.get(ZaehllisteCache.class).getAll(KeyConverter.getZaehlListeSKey(dtaRlst.pKey, "X"));
                        }
                    }

                    // A null map and an empty map are handled the same way, by the "no items"
                    // branch.
                    if ((zlMap != null) && (zlMap.size() != 0)) {

                        // Fuer jede Zaehlliste
                        for (DtaZaehlListe dtaZlst : zlMap.values()) {

                            // Feldwerte holen
                            DtaInv dtaInv = getInventar(dtaZlst, false);
                            // Each item is read twice, once from the master record and once from
                            // the temporary record, so that buildInvAenderungen can compare them.
                            DtaInv dtaInvTmp = getInventar(dtaZlst, true);

                            // prüfe vorher, ob es Aenderungen gibt
                            ArrayList<DtaHisDetailData> aenderungen = buildInvAenderungen(dtaInv, dtaInvTmp);

                            // wenn Sortiert werden soll, muessen die gewuenschten Faelle gefiltert und nur diese gedruckt werden
                            if (sortiert) {
                                // Category filter: pass 0 keeps items whose neu field is filled;
                                // pass 1 keeps items that are not new, have at least one change
                                // and have a nonzero counted quantity; pass 2 keeps items that are
                                // not new, have no changes and a nonzero quantity; pass 3 keeps
                                // items that are not new and have a zero quantity.
                                if ((actStartus == 0) && (dtaZlst.data.neu.isContentEmpty()))
                                    continue;
                                if ((actStartus == 1) && ((!dtaZlst.data.neu.isContentEmpty()) || (aenderungen == null) || (aenderungen.size() == 0) || (dtaZlst.data.istmenge.isContentZero())))
                                    continue;
                                if ((actStartus == 2) && ((!dtaZlst.data.neu.isContentEmpty()) || (aenderungen != null) && (aenderungen.size() > 0) || (dtaZlst.data.istmenge.isContentZero())))
                                    continue;
                                if ((actStartus == 3) && ((!dtaZlst.data.neu.isContentEmpty()) || (!dtaZlst.data.istmenge.isContentZero())))
                                    continue;
                            }

                            // Fills peInvData and peInvDataFortsetzung for this item; the row has
                            // to be built before its height can be checked.
                            buildInvData(dtaInv, dtaZlst, geb.trim(), eta.trim(), rau.trim());

                            // If the page height plus this row plus a footer would exceed the
                            // usable height, for example 2300 + 200 + 300 = 2800 against 2700, the
                            // page is closed without a footer and the location and header are
                            // repeated on the next page.
                            if (getNutzHoehe() < (peSeite.getHeight() + peInvData.getHeight() + peFuss.getHeight() - 0)) {
                                finalizePage(false);
                                initializePage();

                                peSeite.put(0, peStandort);
                                peSeite.down(peStandort.getHeight());

                                peSeite.put(0, peInvKopf);
                                peSeite.down(peInvKopf.getHeight());
                            }

                            peSeite.put(0, peInvData);
                            peSeite.down(peInvData.getHeight());


                        /*
                        Aenderungsprotokoll anhaengen
                         */
                            if (withHistory && (!dtaZlst.data.istmenge.isContentZero()) && (null != aenderungen) && (aenderungen.size() > 0)) {
                                // Druck Aenderungsprotokoll
                                B2PaperElement peHistdKopf = new B2PaperElement(this, colsHist);
                                // Reached only with withHistory on, a nonzero counted quantity and
                                // at least one change; the heading element is built anew for each
                                // item.
                                peHistdKopf.put(1, 1, 12, "Änderungen", 0);

                                peHistdKopf.down(40);
                                peHistdKopf.put(1, 1, 10, "Feld", 0);
                                peHistdKopf.put(2, 1, 10, "Inhalt", 1);
                                peHistdKopf.down(10);

                                // Horizontal rule under the "Feld" and "Inhalt" titles, built as
                                // its own element and then placed into the heading.
                                B2PaperElement strich = new B2PaperElement(this, colsHist);
                                strich.initialize();
                                strich.down(-1);
                                strich.putHLine(1, 4, 1);
                                strich.down(1);
                                peHistdKopf.put(0, strich);

                                peHistdKopf.down(strich.getTomsHeight());

                                // Each change becomes its own element, so the page break test can
                                // be made one change at a time.
                                for (DtaHisDetailData dtaHisDetailData : aenderungen) {
                                    B2PaperElement peHistd = new B2PaperElement(this, colsHist);

                                    String[] altW;

                                    // Names are trimmed and upper-cased before lookup; a leading
                                    // "#" marks a free field whose label must come from
                                    // FreeItemCache.
                                    String feldName = dtaHisDetailData.feldname.toString().trim().toUpperCase();
                                    String feldBez;

                                    if (feldName.startsWith("#")) {
                                        // Freies Feld suchen ...
                                        DtaFreeItemPKey pKey = new DtaFreeItemPKey();
                                        // The free-field key uses the name after the "#" together
                                        // with the item's type key taken from the temporary
                                        // record.
                                        pKey.name.fromExternalString(feldName.substring(1));
                                        // mit Haupt- und Untertyp des Inventars
                                        pKey.typeKey.copyFrom(KeyConverter.getUTypeKey(dtaInvTmp));
                                        // Lookup falls back step by step: main type and sub type,
                                        // then main type only with the sub type cleared, then no
                                        // type with the main type cleared as well; the first hit
                                        // wins.
                                        DtaFreeItem dtaFreeItem = DialogController.getInstance().cacheManager.get(FreeItemCache.class).get(pKey);
                                        if (dtaFreeItem == null) {
                                            // nur mit Haupttyp
                                            pKey.typeKey.untertyp.fromExternalString("");
                                            dtaFreeItem = DialogController.getInstance().cacheManager.get(FreeItemCache.class).get(pKey);
                                            if (dtaFreeItem == null) {
                                                // ohne Typ
                                                pKey.typeKey.hauptTypeKey.haupttyp.fromExternalString("");
                                                dtaFreeItem = DialogController.getInstance().cacheManager.get(FreeItemCache.class).get(pKey);
                                            }
                                        }
                                        // A leading or trailing asterisk is stripped from the
                                        // label, so "*Farbe*" prints as "Farbe".
                                        if (dtaFreeItem != null) {
                                            feldBez = dtaFreeItem.data.bezeichnung.getContent().trim();
                                            if (feldBez.startsWith("*"))
                                                feldBez = feldBez.substring(1);
                                            if (feldBez.endsWith("*"))
                                                feldBez = feldBez.substring(0, feldBez.length() - 1);
                                        } else
                                            feldBez = feldName;
                                    } else {
                                        // Other field names go through
                                        // Methods.hisFieldNameMappings; names it does not contain
                                        // fall back to the raw name just below.
                                        feldBez = Methods.hisFieldNameMappings.get(feldName);
                                    }
                                    if (feldBez == null)
                                        feldBez = feldName;

                                    String feldBezW[] = B2Utils.getWrappedString2(feldBez, 500, getFont(10));

                                    String neuW[];

                                    // An old value that is blank produces no lines, so a field
                                    // that used to be empty shows only "neu:" lines.
                                    if (dtaHisDetailData.oldvalue.toString().trim().length() > 0) {
                                        altW = B2Utils.getWrappedString2(dtaHisDetailData.oldvalue.toString(), B2Convert.sum(colsHist, 4, 1), getFont(10));
                                    } else {
                                        altW = new String[0];
                                    }
                                    neuW = B2Utils.getWrappedString2(dtaHisDetailData.newvalue.toString(), B2Convert.sum(colsHist, 4, 1), getFont(10));

                                    // Old lines come first and new lines start at index
                                    // altW.length; for example, a 1-line label, 2 old lines and 1
                                    // new line give 3 iterations: alt[0] with the label and
                                    // "alt:", then alt[1], then neu[0] with "neu:".
                                    for (int i = 0; i < Math.max(
                                            feldBezW.length,
                                            altW.length + neuW.length);
                                         i++) {
                                        String alt = "";
                                        String neu = "";

                                        if (i < altW.length) {
                                            alt = altW[i];
                                        } else {
                                            neu = ((i - altW.length) < neuW.length ? neuW[i - altW.length] : "");
                                        }
                                        feldBez = (i < feldBezW.length ? feldBezW[i] : "");

                                        // An iteration where both alt and neu are blank places
                                        // nothing, including its label line.
                                        if ((alt.trim().length() > 0) || neu.trim().length() > 0)

                                        {
                                            B2PaperElement paperEl = new B2PaperElement(this, colsHist);
                                            paperEl.initialize();
                                            // Lines after the first are spaced 29 apart; the first
                                            // line gets a 5 offset.
                                            if (i != 0)
                                                peHistd.down(29);
                                            else
                                                peHistd.down(5);

                                            peHistd.put(1, 1, 10, feldBez, 0);

                                            if (alt.trim().length() > 0) {
                                                // The "alt:" tag appears only on the first old line
                                                // and the "neu:" tag only on the first new line, the
                                                // one at index altW.length.
                                                if (i == 0)
                                                    peHistd.put(2, 1, 10, "alt:", 1);
                                                peHistd.put(4, 1, 10, alt, 0);
                                                if (neu.trim().length() > 0)
                                                    peHistd.down(29);
                                            }
                                            if (neu.trim().length() > 0) {
                                                if (i == altW.length)
                                                    peHistd.put(2, 1, 10, "neu:", 1);
                                                peHistd.put(4, 1, 10, neu, 0);
                                            }
                                        }
                                    }

                                    // The first change is compared by identity with the list head;
                                    // it must fit together with the history heading plus a 230
                                    // margin, otherwise a new page repeats the location, column
                                    // header, continuation row and history heading.
                                    if (dtaHisDetailData == aenderungen.get(0)) {
                                        if (getNutzHoehe() < (peSeite.getHeight() + peHistd.getHeight() + peHistdKopf.getHeight() + 230)) {
                                            finalizePage(false);
                                            initializePage();

                                            peSeite.put(0, peStandort);
                                            peSeite.down(peStandort.getHeight());

                                            peSeite.put(0, peInvKopf);
                                            peSeite.down(peInvKopf.getHeight());

                                            peSeite.put(0, peInvDataFortsetzung);
                                            peSeite.down(peInvDataFortsetzung.getHeight());

                                            peSeite.put(0, peHistdKopf);
                                            peSeite.down(peHistdKopf.getHeight());
                                        } else {
                                            peSeite.put(0, peHistdKopf);
                                            peSeite.down(peHistdKopf.getHeight());
                                        }
                                    } else {
                                        // Later changes only need their own height plus 230; on a
                                        // break the history heading is repeated so the continued
                                        // log keeps its column titles.
                                        if (getNutzHoehe() < (peSeite.getHeight() + peHistd.getHeight() + 230)) {
                                            finalizePage(false);
                                            initializePage();

                                            peSeite.put(0, peStandort);
                                            peSeite.down(peStandort.getHeight());

                                            peSeite.put(0, peInvKopf);
                                            peSeite.down(peInvKopf.getHeight());

                                            peSeite.put(0, peInvDataFortsetzung);
                                            peSeite.down(peInvDataFortsetzung.getHeight());

                                            peSeite.put(0, peHistdKopf);
                                            peSeite.down(peHistdKopf.getHeight());
                                        }
                                    }

                                    peSeite.put(0, peHistd);
                                    peSeite.down(peHistd.getHeight());
                                }

                            }

                            // Vertical gap of 50 between items.
                            peSeite.down(50);

                            peSeite.put(0, 1, 10, "", 0);
                        }

                        // Adds an extra page with a blank grid after the room's items; the page it
                        // closes gets no footer, and the footer goes on the blank page when the
                        // room ends.
                        if (withEmptyPages) {
                            finalizePage(false);
                            initializePage();

                            peSeite.put(0, peStandort);
                            peSeite.down(peStandort.getHeight());

                            peSeite.put(0, peInvKopf);
                            peSeite.down(peInvKopf.getHeight());

                            buildInvLeerSeite();

                            peSeite.put(0, peInvData);
                            peSeite.down(peInvData.getHeight());
                        }

                    } else {    // Wenn keine Inventare vorhanden

                        // Without items, the blank grid appears only while counting (round status
                        // below 2); a result page keeps just the location and the header.
                        if (dtaGang.data.status.getContent() < 2) {
                            // leere Inventargueter Seite
                            buildInvLeerSeite();

                            peSeite.put(0, peInvData);
                            peSeite.down(peInvData.getHeight());
                        }

                    }

                } else {    // Wenn abgeschlossen oder Zwischenbericht
                    // Taken when the inventory master status is 4 or higher; rows come from the
                    // stored result lists instead of the count list.
                    boolean bFound = false;

                    // Ergebnis suchen
                    if (dtaRlst.data.status.getContent() == 3) {

                        // The head map is requested once on first need and then reused for every
                        // later room.
                        if (mapHeads == null)
                            mapHeads = CtrlAbi.getErgHeadMap(dc.con, dtaAbiStamm.pKey.manHH.mandant.toString(), dtaAbiStamm.pKey.manHH.haushalt.toString(), abiNr);

                        for (DtaErgListeSKey01 ergTeil : mapHeads.values()) {
                            // A head's list is requested only on first use and then kept in
                            // mapErgTeilMaps.
                            Map<String, DtaErgListe> mapTeil = mapErgTeilMaps.get(ergTeil);
                            if (mapTeil == null) {
                                mapTeil = CtrlAbi.getErgListe(dc.con, ergTeil);
                                mapErgTeilMaps.put(ergTeil, mapTeil);
                            }

                            // Ergebnis zusammensuchen
                            for (DtaErgListe dtaErgListe : mapTeil.values()) {
                                // An entry belongs to this room when its round number, building,
                                // floor and room all match the room list key.
                                if ((dtaGang.pKey.gangnr.isContentEqual(dtaErgListe.pKey.gangnr)) &&
                                        (dtaRlst.pKey.gebaeude.isContentEqual(dtaErgListe.data.gebaeude)) &&
                                        (dtaRlst.pKey.etage.isContentEqual(dtaErgListe.data.etage)) &&
                                        (dtaRlst.pKey.raum.isContentEqual(dtaErgListe.data.raum))) {
                                    bFound = true;

                                    // This overload fills only peInvData, not the continuation
                                    // element.
                                    buildInvData(dtaErgListe, dtaRlst);

                                    if (getNutzHoehe() < (peSeite.getHeight() + peInvData.getHeight() + peFuss.getHeight() - 0)) {
                                        finalizePage(false);
                                        initializePage();

                                        peSeite.put(0, peStandort);
                                        peSeite.down(peStandort.getHeight());

                                        peSeite.put(0, peInvKopf);
                                        peSeite.down(peInvKopf.getHeight());
                                    }

                                    peSeite.put(0, peInvData);
                                    peSeite.down(peInvData.getHeight());
                                }
                            }
                        }
                    }

                    if (!bFound) {
                        // The cast picks the result-list overload, which prints "keine
                        // Inventurgüter vorhanden" for status 3 or the status message and room
                        // remark otherwise.
                        buildInvData((DtaErgListe) null, dtaRlst);

                        peSeite.put(0, peInvData);
                        peSeite.down(peInvData.getHeight());
                    }

                }

                // Wenn nicht abgeschlossen
                if (dtaAbiStamm.data.status.getContent() < 3) {
                    // neue Kontrollzahl
                    if (dtaGang.data.status.getContent() >= 2)
                        kontrollzahl.setString(Methods.getKontrollZahl(KaiClient.getInstance().getServiceProvider(), dc.user.getUser(), dtaGang.pKey));
                } else {
                    // With master status 3 or higher the number is fetched for every room page;
                    // below 3 this happens only once the round has status 2 or higher.
                    kontrollzahl.setString(Methods.getKontrollZahl(KaiClient.getInstance().getServiceProvider(), dc.user.getUser(), dtaGang.pKey));
                }
                // Only the last page of each room gets the footer, because every page break inside
                // the room closes its page without one.
                finalizePage(true);

            }
        }
    }

    /**
     * With temp set, INVTMPGET receives the full count-list key and only the data part is copied,
     * the key being rebuilt from manHH and nummer; otherwise INVGET receives manHH and nummer and
     * the whole record is copied. A nonzero return code leaves a record that holds only the key.
     */
    private DtaInv getInventar(DtaZaehlListe zl, boolean temp) throws Exception {
        DtaInv dtaInv = new DtaInv();
        if (temp) {
            // aus temp
            B3MessageGetRequest req = MessageFactory.newGetReq(MessageFactory.getInvTmpReq);
            B3MessageGetResponse resp = MessageFactory.newGetResp(MessageFactory.getInvTmpResp);
            req.pKey.copyFrom(zl.pKey);
            if (dc.con.anfragen3("INVTMPGET", "IANZ", req, resp) == 0) {
                dtaInv.pKey.manHH.copyFrom(zl.pKey.gangkey.abikey.manHH);
                dtaInv.pKey.nummer.copyFrom(zl.pKey.nummer);
                dtaInv.data.copyFrom(resp.data);
            } else {
                dtaInv.pKey.manHH.copyFrom(zl.pKey.gangkey.abikey.manHH);
                dtaInv.pKey.nummer.copyFrom(zl.pKey.nummer);
            }
        } else {
            // direkt
            // Inventur
            B3MessageGetRequest req = MessageFactory.newGetReq(MessageFactory.getInvReq);
            B3MessageGetResponse resp = MessageFactory.newGetResp(MessageFactory.getInvResp);
            ((DtaInvPKey) req.pKey).nummer.copyFrom(zl.pKey.nummer);
            ((DtaInvPKey) req.pKey).manHH.copyFrom(zl.pKey.gangkey.abikey.manHH);
            if (dc.con.anfragen3("INVGET", "IANZ", req, resp) == 0) {
                dtaInv.copyFrom(resp.data);
            } else {
                dtaInv.pKey.manHH.copyFrom(zl.pKey.gangkey.abikey.manHH);
                dtaInv.pKey.nummer.copyFrom(zl.pKey.nummer);
            }
        }
        return dtaInv;
    }

    /**
     * Returns null when the round status is below 2 or the master record is empty; otherwise it
     * returns the list from Methods.getDiffs between the master data and a merge of master and
     * temporary data.
     */
    private ArrayList<DtaHisDetailData> buildInvAenderungen(DtaInv dtaInv, DtaInv dtaInvTmp) throws Exception {
        ArrayList<DtaHisDetailData> diffs = null;
        if ((dtaInv != null) && (dtaInvTmp != null)) {
            // Free-field definitions are gathered from three levels, none, main type and sub type,
            // and later levels overwrite equal keys; items of category "Formel" are left out.
            FreeItemCache freeItemCache = DialogController.getInstance().cacheManager.get(FreeItemCache.class);
            // Alle Rubriken des Mandanten holen
            Map<String, DtaRubrik> rubrikMap =
                    dc.cacheManager.get(RubrikCache.class).getAll(dtaInv.pKey.manHH, CacheFilterModes.FLAT);

            // Alle freien Felder holen
            Map<String, DtaFreeItem> fidMap = new HashMap<>();

            // freie Felder ohne Typ
            DtaUTypePKey dtaUTypePKey = new DtaUTypePKey();
            // The same key object is filled in step by step, so the queries run with manHH only,
            // then manHH plus main type, then also the sub type; the sub-type level is reached
            // only when the main type is present.
            dtaUTypePKey.hauptTypeKey.manHH.copyFrom(dtaInvTmp.pKey.manHH);
            Map<String, DtaFreeItem> fidMapTmp = freeItemCache.getAll(dtaUTypePKey);

            for (Map.Entry<String, DtaFreeItem> entry : fidMapTmp.entrySet()) {
                if (!entry.getValue().data.kategorie.getContent().trim().equals("Formel"))
                    fidMap.put(entry.getKey(), entry.getValue());
            }

            // freie Felder des Haupttyps
            if (!dtaInvTmp.data.hauptTyp.isContentEmpty()) {
                dtaUTypePKey.hauptTypeKey.haupttyp.copyFrom(dtaInvTmp.data.hauptTyp);
                fidMapTmp = freeItemCache.getAll(dtaUTypePKey);

                for (Map.Entry<String, DtaFreeItem> entry : fidMapTmp.entrySet()) {
                    if (!entry.getValue().data.kategorie.getContent().trim().equals("Formel"))
                        fidMap.put(entry.getKey(), entry.getValue());
                }

                // freie Felder des Untertyps
                if (!dtaInvTmp.data.unterTyp.isContentEmpty()) {
                    dtaUTypePKey.untertyp.copyFrom(dtaInvTmp.data.unterTyp);
                    fidMapTmp = freeItemCache.getAll(dtaUTypePKey);

                    for (Map.Entry<String, DtaFreeItem> entry : fidMapTmp.entrySet()) {
                        if (!entry.getValue().data.kategorie.getContent().trim().equals("Formel"))
                            fidMap.put(entry.getKey(), entry.getValue());
                    }
                }
            }

            // Nur wenn Gang abgeschlossen
            if (dtaGang.data.status.getContent() >= 2) {
                // The merge starts from the master data and overwrites the free fields and the
                // listed fields from the temporary record, so only these fields can show up as
                // differences.
                DtaInvData dtaInvData = new DtaInvData();
                dtaInvData.copyFrom(dtaInv.data);

                dtaInvData.freeItemsData.copyFrom(dtaInvTmp.data.freeItemsData);

                dtaInvData.bereich.copyFrom(dtaInvTmp.data.bereich);
                dtaInvData.beschreib.copyFrom(dtaInvTmp.data.beschreib);
                dtaInvData.bez.copyFrom(dtaInvTmp.data.bez);
                dtaInvData.einheit.copyFrom(dtaInvTmp.data.einheit);
                dtaInvData.etage.copyFrom(dtaInvTmp.data.etage);
                dtaInvData.gebaeude.copyFrom(dtaInvTmp.data.gebaeude);
                dtaInvData.hauptTyp.copyFrom(dtaInvTmp.data.hauptTyp);
                dtaInvData.invMuster.copyFrom(dtaInvTmp.data.invMuster);
                dtaInvData.kzAbgang.copyFrom(dtaInvTmp.data.kzAbgang);
                dtaInvData.menge.copyFrom(dtaInvTmp.data.menge);
                dtaInvData.orgEinheit.copyFrom(dtaInvTmp.data.orgEinheit);
                dtaInvData.raum.copyFrom(dtaInvTmp.data.raum);
                dtaInvData.unterTyp.copyFrom(dtaInvTmp.data.unterTyp);

                if (!dtaInv.isContentEmpty()) {
                    diffs = Methods.getDiffs(dtaInv.pKey, dtaInv.data, dtaInvData,
                            fidMap,
                            rubrikMap,
                            DialogController.getInstance().user.getUserID());
                }
            }
        }
        return diffs;
    }

    /**
     * Labels go in column 1 at size 14 and values in column 3 at size 15; the control number, both
     * status texts and the round remark are added only for round status 2 or higher.
     */
    private void buildDeckblatt() throws Exception {
        peDeckblatt.initialize();
        peDeckblatt.down(250);

        peDeckblatt.put(1, 1, 14, "Bezeichnung ", 0);
        peDeckblatt.put(3, 1, 15, dtaAbiStamm.data.bezeichnung, 0);
        peDeckblatt.down(80);

        peDeckblatt.put(1, 1, 14, "Inventur-Zeitraum", 0);
        peDeckblatt.put(3, 1, 15, dtaAbiStamm.data.datumstart.toString().trim() + " - " + dtaAbiStamm.data.datumende.toString().trim(), 0);
        peDeckblatt.down(80);

        peDeckblatt.put(1, 1, 14, "Gang-Zeitraum", 0);
        peDeckblatt.put(3, 1, 15, dtaGang.data.datumstart.toString().trim() + " - " + dtaGang.data.datumende.toString().trim(), 0);
        peDeckblatt.down(200);


        peDeckblatt.put(1, 1, 14, "Inventurleiter", 0);
        peDeckblatt.put(3, 1, 15, dtaGang.data.inventurleiter, 0);
        peDeckblatt.down(80);

        peDeckblatt.put(1, 1, 14, "Ansager", 0);
        peDeckblatt.put(3, 1, 15, dtaGang.data.ansager, 0);
        peDeckblatt.down(80);

        peDeckblatt.put(1, 1, 14, "Aufschreiber", 0);
        peDeckblatt.put(3, 1, 15, dtaGang.data.aufschreiber, 0);
        peDeckblatt.down(80);

        peDeckblatt.put(1, 1, 14, "Kontrolleur", 0);
        peDeckblatt.put(3, 1, 15, dtaGang.data.kontrolleur, 0);

        if (dtaGang.data.status.getContent() >= 2) {
            peDeckblatt.down(80);

            peDeckblatt.put(1, 1, 14, "Kontrollzahl", 0);
            peDeckblatt.put(3, 1, 15, new B2InfoContainer(kontrollzahl), 0, 0);

            if (dtaGang.data.status.getContent() >= 2) {
                peDeckblatt.down(80);

                peDeckblatt.put(1, 1, 14, "Inventurstatus", 0);
                // The statuses are used directly as indexes, so they must lie within
                // Const.inventurStatus and Const.gangStatus.
                peDeckblatt.put(3, 1, 15, Const.inventurStatus[dtaAbiStamm.data.status.getContent()], 0);
                peDeckblatt.down(80);

                peDeckblatt.put(1, 1, 14, "Status Gang", 0);
                peDeckblatt.put(3, 1, 15, Const.gangStatus[dtaGang.data.status.getContent()], 0);
                peDeckblatt.down(80);

                peDeckblatt.put(1, 1, 14, "Bemerkung", 0);
                peDeckblatt.put(3, 1, 15, dtaGang.data.bemerkung.getContent().trim(), 0);
            }
        }

        peDeckblatt.put(0, 1, 10, "", 0);
    }

    /**
     * Runs once per page and requests the client and accounting area from the service each time,
     * so every page makes two service calls.
     */
    private void buildKopf() throws ServiceException {
        peKopf.initialize();

        B2PaperElement peManHH = new B2PaperElement(this, new int[]{965});
        peManHH.initialize();

        DtaMandant mandant = PojoConverter.convertToDataGroup(KaiClient.getInstance().getServiceProvider().getMandantenService().getMandant(dc.user.getUser(), dtaAbiStamm.pKey.manHH.mandant.toString()), DtaMandant.class);
        DtaMandant haushalt = PojoConverter.convertToDataGroup(KaiClient.getInstance().getServiceProvider().getMandantenService().getBuchungskreis(dc.user.getUser(), dtaAbiStamm.pKey.manHH.mandant.toString(), dtaAbiStamm.pKey.manHH.haushalt.toString()), DtaMandant.class);

        peManHH.put(0, 1, 13, mandant.pKey.mandant.toString().trim() + " - " + mandant.data.bezeichnung.toString().trim(), 0);
        peManHH.newLine();
        peManHH.put(0, 1, 13, haushalt.pKey.haushalt.toString().trim() + " - " + haushalt.data.bezeichnung.toString().trim(), 0);

        // The client block is placed straight onto peSeite at position 150, so this method must
        // run after peSeite is initialised and before peKopf is put.
        peSeite.setPosition(150);
        peSeite.put(0, peManHH);

        // The timestamp is taken when each header is built, so pages can show slightly different
        // times.
        peKopf.put(9, 1, 12, new SimpleDateFormat("dd.MM.yyyy  HH:mm:ss").format(Calendar.getInstance().getTime()), 1);
        peKopf.down(40);

        // seite is fixed into the text now, while lastPage is the shared container, so page 3 of 7
        // reads "Seite 3 von 7" once all pages exist.
        peKopf.put(9, 1, 12, new B2InfoContainer("Seite " + seite + " von ", lastPage), 1, 0);
        peKopf.down(80);

        // The title reads "Zählergebnisliste" for status 2 or higher and "Zählliste" otherwise.
        if (dtaGang.data.status.getContent() >= 2)
            peKopf.put(5, 3, 17, "Zählergebnisliste", 2);
        else
            peKopf.put(5, 3, 17, "Zählliste", 2);
        peKopf.down(60);
        peKopf.put(5, 3, 17, "Inventur-Nr. " + dtaGang.pKey.abikey.abinummer.toString().trim() + " / Gang-Nr. " + dtaGang.pKey.gangnr.toString().trim(), 2);
        peKopf.down(40);
        peKopf.putHLine(0, 10, 3);
        peKopf.put(0, 1, 10, "", 0);
    }

    /**
     * Page 1 gets five signature fields including Inventurleiter; later pages get four; the names
     * are cut to a single line with "..." at the column width.
     */
    private void buildFuss() {
        peFuss.initialize();
        if (seite == 1) {
            peFussSeite1.initialize();
            peFussSeite1.put(1, 1, 12, "Datum", 0);
            peFussSeite1.put(3, 1, 12, "Ansager", 0);
            peFussSeite1.put(5, 1, 12, "Aufschreiber", 0);
            peFussSeite1.put(7, 1, 12, "Kontrolleur", 0);
            peFussSeite1.put(9, 1, 12, "Inventurleiter", 0);
            peFussSeite1.down(120);
            peFussSeite1.putHLine(1, 1, 2);
            peFussSeite1.putHLine(3, 1, 2);
            peFussSeite1.putHLine(5, 1, 2);
            peFussSeite1.putHLine(7, 1, 2);
            peFussSeite1.putHLine(9, 1, 2);
            peFussSeite1.down(40);
            peFussSeite1.put(3, 1, 12, B2Utils.getWrappedString(dtaGang.data.ansager.toString().trim(), 395, getFont(12), "...")[0], 0);
            peFussSeite1.put(5, 1, 12, B2Utils.getWrappedString(dtaGang.data.aufschreiber.toString().trim(), 395, getFont(12), "...")[0], 0);
            peFussSeite1.put(7, 1, 12, B2Utils.getWrappedString(dtaGang.data.kontrolleur.toString().trim(), 395, getFont(12), "...")[0], 0);
            peFussSeite1.put(9, 1, 12, B2Utils.getWrappedString(dtaGang.data.inventurleiter.toString().trim(), 395, getFont(12), "...")[0], 0);
            peFuss.put(0, peFussSeite1);
        } else {
            peFuss.put(1, 1, 12, "Datum", 0);
            peFuss.put(3, 1, 12, "Ansager", 0);
            peFuss.put(5, 1, 12, "Aufschreiber", 0);
            peFuss.put(7, 1, 12, "Kontrolleur", 0);
            peFuss.down(120);
            peFuss.putHLine(1, 1, 2);
            peFuss.putHLine(3, 1, 2);
            peFuss.putHLine(5, 1, 2);
            peFuss.putHLine(7, 1, 2);
            peFuss.down(40);
            peFuss.put(3, 1, 12, B2Utils.getWrappedString(dtaGang.data.ansager.toString().trim(), 467, getFont(12), "...")[0], 0);
            peFuss.put(5, 1, 12, B2Utils.getWrappedString(dtaGang.data.aufschreiber.toString().trim(), 467, getFont(12), "...")[0], 0);
            peFuss.put(7, 1, 12, B2Utils.getWrappedString(dtaGang.data.kontrolleur.toString().trim(), 467, getFont(12), "...")[0], 0);
        }
        peFuss.put(0, 1, 10, "", 0);
    }

    /**
     * status is the pass index, and it sets the category line only in sorted mode.
     */
    private void buildStandort(String gebaeude, String etage, String raum, int status, String bemerkung) throws Exception {
        peStandort.initialize();
        peStandort.down(60);

        peStandort.put(1, 1, 12, "Standort:", 0);
        peStandort.put(3, 1, 13, gebaeude, 0);
        peStandort.put(5, 1, 13, getGebaeude(gebaeude), 0);

        peStandort.down(50);

        peStandort.put(3, 1, 13, etage, 0);
        peStandort.put(5, 1, 13, getEtage(gebaeude, etage), 0);

        peStandort.down(50);

        peStandort.put(3, 1, 13, raum, 0);
        peStandort.put(5, 1, 13, getRaum(gebaeude, etage, raum), 0);

        peStandort.down(60);

        if (sortiert) {
            peStandort.put(1, 1, 12, "Status:", 0);
            if (status == 0)
                peStandort.put(3, 1, 13, "Neue Inventare", 0);
            if (status == 1)
                peStandort.put(3, 1, 13, "geänderte Inventare", 0);
            if (status == 2)
                peStandort.put(3, 1, 13, "gefundene Inventare", 0);
            if (status == 3)
                peStandort.put(3, 1, 13, "nicht gefundene Inventare", 0);

            peStandort.down(60);
        }

        peStandort.put(1, 1, 12, "Bemerkung:", 0);

        // The remark has runs of whitespace replaced by single spaces and is wrapped at 1400 in
        // the italic font 1032; blank lines are skipped.
        String zeilen[] = B2Utils.getWrappedString2(bemerkung.toString().replaceAll("[\\s\\s]+", " "), 1400, getFont(1032));
        for (int i = 0; i < zeilen.length; i++) {
            if (zeilen[i].trim().length() > 0) {
                peStandort.put(3, 3, 1032, zeilen[i].trim(), 0);
                peStandort.down(40);
            }
        }

        peStandort.down(50);
        peStandort.putHLine(0, 7, 3);
        peStandort.put(0, 1, 10, "", 0);
    }

    /**
     * The last columns depend on state: "gezählt" and "Zustand" while counting, "Status" for
     * results with master status below 4, and nothing beyond "Einheit" otherwise.
     */
    private void buildInvKopf() throws Exception {
        peInvKopf.initialize();
        peInvKopf.down(60);
        peInvKopf.put(1, 1, 12, "Inventar-Nr", 0);
        if (mitBeschreibung) {
            peInvKopf.put(3, 1, 12, "Bezeichnung / Beschreibung / Bemerkung", 0);
        } else {
            peInvKopf.put(3, 1, 12, "Bezeichnung / Bemerkung", 0);
        }
        peInvKopf.put(5, 1, 12, "Anzahl", 1);
        peInvKopf.put(7, 1, 12, "Einheit", 0);

        if (dtaGang.data.status.getContent() < 2) {
            peInvKopf.put(9, 1, 12, "gezählt", 0);
            peInvKopf.put(11, 1, 12, "Zustand", 0);
        } else if (dtaAbiStamm.data.status.getContent() < 4) {
            peInvKopf.put(9, 3, 12, "Status", 0);
        }

        peInvKopf.down(20);
        peInvKopf.putHLine(1, 12, 3);
        peInvKopf.put(0, 1, 10, "", 0);
    }

    /**
     * Also resets peInvDataFortsetzung, so the continuation row always belongs to the item built
     * last.
     */
    private void buildInvData(DtaInv dtaInv, DtaZaehlListe zl, String gebaeude, String etage, String raum) throws Exception {
        peInvDataFortsetzung.initialize();
        peInvDataFortsetzung.down(40);

        peInvData.initialize();
        peInvData.down(40);
        if (zl != null) {
            // Numbers starting with a backslash get neither the barcode nor the plain number, only
            // the spacing.
            if (!zl.pKey.nummer.toString().startsWith("\\")) {
                peInvData.put(1, 1, 1122, "*" + zl.pKey.nummer.toString().trim() + "*", 0);
                peInvData.down(30);
                peInvData.put(1, 1, 10, zl.pKey.nummer, 2);

                peInvDataFortsetzung.put(1, 1, 10, zl.pKey.nummer, 2);
            } else {
                peInvData.down(30);
            }

            peInvDataFortsetzung.put(9, 3, 13, "Fortsetzung", 0);
            peInvDataFortsetzung.down(40);

            peInvData.setPosition(20);
            // zeilen[0] is read without a length check, so the wrapper must return at least one
            // line, even for blank text.
            String[] zeilen = B2Utils.getWrappedString2(zl.data.bezeichnung.toString().replaceAll("[\\s\\s]+", " "), colInv[3], getFont(12));
            peInvData.put(3, 1, 13, zeilen[0].trim(), 0);
            for (int i = 1; i < zeilen.length; i++) {
                peInvData.down(40);
                peInvData.put(3, 1, 13, zeilen[i].trim(), 0);
            }

            // While counting, the expected quantity is printed and columns 9 and 11 get blank
            // lines for the counter to fill in.
            if (dtaGang.data.status.getContent() < 2) {
                peInvData.put(5, 1, 13, zl.data.sollmenge, 1);
                peInvData.put(7, 1, 13, zl.data.einheit, 0);

                peInvData.putHLine(9, 1, 3);
                peInvData.putHLine(11, 1, 3);

                if (!zl.data.fremdschluessel.isContentEmpty()) {
                    peInvData.down(45);
                    peInvData.put(3, 1, 10, "Fremdschlüssel: " + zl.data.fremdschluessel.toString().trim(), 0);
                }

                if (mitBeschreibung) {
                    // The description comes from the master record passed in, not from the
                    // count-list entry.
                    zeilen = B2Utils.getWrappedString2(dtaInv.data.beschreib.toString().trim().replaceAll("[\\s\\s]+", " "), colInv[3], getFont(10));
                    for (int i = 0; i < zeilen.length; i++) {
                        peInvData.down(40);
                        peInvData.put(3, 1, 10, zeilen[i].trim(), 0);
                    }
                }
                // Three ruled lines with "Bemerkung" on the middle one.
                if (mitPlatzBemerkungen) {
                    for (int i = 0; i < 3; i++) {
                        peInvData.down(50);
                        if (i == 1)
                            peInvData.put(1, 1, 12, "Bemerkung", 2);
                        peInvData.putHLine(3, 1, 3);
                    }
                }
            } else {
                // Result status, checked in order: zero quantity gives "nicht gefunden", neu "X"
                // gives "neu", equal expected and actual location gives "gefunden", an actual
                // location equal to this room gives "<= [expected]", and anything else gives "=>
                // [actual]"; for example, expected A-1-10 found in printed room A-1-12 shows "<=
                // [A-1-10]".
                peInvData.put(5, 1, 13, zl.data.istmenge, 1);
                peInvData.put(7, 1, 13, zl.data.einheit, 0);

                // Status Text
                if (zl.data.istmenge.isContentZero())
                    peInvData.put(9, 3, 13, "nicht gefunden", 0);
                else if (zl.data.neu.getContent().trim().equals("X"))
                    peInvData.put(9, 3, 13, "neu", 0);
                else if (zl.data.sollgebaeude.isContentEqual(zl.data.istgebaeude) &&
                        zl.data.solletage.isContentEqual(zl.data.istetage) &&
                        zl.data.sollraum.isContentEqual(zl.data.istraum))
                    peInvData.put(9, 3, 13, "gefunden", 0);
                else if (zl.data.istgebaeude.getContent().trim().equals(gebaeude) &&
                        zl.data.istetage.getContent().trim().equals(etage) &&
                        zl.data.istraum.getContent().trim().equals(raum)) {
                    if (!zl.data.sollraum.isContentEmpty())
                        peInvData.put(9, 3, 13, "<= [" + zl.data.sollgebaeude.getContent().trim() + "-" + zl.data.solletage.getContent().trim() + "-" + zl.data.sollraum.getContent().trim() + "]", 0);
                    else if (!zl.data.solletage.isContentEmpty())
                        peInvData.put(9, 3, 13, "<= [" + zl.data.sollgebaeude.getContent().trim() + "-" + zl.data.solletage.getContent().trim() + "]", 0);
                    else if (!zl.data.sollgebaeude.isContentEmpty())
                        peInvData.put(9, 3, 13, "<= [" + zl.data.sollgebaeude.getContent().trim() + "]", 0);
                    else
                        peInvData.put(9, 3, 13, "<= []", 0);
                } else {
                    // When the building, floor and room of the actual location are all empty, no
                    // status text is printed.
                    if (!zl.data.istraum.isContentEmpty())
                        peInvData.put(9, 3, 13, "=> [" + zl.data.istgebaeude.getContent().trim() + "-" + zl.data.istetage.getContent().trim() + "-" + zl.data.istraum.getContent().trim() + "]", 0);
                    else if (!zl.data.istetage.isContentEmpty())
                        peInvData.put(9, 3, 13, "=> [" + zl.data.istgebaeude.getContent().trim() + "-" + zl.data.istetage.getContent().trim() + "]", 0);
                    else if (!zl.data.istgebaeude.isContentEmpty())
                        peInvData.put(9, 3, 13, "=> [" + zl.data.istgebaeude.getContent().trim() + "]", 0);
                }

                if (!zl.data.fremdschluessel.isContentEmpty()) {
                    peInvData.down(50);
                    peInvData.put(3, 1, 10, "Fremdschlüssel: " + zl.data.fremdschluessel.toString().trim(), 0);
                }

                zeilen = B2Utils.getWrappedString2(zl.data.bemerkung1.toString().replaceAll("[\\s\\s]+", " "), colInv[3], getFont(1032));
                // The 20 offset is added whenever the wrapper returns lines, even if they later
                // prove blank.
                if (zeilen.length > 0)
                    peInvData.down(20);
                for (int i = 0; i < zeilen.length; i++) {
                    if (zeilen[i].trim().length() > 0) {
                        peInvData.down(40);
                        peInvData.put(3, 1, 1032, zeilen[i].trim(), 0);
                    }
                }
                zeilen = B2Utils.getWrappedString2(zl.data.bemerkung2.toString().replaceAll("[\\s\\s]+", " "), colInv[3], getFont(1032));
                for (int i = 0; i < zeilen.length; i++) {
                    if (zeilen[i].trim().length() > 0) {
                        peInvData.down(40);
                        peInvData.put(3, 1, 1032, zeilen[i].trim(), 0);
                    }
                }

                peInvData.down(15);

            }
        } else {    // zl == null
            // Reached only when zl is null; this class always calls it with an entry.
            peInvData.put(1, 8, 15, "keine Inventurgüter vorhanden", 0);
            peInvData.down(60);
        }
        peInvData.put(0, 1, 10, "", 0);
    }

    /**
     * Result-list row: number and barcode, wrapped designation, quantity, unit and both count
     * remarks; with a null entry it prints a message chosen by the room status instead.
     */
    private void buildInvData(DtaErgListe zl, DtaRaumListe dtaRaumListe) {
        peInvData.initialize();
        peInvData.down(40);
        if (zl != null) {
            if (!zl.pKey.nummer.toString().startsWith("\\")) {
                peInvData.put(1, 1, 1122, "*" + zl.pKey.nummer.toString() + "*", 2);
                peInvData.down(30);
                peInvData.put(1, 1, 10, zl.pKey.nummer, 2);
                peInvData.setPosition(20);
            } else {
                peInvData.down(30);
                peInvData.setPosition(20);
            }

            String[] zeilen = B2Utils.getWrappedString2(zl.data.bezeichnung.toString().replaceAll("[\\s\\s]+", " "), colInv[3], getFont(12));
            peInvData.put(3, 1, 13, zeilen[0].trim(), 0);
            for (int i = 1; i < zeilen.length; i++) {
                peInvData.down(40);
                peInvData.put(3, 1, 13, zeilen[i].trim(), 0);
            }

            peInvData.put(5, 1, 13, zl.data.menge, 1);
            peInvData.put(7, 1, 13, zl.data.einheit, 0);

            zeilen = B2Utils.getWrappedString2(zl.data.zaehlbemerkung1.toString().replaceAll("[\\s\\s]+", " "), colInv[3], getFont(1032));
            for (int i = 0; i < zeilen.length; i++) {
                if (zeilen[i].trim().length() > 0) {
                    peInvData.down(40);
                    peInvData.put(3, 1, 1032, zeilen[i].trim(), 0);
                }
            }
            zeilen = B2Utils.getWrappedString2(zl.data.zaehlbemerkung2.toString().replaceAll("[\\s\\s]+", " "), colInv[3], getFont(1032));
            for (int i = 0; i < zeilen.length; i++) {
                if (zeilen[i].trim().length() > 0) {
                    peInvData.down(40);
                    peInvData.put(3, 1, 1032, zeilen[i].trim(), 0);
                }
            }
            peInvData.down(40);
        } else if (dtaRaumListe.data.status.getContent() == 3) {
            peInvData.down(30);
            peInvData.put(1, 8, 15, "keine Inventurgüter vorhanden", 0);
            peInvData.down(60);
        } else {
            peInvData.down(30);
            // Statuses 0, 1 and 2 each have a message; any other status prints no message, but the
            // room remark still follows.
            if (dtaRaumListe.data.status.getContent() == 0)
                peInvData.put(1, 8, 15, "Standort wurde nicht betreten", 0);
            else if (dtaRaumListe.data.status.getContent() == 1)
                peInvData.put(1, 8, 15, "Aufnahme wurde abgebrochen", 0);
            else if (dtaRaumListe.data.status.getContent() == 2)
                peInvData.put(1, 8, 15, "Standort war verschlossen", 0);
            peInvData.newLine();
            peInvData.put(1, 8, 15, dtaRaumListe.data.bemerkung, 0);
            peInvData.down(60);
        }
        peInvData.put(0, 1, 10, "", 0);
    }

    /**
     * Blank grid of 23 ruled rows, or 8 rows each followed by three remark lines when
     * mitPlatzBemerkungen is set.
     */
    private void buildInvLeerSeite() {
        peInvData.initialize();
        for (int i = 0; i < (mitPlatzBemerkungen ? 8 : 23); i++) {
            peInvData.down(40);
            peInvData.putHLine(1, 1, 3);
            peInvData.putHLine(3, 1, 3);
            peInvData.putHLine(5, 1, 3);
            peInvData.putHLine(7, 1, 3);
            peInvData.putHLine(9, 1, 3);
            peInvData.putHLine(11, 2, 3);
            if (mitPlatzBemerkungen) {
                for (int j = 0; j < 3; j++) {
                    peInvData.down(50);
                    if (j == 1)
                        peInvData.put(1, 1, 12, "Bemerkung", 2);
                    peInvData.putHLine(3, 1, 3);
                }
            }
            peInvData.down(40);
        }
        peInvData.put(0, 1, 10, "", 0);
    }

    /**
     * Incrementing seite before buildKopf makes the header show the new number, and updating
     * lastPage keeps the total in step.
     */
    private void initializePage() throws ServiceException {
        peSeite.initialize();

        peSeite.down(40);

        seite++;
        lastPage.setString("" + seite);
        buildKopf();
        peSeite.put(0, peKopf);
        peSeite.down(peKopf.getHeight());
    }

    /**
     * Footers are optional because page breaks inside a room close their pages without one.
     */
    private void finalizePage(boolean mitFuss) {
        if (mitFuss) {
            buildFuss();
            peSeite.down(getNutzHoehe() - peSeite.getHeight() - peFuss.getHeight());
            peSeite.put(0, peFuss);
        }

        collectPage(peSeite);
    }

    /**
     * Looks the building up with the user's manHH, not the round's; a missing entry gives an empty
     * designation, and a long one is cut to one line with "...".
     */
    private String getGebaeude(String gebaeude) throws Exception {
        DtaGebaeude d = dc.cacheManager.get(GebaeudeCache.class).get(KeyConverter.getGebaudeKey(dc.user.getManHH(), gebaeude));
        if (d != null) {
            return B2Utils.getWrappedString(d.data.bezeichnung.toString().trim(), 1160, getFont(13), "...")[0];
        } else {
            return "";
        }
    }

    private String getEtage(String gebaeude, String etage) throws Exception {
        DtaEtage d = dc.cacheManager.get(EtageCache.class).get(KeyConverter.getEtageKey(dc.user.getManHH(), gebaeude, etage));
        if (d != null) {
            return B2Utils.getWrappedString(d.data.bezeichnung.toString().trim(), 1160, getFont(13), "...")[0];
        } else {
            return "";
        }
    }

    private String getRaum(String gebaeude, String etage, String raum) throws Exception {
        DtaRaum d = dc.cacheManager.get(RaumCache.class).get(KeyConverter.getRaumKey(dc.user.getManHH(), gebaeude, etage, raum));
        if (d != null) {
            return B2Utils.getWrappedString(d.data.bezeichnung.toString().trim(), 1160, getFont(13), "...")[0];
        } else {
            return "";
        }
    }


    /**
     * Left margin 150 and bottom margin 50; top and right are 0, and the top spacing comes from
     * the down(40) in each page start.
     */
    @Override
    public int getRandLinks() {
        return 150;
    }

    @Override
    public int getRandOben() {
        return 0;
    }

    @Override
    public int getRandRechts() {
        return 0;
    }

    @Override
    public int getRandUnten() {
        return 50;
    }

    /**
     * Custom font codes: 8 is plain 7pt, 1032 is italic 10pt for remarks, and 1118, 1120 and 1122
     * are the barcode font at 18, 20 and 22pt; all sizes are multiplied by getScale and other
     * codes go to the base class.
     */
    @Override
    public Font getFont(int i) {
        if (i == 8) {
            return new Font("Dialog", Font.PLAIN, (int) (7.0F * getScale()));
        } else if (i == 1032) {
            return new Font("Dialog", Font.ITALIC, (int) (10.0F * getScale()));
        } else if (i == 1122) {
            return Methods2.getBarcodeFont().deriveFont(Font.PLAIN, (int) (22.0F * getScale()));
        } else if (i == 1120) {
            return Methods2.getBarcodeFont().deriveFont(Font.PLAIN, (int) (20.0F * getScale()));
        } else if (i == 1118) {
            return Methods2.getBarcodeFont().deriveFont(Font.PLAIN, (int) (18.0F * getScale()));
        } else {
            return super.getFont(i);
        }
    }

}
