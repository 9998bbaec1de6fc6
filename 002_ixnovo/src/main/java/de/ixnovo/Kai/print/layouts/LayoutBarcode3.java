/*
 * Lays out and paginates sheets of inventory, location or asset labels from a label type (paper
 * size, margins, grid) and a set of label positions. A page element divides the printable area
 * into label columns separated by gap columns; a nested label element holds the texts, barcodes
 * and QR images of one label. The numbers to print come from one of four sources chosen by the
 * constructor: a start number plus count, an inventory query by secondary key, a given collection
 * of numbers, or a batch query by operation code. preparePrint resets the run state and then calls
 * preparePrintBarcode, which pulls each number through nextNum, resolves its record and places one
 * label, or two when duplicates are on, before handing each full page to collectPage. When room
 * sorting is on, a location label is placed before the first label of every new building, floor
 * and room combination.
 */
package de.ixnovo.Kai.print.layouts;

import de.ixnovo.Basics.B2Convert;
import de.ixnovo.Basics.B2ProgressBar;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.Methods2;
import de.ixnovo.Kai.PojoConverter;
import de.ixnovo.Kai.cache.EtageCache;
import de.ixnovo.Kai.cache.EtiPosCache;
import de.ixnovo.Kai.cache.GebaeudeCache;
import de.ixnovo.Kai.cache.RaumCache;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.client.KaiClient;
import de.ixnovo.Kai.client.barcodes.BarcodeModes;
import de.ixnovo.Kai.client.freeitemsdef.FidMethods;
import de.ixnovo.Kai.client.inventar.CtrlInventar;
import de.ixnovo.Kai.data.DtaEtage;
import de.ixnovo.Kai.data.DtaEtiLay;
import de.ixnovo.Kai.data.DtaEtiPos;
import de.ixnovo.Kai.data.DtaEtiTyp;
import de.ixnovo.Kai.data.DtaGebaeude;
import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.Kai.data.DtaInvPKey;
import de.ixnovo.Kai.data.DtaInvSKey01;
import de.ixnovo.Kai.data.DtaMandant;
import de.ixnovo.Kai.data.DtaRaum;
import de.ixnovo.Kai.data.DtaRaumPKey;
import de.ixnovo.Kai.formatter.IInvNumFormatter;
import de.ixnovo.Kai.formatter.InvNumFormatterFactory;
import de.ixnovo.Kai.freeItems.FreeItem;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.utils.comparator.DtaInvGebaeudeEtageRaumComparator;
import de.ixnovo.halloServer.messages.B3MessageQryRequest;
import de.ixnovo.halloServer.messages.B3MessageQryResponse;
import de.ixnovo.javaPrint.B2Constants;
import de.ixnovo.javaPrint.B2Context;
import de.ixnovo.javaPrint.B2LayoutDef;
import de.ixnovo.javaPrint.B2PaperElement;

import java.awt.Font;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

/**
 * Page layout for label printing; instances hold per-run state, so preparePrint must run before
 * each layout pass.
 */
public class LayoutBarcode3 extends B2LayoutDef implements B2Constants {
    /**
     * Page-wide grid whose label columns sit at even indices and gap columns at odd indices, hence
     * the colCount*2 addressing.
     */
    private B2PaperElement peSeite;
    /**
     * Reusable element for one label, cleared before each label; it has one unit-wide column per
     * unit of the first label column's width, so position x values address single units.
     */
    private B2PaperElement peEtikett;

    /**
     * Start number and count as given to the constructor; preparePrint copies them into num and
     * countCodes, which nextNum then changes while generating numbers.
     */
    private String startNum;
    private int startCountCodes;

    /**
     * One-based start cell on the first sheet; values below 1 are clamped to the first row or
     * column.
     */
    private int startcol;
    private int startrow;

    private DtaEtiTyp dtaEtiTyp;
    private String num;
    private int countCodes;
    /**
     * Number of nextNum calls in the current run, sent as the progress value.
     */
    private int counter;
    private DialogController dc;
    /**
     * Iterator over the numbers still to print; null until nextNum builds it, unless a collection
     * of numbers was given.
     */
    private Iterator<String> nummern;
    /**
     * Numbers given to the collection constructor, kept so preparePrint can build a fresh sorted
     * iterator for each run.
     */
    private Collection<String> nummernQuelle;
    /**
     * Paged query request, set only by the secondary-key and batch constructors; its token carries
     * the paging position between calls.
     */
    private B3MessageQryRequest req;
    private B3MessageQryResponse resp;
    /**
     * When true, each number gets a second label, either beside the original (even column count)
     * or below it.
     */
    private boolean duplikate;
    /**
     * When true, the sequential source repeats the start number instead of incrementing it, and
     * room sorting is bypassed.
     */
    private boolean gleicheBarcodeNummern = false;
    /**
     * Fonts in order of first use; their one-based positions are the font numbers passed to the
     * page elements.
     */
    private ArrayList<Font> fontList = new ArrayList<>();
    /**
     * Maps a font description key to its one-based position in fontList.
     */
    private Map<String, Integer> fontKeyPositionMap = new HashMap<>();
    private BarcodeModes barcodeMode;

    /**
     * Enables ordering inventory labels by building, floor and room and placing a location label
     * at each change.
     */
    private boolean raumSortiert = false;
    /**
     * True until the first nextNum call of a run, which builds the number list.
     */
    private boolean bFirst = true;
    /**
     * Starts a new page for each location label unless the current page is still empty.
     */
    private boolean raumNextPage;
    /**
     * Location of the last printed location label; null forces a location label for the first
     * inventory record.
     */
    private String lastGebaeude = null;
    private String lastEtage = null;
    private String lastRaum = null;
    /**
     * External widths of the building, floor and room key fields, used to split a location barcode
     * into its three parts.
     */
    private int lenGebaeude = 0;
    private int lenEtage = 0;
    private int lenRaum = 0;

    /**
     * Inventory records by trimmed number; when set, getInventar reads from it instead of querying
     * the connection.
     */
    private Map<String, DtaInv> inventarCache = null;

    private B2ProgressBar sender;

    /**
     * Operation code for the batch query; when null, queries use the operation code IQRY.
     */
    private String stapelOpCode = null;
    private Map<String,DtaEtiPos> positionenMap;
    /**
     * Passed through to the text calculation for inventory labels; the shortened constructors set
     * it to false.
     */
    private boolean etiTest;

    /**
     * Main constructor that all others delegate to; it only stores settings, while the number
     * source is set by the callers afterwards.
     */
    public LayoutBarcode3(B2ProgressBar sender, DtaEtiTyp dtaEtiTyp, Map<String,DtaEtiPos> positionenMap, String startNum, int startCountCodes, int startcol, int startrow,
                          boolean duplikate, boolean gleicheBarcodeNummern, BarcodeModes barcodeMode, boolean raumSortiert, boolean raumNextPage, boolean etiTest) {
        this.dc = DialogController.getInstance();
        this.gleicheBarcodeNummern = gleicheBarcodeNummern;
        this.dtaEtiTyp = dtaEtiTyp;
        this.startNum = startNum;
        this.startCountCodes = startCountCodes;
        this.startcol = startcol;
        this.startrow = startrow;
        this.duplikate = duplikate;
        this.barcodeMode = barcodeMode;
        this.raumNextPage = raumNextPage;
        this.raumSortiert = raumSortiert;
        DtaRaumPKey dtaRaumPKey = new DtaRaumPKey();
        // A fresh room key is created only to read the external length of each of its key fields.
        lenGebaeude = dtaRaumPKey.etageKey.gebaeudeKey.gebaeude.extLen();
        lenEtage = dtaRaumPKey.etageKey.etage.extLen();
        lenRaum = dtaRaumPKey.raum.extLen();
        this.sender = sender;
        this.positionenMap = positionenMap;
        this.etiTest=etiTest;
    }

    /**
     * Sequential-number variant that reads the label positions of the given layout from the
     * position cache.
     */
    public LayoutBarcode3(B2ProgressBar sender, DtaEtiTyp dtaEtiTyp, DtaEtiLay dtaEtiLay, String startNum, int startCountCodes,
                          int startcol, int startrow, boolean duplikate, boolean gleicheBarcodeNummern, BarcodeModes barcodeMode,
                          boolean raumSortiert, boolean raumNextPage) {
        this(sender,dtaEtiTyp, DialogController.getInstance().cacheManager.get(EtiPosCache.class).getAll(dtaEtiLay.pKey),
                startNum,startCountCodes,startcol,startrow,duplikate,gleicheBarcodeNummern,barcodeMode,raumSortiert,raumNextPage,false);
    }

    /**
     * Variant that prints all inventory records matching the given secondary key, loaded page by
     * page in nextNum.
     */
    public LayoutBarcode3(B2ProgressBar sender, DtaEtiTyp papierLayout, DtaEtiLay dtaEtiLay, DtaInvSKey01 invSKey, int startcol, int startrow,
                          boolean duplikate, boolean gleicheBarcodeNummern, BarcodeModes barcodeMode, boolean raumSortiert, boolean raumNextPage) {
        this(sender,papierLayout,
                DialogController.getInstance().cacheManager.get(EtiPosCache.class).getAll(dtaEtiLay.pKey),null,0,
                startcol,startrow,duplikate,gleicheBarcodeNummern,barcodeMode,raumSortiert,raumNextPage,false);

        // The request is filled here but sent only on the first nextNum call.
        req = MessageFactory.newQryReq(MessageFactory.qryInvReq);
        req.sKey.copyFrom(invSKey);
    }

    /**
     * Variant for an explicit list of numbers, optionally with records preloaded in inventarCache
     * to avoid per-number lookups.
     */
    public LayoutBarcode3(B2ProgressBar sender, DtaEtiTyp papierLayout, DtaEtiLay dtaEtiLay, Collection<String> nummern,
                          Map<String, DtaInv> inventarCache, int startcol, int startrow, boolean duplikate,
                          boolean gleicheBarcodeNummern, BarcodeModes barcodeMode, boolean raumSortiert, boolean raumNextPage) {
        this(sender,papierLayout,
                DialogController.getInstance().cacheManager.get(EtiPosCache.class).getAll(dtaEtiLay.pKey),null,0,
                startcol,startrow,duplikate,gleicheBarcodeNummern,barcodeMode,raumSortiert,raumNextPage,false);

        // Numbers are printed in sorted order; preparePrint rebuilds this iterator from
        // nummernQuelle.
        this.nummern = nummern.stream().sorted().iterator();
        this.nummernQuelle = nummern;
        sender.setProgressRange(0,nummern.size());
        this.inventarCache = inventarCache;
    }

    /**
     * Variant that prints the records returned by the batch query named by stapelOpCode, keyed by
     * the user's current client and accounting area.
     */
    public LayoutBarcode3(B2ProgressBar sender, DtaEtiTyp papierLayout, DtaEtiLay dtaEtiLay, String stapelOpCode, int startcol,
                          int startrow, boolean duplikate, boolean gleicheBarcodeNummern, BarcodeModes barcodeMode,
                          boolean raumSortiert, boolean raumNextPage) {
        this(sender,papierLayout,
                DialogController.getInstance().cacheManager.get(EtiPosCache.class).getAll(dtaEtiLay.pKey),null,0,
                startcol,startrow,duplikate,gleicheBarcodeNummern,barcodeMode,raumSortiert,raumNextPage,false);

        this.stapelOpCode = stapelOpCode;
        // Uses the batch request type; nextNum later sends it with stapelOpCode as the operation
        // code.
        req = MessageFactory.newQryReq(MessageFactory.qryInvStapelReq);
        req.sKey.copyFrom(dc.user.getManHH());
    }

    /**
     * Uses font number 1, the first font registered through getDynamicFont.
     */
    public B2Context getInitialContext() {
        return new B2Context(getFont(1));
    }

    /**
     * Paper orientation value "H" selects portrait; any other value selects landscape.
     */
    public int getOrientation() {
        return (dtaEtiTyp.data.papierausrichtung.getContent().equals("H")) ? java.awt.print.PageFormat.PORTRAIT : java.awt.print.PageFormat.LANDSCAPE;
    }

    public void analyseLine(String zeile) {
    }

    /**
     * Resets the counters, iterators, last location and query paging position, so each call lays
     * out the whole job again from its start.
     */
    public void preparePrint() throws Exception {
        num = startNum;
        countCodes = startCountCodes;

        counter = 0;
        resp = null;
        bFirst = true;
        lastGebaeude = null;
        lastEtage = null;
        lastRaum = null;
        // Rebuilds a fresh sorted iterator, because the previous run used up the old one.
        nummern = (nummernQuelle != null) ? nummernQuelle.stream().sorted().iterator() : null;
        if (req != null) {
            // Takes the token of a newly created request so the query restarts from the first page
            // instead of continuing after the previous run's last page.
            req.token.copyFrom(MessageFactory.newQryReq(stapelOpCode != null ? MessageFactory.qryInvStapelReq : MessageFactory.qryInvReq).token);
        }
        // A blank start number is rejected, while null is allowed because the query and collection
        // sources start without one.
        if (num != null && num.trim().length() == 0) throw new Exception("Keine Inventar-Nummer angegeben.");

        preparePrintBarcode();
    }

    /**
     * Returns the record for the current number, from inventarCache when present, otherwise from
     * the connection using the user's client key; null means not found.
     */
    private DtaInv getInventar(String nummer) {
        if (inventarCache != null) {
            // Cache keys are stored trimmed, so the number is trimmed before lookup.
            return inventarCache.get(nummer.trim());
        } else {
            DtaInvPKey dtaInvPKey = new DtaInvPKey();
            dtaInvPKey.manHH.copyFrom(dc.user.getManHH());
            // The key is built from the current number in num.
            dtaInvPKey.nummer.fromExternalString(getNum());
            return CtrlInventar.getInventar(dc.con, dtaInvPKey);
        }
    }

    /**
     * Computes the page grid, then loops over the numbers and places labels cell by cell, filling
     * each column top to bottom before moving right and starting a new page when all columns are
     * used.
     */
    public void preparePrintBarcode() throws Exception {
        papierHoehe = dtaEtiTyp.data.papierhoehe.getContent();
        papierBreite = dtaEtiTyp.data.papierbreite.getContent();

        // Printable label area is the paper size minus both margins in each direction.
        int etiktettenBereichSpalten = dtaEtiTyp.data.papierbreite.getContent() - dtaEtiTyp.data.papierrandlinks.getContent() -
                dtaEtiTyp.data.papierrandrechts.getContent();
        int etiktettenBereichZeilen = dtaEtiTyp.data.papierhoehe.getContent() - dtaEtiTyp.data.papierrandoben.getContent() -
                dtaEtiTyp.data.papierrandunten.getContent();

        ArrayList<Integer> colums = new ArrayList<>();
        ArrayList<Integer> rows = new ArrayList<>();

        // Column and row parity decides where duplicates go and whether the end-of-page special
        // case applies.
        boolean spaltenGerade = dtaEtiTyp.data.anzahlspalten.getContent() % 2 == 0;
        boolean zeilenGerade = dtaEtiTyp.data.anzahlzeilen.getContent() % 2 == 0;

        int verbraucht = 0;

        // Etiktettenspaltenabstand zunächst abziehen
        BigDecimal bg = new BigDecimal(etiktettenBereichSpalten - (dtaEtiTyp.data.etikettenspaltenabstand.getContent() *
                (dtaEtiTyp.data.anzahlspalten.getContent() - 1)));

        // Splits the remaining width over the remaining columns so rounding leftovers spread out;
        // e.g. 196 units over 3 columns gives 65, then 131/2 rounded half up to 66, then 65,
        // summing exactly to 196. The gap width is inserted after every column but the last.
        for (int i = 0; i < dtaEtiTyp.data.anzahlspalten.getContent(); i++) {
            // The scale of an integer BigDecimal is zero, so divide with rounding mode 4
            // (ROUND_HALF_UP) yields a whole number.
            BigDecimal column = bg.subtract(new BigDecimal(verbraucht)).divide(new BigDecimal(dtaEtiTyp.data.anzahlspalten.getContent() - i), 4);
            verbraucht += column.intValue();
            colums.add(column.intValue());
            if (i < (dtaEtiTyp.data.anzahlspalten.getContent() - 1)) {
                colums.add(dtaEtiTyp.data.etikettenspaltenabstand.getContent());
            }
        }
        // Column widths and gaps alternate, e.g. [65, 2, 66, 2, 65] for three columns with gap 2.
        int[] columDef = new int[colums.size()];
        for (int i = 0; i < colums.size(); i++) {
            columDef[i] = colums.get(i);
        }
        // Row pitch is the label height plus the row gap; e.g. 277 units of height, 8 rows and gap
        // 3 give (277 - 21) / 8 + 3 = 35.
        float eh = ((float) (etiktettenBereichZeilen - dtaEtiTyp.data.etikettenzeilenabstand.getContent() * (dtaEtiTyp.data.anzahlzeilen.getContent() - 1))) / dtaEtiTyp.data.anzahlzeilen.getContent() +
                dtaEtiTyp.data.etikettenzeilenabstand.getContent();

        // Row i starts at pitch times i rounded, e.g. 0, 35, 70, and so on.
        for (int i = 0; i < dtaEtiTyp.data.anzahlzeilen.getContent(); i++) {
            rows.add(Math.round(eh * i));
        }

        peSeite = new B2PaperElement(this, columDef);

        // Every label uses the first column's width as its internal column count, even when later
        // columns were rounded one unit wider.
        int [] spaltenAufDemEtikett = new int[columDef[0]];
        for (int i=0;i<columDef[0];i++) {
            spaltenAufDemEtikett[i]=1;
        }

        peEtikett = new B2PaperElement(this, spaltenAufDemEtikett);

        // Converts the one-based start cell to zero-based counters.
        int colCount = Math.max(startcol - 1, 0);
        int rowCount = Math.max(startrow - 1, 0);
        int standortCol = 0;
        int standortRow = 0;

        peSeite.initialize();

        int anzahlDuplikate = 0;

        // anzahlDuplikate is the highest inner-loop index: 0 for one label per number, 1 for
        // original plus duplicate.
        if (duplikate) {
            anzahlDuplikate = 1;
        }

        // A layout without positions would produce only empty labels, so it is rejected before any
        // page is built.
        if (positionenMap.isEmpty()) {
            throw new Exception("Etikettenformat enthält keine Positionen");
        }

        boolean printRaumEtikett = false;
        // While a location label is pending the same number is processed again without advancing,
        // so the location label is followed by the label of the number that triggered it.
        while (printRaumEtikett || nextNum()) {
            DtaInv dtaInv = null;
            DtaRaum dtaRaum = null;
            Map<String, FreeItem> mFi = null;

            printRaumEtikett = false;

            // Inventory mode resolves the record and decides whether a location label is due;
            // unknown numbers get an empty record with just the key.
            if (barcodeMode == BarcodeModes.INVENTAR) {
                dtaInv = getInventar(getNum());

                // A missing record still yields labels, built from an empty record carrying only
                // the client key and the number.
                if (dtaInv == null) {
                    DtaInvPKey dtaInvPKey = new DtaInvPKey();
                    dtaInvPKey.manHH.copyFrom(dc.user.getManHH());
                    dtaInvPKey.nummer.fromExternalString(getNum());
                    dtaInv = new DtaInv();
                    dtaInv.pKey.copyFrom(dtaInvPKey);
                }

                // Any change of building, floor or room against the last location label, or no
                // label yet, triggers a new location label.
                if (raumSortiert && (lastGebaeude == null || lastEtage == null || lastRaum == null ||
                        !dtaInv.data.gebaeude.getContent().equals(lastGebaeude) ||
                        !dtaInv.data.etage.getContent().equals(lastEtage) ||
                        !dtaInv.data.raum.getContent().equals(lastRaum))) {
                    printRaumEtikett = true;
                }

                // Loads the record's free items for the text formulas; a failure is logged and
                // stops the print.
                try {
                    mFi = FidMethods.getFreeItems(DialogController.getInstance().cacheManager, dtaInv, null);
                } catch (Exception e) {
                    B2Protocol.getInstance().error(e);
                    throw new RuntimeException(e);
                }
            } else if (barcodeMode == BarcodeModes.STANDORT) {
                DtaRaumPKey dtaRaumPKey = new DtaRaumPKey();
                // A location barcode is brought to the combined field width and cut into
                // fixed-width building, floor and room parts.
                String barcode = B2Convert.fill(getNum(), lenGebaeude + lenEtage + lenRaum);
                String gebaeude = barcode.substring(0, lenGebaeude);
                String etage = barcode.substring(lenGebaeude, lenGebaeude + lenEtage);
                String raum = barcode.substring(lenGebaeude + lenEtage);
                dtaRaumPKey.raum.fromExternalString(raum);
                dtaRaumPKey.etageKey.etage.fromExternalString(etage);
                dtaRaumPKey.etageKey.gebaeudeKey.gebaeude.fromExternalString(gebaeude);
                dtaRaumPKey.etageKey.gebaeudeKey.manHH.copyFrom(dc.user.getManHH());

                // The most specific non-empty part decides the level: room from the room cache,
                // otherwise floor or building, whose name and foreign key are copied into a room
                // record; unknown entries fall back to a room record holding only the parsed key.
                if (!dtaRaumPKey.raum.isContentEmpty()) {
                    dtaRaum = dc.cacheManager.get(RaumCache.class).get(dtaRaumPKey);
                    if (dtaRaum == null) {
                        dtaRaum = new DtaRaum();
                        dtaRaum.pKey.copyFrom(dtaRaumPKey);
                    }
                } else if (!dtaRaumPKey.etageKey.etage.isContentEmpty()) {
                    // A floor-level code is represented as a room record whose key has an empty
                    // room part.
                    dtaRaum = new DtaRaum();

                    DtaEtage dtaEtage = dc.cacheManager.get(EtageCache.class).get(dtaRaumPKey.etageKey);

                    if (dtaEtage != null) {
                        dtaRaum.pKey.etageKey.copyFrom(dtaEtage.pKey);
                        dtaRaum.data.bezeichnung.copyFrom(dtaEtage.data.bezeichnung);
                        dtaRaum.data.fremdschluessel.copyFrom(dtaEtage.data.fremdschluessel);
                    } else {
                        dtaRaum.pKey.copyFrom(dtaRaumPKey);
                    }
                } else {
                    dtaRaum = new DtaRaum();

                    DtaGebaeude dtaGebaeude = dc.cacheManager.get(GebaeudeCache.class).get(dtaRaumPKey.etageKey.gebaeudeKey);

                    if (dtaGebaeude != null) {
                        dtaRaum.pKey.etageKey.gebaeudeKey.copyFrom(dtaGebaeude.pKey);
                        dtaRaum.data.bezeichnung.copyFrom(dtaGebaeude.data.bezeichnung);
                        dtaRaum.data.fremdschluessel.copyFrom(dtaGebaeude.data.fremdschluessel);
                    } else {
                        dtaRaum.pKey.copyFrom(dtaRaumPKey);
                    }
                }
            } else if (barcodeMode == BarcodeModes.ANLAGE) {
            }

            // Runs once for the original and, with duplicates on, once more for the duplicate.
            for (int i = 0; i <= anzahlDuplikate; i++) {
                // When the column is full, move to the top of the next column; with duplicates
                // beside originals the next column already holds duplicates, so one more column is
                // skipped.
                if (rowCount >= dtaEtiTyp.data.anzahlzeilen.getContent()) {
                    rowCount = 0;
                    colCount++;

                    // With an even column count and duplicates, columns are used in pairs:
                    // originals left, duplicates right.
                    if (spaltenGerade&&duplikate) {
                        colCount++;
                    }
                }

                // Starts a new page when all columns are used, or when a location label must begin
                // a page and the current page is not empty; the duplicate pass is excluded so a
                // location label and its companion cell stay on one page.
                if (colCount >= dtaEtiTyp.data.anzahlspalten.getContent() ||
                        ((rowCount > 0 || colCount > 0) && printRaumEtikett && raumNextPage && !((duplikate && i > 0)))) {
                    collectPage(peSeite);
                    peSeite.initialize();
                    colCount = 0;
                    rowCount = 0;
                }

                // Cleared for every cell, including the blank companion cell of a location label.
                peEtikett.initialize();

                // A location label takes all cells of its pass; the text is placed only on the
                // last pass, into the cell recorded on the first pass, so with duplicates the
                // second cell stays blank.
                if (printRaumEtikett) {
                    if (i == 0) {
                        standortCol = colCount;
                        standortRow = rowCount;
                    }

                    // On the last pass, a location label landing in the bottom-right cell of a
                    // multi-cell sheet would be the sheet's final label with its number only on
                    // the next sheet.
                    if (i == anzahlDuplikate) {
                        // In that case the page is closed and the loop ends via continue with
                        // printRaumEtikett still true, so the outer loop re-processes the same
                        // number and places the location label on the fresh page.
                        if (rowCount == (dtaEtiTyp.data.anzahlzeilen.getContent() -  1) &&
                                colCount == (dtaEtiTyp.data.anzahlspalten.getContent() - 1) && dtaEtiTyp.data.anzahlzeilen.getContent() != 1 &&
                                dtaEtiTyp.data.anzahlspalten.getContent() != 1)
                        {
                            collectPage(peSeite);
                            peSeite.initialize();
                            colCount = 0;
                            rowCount = 0;
                            printRaumEtikett = true;
                            continue;
                        }

                        // Records the location now placed, so the next pass over this number sees
                        // no change and prints the actual inventory label.
                        lastGebaeude = dtaInv.data.gebaeude.getContent();
                        lastEtage = dtaInv.data.etage.getContent();
                        lastRaum = dtaInv.data.raum.getContent();

                        DtaEtiPos dtaEtiPos = new DtaEtiPos();
                        dtaEtiPos.data.schrift.fromExternalString("Arial");
                        dtaEtiPos.data.groesse.fromExternalString("8");
                        dtaEtiPos.data.fett.setContent(true);

                        // Location labels always use bold Arial size 8, registered like any other
                        // font.
                        int font = getDynamicFont(dtaEtiPos);

                        int align = 2;

                        StringBuffer text = new StringBuffer();

                        // Builds building, building-floor or building-floor-room, e.g. A-02-115,
                        // depending on which parts are filled; a record without building prints
                        // "ohne Standort".
                        if (dtaInv.data.gebaeude.isContentEmpty()) {
                            text.append("ohne Standort");
                        } else {
                            text.append(dtaInv.data.gebaeude.getContent().trim());

                            if (!dtaInv.data.etage.isContentEmpty()) {
                                text.append("-");
                                text.append(dtaInv.data.etage.getContent().trim());

                                if (!dtaInv.data.raum.isContentEmpty()) {
                                    text.append("-");
                                    text.append(dtaInv.data.raum.getContent().trim());
                                }
                            }
                        }

                        // Vertically placed at half the row pitch and spanning the label's full
                        // width.
                        peEtikett.setPosition(Math.round(eh) / 2);
                        peEtikett.put(0, spaltenAufDemEtikett.length - 1, font, text.toString(), align);

                        peSeite.setPosition(rows.get(standortRow));
                        peSeite.put(standortCol*2, peEtikett);
                    } else if (dtaEtiTyp.data.anzahlzeilen.getContent() == 1 && dtaEtiTyp.data.anzahlspalten.getContent() == 1)
                    {
                        // On a one-cell sheet the first pass of a duplicated location label skips
                        // the counter advance, so the location label uses one cell instead of two.
                        continue;
                    }
                } else {
                    // Places every configured position of the layout, each at its own y and x
                    // coordinates and width on the label.
                    for (DtaEtiPos dtaEtiPos : positionenMap.values()) {
                        peEtikett.setPosition(dtaEtiPos.pKey.ypos.getContent());
                        int font = getDynamicFont(dtaEtiPos);

                        int align;
                        // Maps the stored alignment 0, 1 and any other value to the page-element
                        // alignment codes 0, 2 and 1.
                        if (dtaEtiPos.data.ausrichtung.getContent() == 0) {
                            align = 0;
                        } else if (dtaEtiPos.data.ausrichtung.getContent() == 1) {
                            align = 2;
                        } else {
                            align = 1;
                        }

                        String text = null;

                        // Text comes from the position's formula, evaluated per mode; the i > 0
                        // argument tells the formula whether this is the duplicate label.
                        if (barcodeMode == BarcodeModes.INVENTAR) {
                            Buchungskreis buckr = KaiClient.getInstance().getServiceProvider().getMandantenService().
                                    getBuchungskreis(dc.user.getUser(), dtaInv.pKey.manHH.getMandant(), dtaInv.pKey.manHH.getBucKr());
                            DtaMandant dtaMandant = PojoConverter.convertToDataGroup(KaiClient.getInstance().getServiceProvider().getMandantenService().
                                    getBuchungskreisParams(dc.user.getUser(), buckr), DtaMandant.class);

                            // Client parameters are fetched from the record's own client and
                            // accounting area for every position of every label.
                            text = Methods.berechneTextFuerBarcode(dtaInv, dtaMandant, mFi, dc.user.getID().getContent().trim(),
                                            dtaEtiPos.data.formel.getContent().trim(), getNum(), (i > 0), etiTest).trim();
                        } else if (barcodeMode == BarcodeModes.STANDORT) {
                            Buchungskreis buckr = KaiClient.getInstance().getServiceProvider().getMandantenService().
                                    getBuchungskreis(dc.user.getUser(), dtaRaum.pKey.etageKey.gebaeudeKey.manHH.getMandant(), dtaRaum.pKey.etageKey.gebaeudeKey.manHH.getBucKr());
                            DtaMandant dtaMandant = PojoConverter.convertToDataGroup(KaiClient.getInstance().getServiceProvider().getMandantenService().
                                    getBuchungskreisParams(dc.user.getUser(), buckr), DtaMandant.class);

                            text = Methods.berechneTextFuerBarcode(dtaRaum, dtaMandant, dc.user.getID().getContent().trim(),
                                    dtaEtiPos.data.formel.getContent(), getNum(), (i > 0));
                        } else if (barcodeMode == BarcodeModes.ANLAGE) {
                            DtaMandant dtaMandant = PojoConverter.convertToDataGroup(dc.user.getBuckrParams(), DtaMandant.class);

                            text = Methods.berechneTextFuerBarcode(dtaMandant, dc.user.getID().getContent().trim(),
                                    dtaEtiPos.data.formel.getContent().trim(), getNum(), (i > 0));
                        }

                        // A QR-Code position is rendered as a square image whose side is the
                        // position width.
                        if (dtaEtiPos.data.schrift.getContent().trim().equals("QR-Code")) {
                            peEtikett.put(dtaEtiPos.pKey.xpos.getContent(), dtaEtiPos.data.breite.getContent(), dtaEtiPos.data.breite.getContent(),B2Utils.getQRImage(dtaEtiPos.data.breite.getContent(), text));
                        } else {
                            if (!dtaEtiPos.data.schrift.getContent().trim().equals("Barcode")) {
                                // Plain text is cut to the first line that fits the position width
                                // in the chosen font, with "..." appended when shortened.
                                text = B2Utils.getWrappedString(text.trim(),dtaEtiPos.data.breite.getContent(),getFont(font), "...")[0];
                            } else {
                                // Barcode-font text is framed by asterisks.
                                text = "*" + text + "*";
                            }

                            peEtikett.put(dtaEtiPos.pKey.xpos.getContent(), dtaEtiPos.data.breite.getContent(), font, text, align);
                        }
                    }

                    // Places the finished label at its row offset and its label column index.
                    peSeite.setPosition(rows.get(rowCount));
                    peSeite.put(colCount*2, peEtikett);
                }

                // Advances to the next cell: side-by-side duplicates go right for the duplicate
                // and back left one row down afterwards; otherwise the next cell is below.
                if (duplikate&&spaltenGerade) {
                    if (i == 0) {
                        colCount++;
                    } else {
                        colCount--;
                        rowCount++;
                    }
                } else {
                    rowCount++;
                }

                // Spezialfall drucken
                if (i==1&&!spaltenGerade && !zeilenGerade&&colCount >= (dtaEtiTyp.data.anzahlspalten.getContent() - 1) && (rowCount+1) >= dtaEtiTyp.data.anzahlzeilen.getContent()) {
                    // With duplicates stacked in one column and an odd-by-odd grid, the single
                    // cell left at the bottom of the last column is skipped, so the next original
                    // and duplicate pair starts together on a new page.
                    rowCount++;
                }
            }
        }

        // Emits the last page, including a partly filled one.
        collectPage(peSeite);
    }

    /**
     * Returns the one-based font number for the position's typeface, size, bold and italic
     * settings, creating and registering the font on first use.
     */
    private int getDynamicFont(DtaEtiPos dtaEtiPos) {
        // Positions with identical font settings share the same key and therefore one Font
        // instance.
        String fontKey = dtaEtiPos.data.schrift.toString() + "-" + dtaEtiPos.data.groesse.toString() + "-" + dtaEtiPos.data.fett.toString() + "-" + dtaEtiPos.data.kursiv.toString();

        if (!fontKeyPositionMap.containsKey(fontKey)) {
            // Style starts at PLAIN (0), adds 1 for bold and 2 for italic, matching Font.BOLD and
            // Font.ITALIC, so bold italic is 3.
            int fontStyle = Font.PLAIN;

            if (dtaEtiPos.data.fett.isTrue()) {
                fontStyle++;
            }

            if (dtaEtiPos.data.kursiv.isTrue()) {
                fontStyle = fontStyle + 2;
            }

            Font font;

            if (dtaEtiPos.data.schrift.getContent().trim().equals("Barcode")) {
                font = Methods2.getBarcodeFont().deriveFont(fontStyle, (int) (dtaEtiPos.data.groesse.getContent() * getScale()));
            } else {
                font = new Font(dtaEtiPos.data.schrift.getContent().trim(), fontStyle, (int) (dtaEtiPos.data.groesse.getContent() * getScale()));
            }

            fontList.add(font);
            // Stores the list size after adding, giving one-based numbers; getFont subtracts 1 to
            // read the list.
            fontKeyPositionMap.put(fontKey, fontList.size());
        }

        return fontKeyPositionMap.get(fontKey);
    }

    @Override
    public Font getFont(int i) {
        // Expects the one-based number produced by getDynamicFont.
        return fontList.get(i-1);
    }

    @Override
    public int getPapierHoehe() {
        return super.getPapierHoehe();
    }

    @Override
    public int getPapierBreite() {
        return super.getPapierBreite();
    }

    public int getRandOben() {
        return dtaEtiTyp.data.papierrandoben.getContent();
    }

    public int getRandUnten() {
        return dtaEtiTyp.data.papierrandunten.getContent();
    }

    public int getRandLinks() {
        return dtaEtiTyp.data.papierrandlinks.getContent();
    }

    public int getRandRechts() {
        return dtaEtiTyp.data.papierrandrechts.getContent();
    }

    /**
     * Margins come fixed from the label type and are reported as not adjustable.
     */
    public boolean isRandKorrigierbar() {
        return false;
    }

    private String getNum() {
        return num;
    }

    /**
     * Moves num to the next number and returns false when none are left; the first call of a run
     * builds the whole number list, and every call counts progress and checks for cancellation.
     */
    private boolean nextNum() throws Exception {
        if (bFirst) {
            // Room-sorted inventory printing loads every record first and orders them by building,
            // floor and room, so labels of one location come out together.
            if (barcodeMode == BarcodeModes.INVENTAR && raumSortiert && !gleicheBarcodeNummern) {
                TreeSet<DtaInv> nummernSet = new TreeSet<>(DtaInvGebaeudeEtageRaumComparator.getInstance());

                // Explicit numbers are each looked up from the connection; missing ones are kept
                // as empty records carrying only the key.
                if (nummern != null) {
                    while (nummern.hasNext()) {
                        DtaInvPKey dtaInvPKey = new DtaInvPKey();
                        dtaInvPKey.manHH.copyFrom(dc.user.getManHH());
                        dtaInvPKey.nummer.fromExternalString(nummern.next().trim());

                        DtaInv dtaInv = CtrlInventar.getInventar(dc.con, dtaInvPKey);

                        if (dtaInv == null) {
                            dtaInv = new DtaInv();
                            dtaInv.pKey.copyFrom(dtaInvPKey);
                        }

                        nummernSet.add(dtaInv);
                    }
                } else if (req == null) {
                    // Without a query the sequential range is used: countCodes records starting at
                    // num.
                    int i = 0;

                    // The pre-increment check runs the body for i = 1 to countCodes, e.g. three
                    // times for countCodes = 3.
                    while (i++ >= 0 && i <= countCodes) {
                        IInvNumFormatter formatter = (IInvNumFormatter) InvNumFormatterFactory.getInstance().getFormatter();
                        DtaInvPKey dtaInvPKey = new DtaInvPKey();
                        dtaInvPKey.manHH.copyFrom(dc.user.getManHH());
                        dtaInvPKey.nummer.fromExternalString(num);

                        DtaInv dtaInv = CtrlInventar.getInventar(dc.con, dtaInvPKey);

                        if (dtaInv == null) {
                            dtaInv = new DtaInv();
                            dtaInv.pKey.copyFrom(dtaInvPKey);
                        }

                        nummernSet.add(dtaInv);

                        // Advances num through the configured number formatter.
                        num = formatter.incrementNumber(dtaInvPKey.nummer.toExternalString());
                    }
                } else {
                    // Query source: loads all pages and fills inventarCache, so later getInventar
                    // calls need no lookups.
                    String opCode = "IQRY";
                    inventarCache = new HashMap<>();

                    if (stapelOpCode != null) {
                        opCode = stapelOpCode;
                    }

                    resp = MessageFactory.newQryResp(MessageFactory.qryInvResp);

                    // Repeats while the call returns 0 and the page has rows; copying the response
                    // token into the request makes the next call return the following page.
                    while (dc.con.anfragen3("INVQRY", opCode, req, resp) == 0 && resp.count.getContent() != 0) {
                        req.token.copyFrom(resp.token);

                        for (int i = 0; i < resp.count.getContent(); i++) {
                            DtaInv dtaInv = (DtaInv) resp.getZeile(i).clone();
                            nummernSet.add(dtaInv);
                            inventarCache.put(dtaInv.pKey.nummer.toExternalString().trim(), dtaInv);
                        }
                    }
                }

                // Only the numbers are kept, in comparator order, for the iterator.
                ArrayList<String> sortNummern = new ArrayList<>();

                for (DtaInv dtaInv : nummernSet) {
                    sortNummern.add(dtaInv.pKey.nummer.toExternalString());
                }

                sender.setProgressRange(0, sortNummern.size());
                nummern = sortNummern.iterator();
            }

            // Unsorted sequential source: countCodes numbers starting at num, each normalised
            // through the key field's external form.
            if (nummern == null && req == null) {
                ArrayList<String> newNummern = new ArrayList<>();

                for (int i = 0; i < countCodes; i++) {
                    DtaInvPKey pKey = new DtaInvPKey();
                    pKey.nummer.fromExternalString(num);
                    newNummern.add(pKey.nummer.toExternalString());

                    // With gleicheBarcodeNummern the same number is repeated countCodes times.
                    if (!gleicheBarcodeNummern) {
                        IInvNumFormatter formatter = (IInvNumFormatter) InvNumFormatterFactory.getInstance().getFormatter();
                        num = formatter.incrementNumber(pKey.nummer.toExternalString());
                    }
                }

                sender.setProgressRange(0, newNummern.size());
                nummern = newNummern.iterator();
            } else if (nummern == null && resp == null) {
                // Unsorted query source: collects numbers in the order returned and caches their
                // records for getInventar.
                inventarCache = new HashMap<>();
                ArrayList<String> newNummern = new ArrayList<>();
                String opCode = "IQRY";

                if(stapelOpCode != null) {
                    opCode = stapelOpCode;
                }

                resp = MessageFactory.newQryResp(MessageFactory.qryInvResp);

                // Same paging scheme as the sorted query above.
                while (dc.con.anfragen3("INVQRY", opCode, req, resp) == 0 && resp.count.getContent() != 0) {
                    req.token.copyFrom(resp.token);

                    for (int i = 0; i < resp.count.getContent(); i++) {
                        DtaInv dtaInv = (DtaInv) resp.getZeile(i).clone();
                        newNummern.add(dtaInv.pKey.nummer.toExternalString());
                        inventarCache.put(dtaInv.pKey.nummer.toExternalString().trim(), dtaInv);
                    }
                }

                sender.setProgressRange(0, newNummern.size());
                nummern = newNummern.iterator();
            }
        }

        // Incremented on every call, including the final one that finds no more numbers.
        counter++;
        if (sender.isCancelled()) throw new Exception("Abbruch.");
        sender.setProgressValue(counter);

        // Later calls only advance the iterator built above.
        bFirst = false;
        // An empty or absent list ends the loop at the first call, so only the trailing
        // collectPage emits a page.
        if (nummern != null) {
            if (nummern.hasNext()) {
                num = nummern.next();
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }
}
