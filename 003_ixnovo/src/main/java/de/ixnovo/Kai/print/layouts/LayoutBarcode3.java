/*
 * Lays out and prints sheets of labels for inventories, locations or asset numbers, each
 * optionally followed by a duplicate. The public client constructors turn dialog data into a
 * layout and a search criterion, then go through a private constructor into the server
 * constructor, which loads the label type, its positions and, for numbered inventory runs, a
 * generated number list. preparePrint picks an iterator by barcode mode, derives the column and
 * row grid from the label type, and fills labels row by row within each column, flushing a page
 * when the columns run out. Fonts are created on demand and shared by a 1-based index between
 * getDynamicFont and getFont.
 */
package de.ixnovo.Kai.print.layouts;

import de.ixnovo.Basics.B2ProgressBar;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.Methods2;
import de.ixnovo.Kai.PojoConverter;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.client.KaiClient;
import de.ixnovo.Kai.client.barcodes.BarcodeModes;
import de.ixnovo.Kai.data.DtaEtiLay;
import de.ixnovo.Kai.data.DtaEtiPos;
import de.ixnovo.Kai.data.DtaEtiTyp;
import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.Kai.data.DtaInvSKey01;
import de.ixnovo.Kai.formatter.IInvNumFormatter;
import de.ixnovo.Kai.formatter.InvNumFormatterFactory;
import de.ixnovo.Kai.freeItems.FormelFunctions;
import de.ixnovo.Kai.freeItems.FreeItem;
import de.ixnovo.Kai.freeItems.FreeItemException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.EtikettenLayout;
import de.ixnovo.Kai.pojo.EtikettenPosition;
import de.ixnovo.Kai.pojo.EtikettenTyp;
import de.ixnovo.Kai.pojo.Inventar;
import de.ixnovo.Kai.pojo.Standort3;
import de.ixnovo.Kai.pojo.Suchkriterium;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.shared.enumeration.BarcodeMode;
import de.ixnovo.DataItems.B3DataGroupItem;
import de.ixnovo.halloServer.messages.B3MessageQryRequest;
import de.ixnovo.halloServer.messages.B3MessageQryResponse;
import de.ixnovo.javaPrint.B2Context;
import de.ixnovo.javaPrint.B2PaperElement;
import de.ixnovo.spring.PojoHelper;

import java.awt.Font;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

/**
 * Layout für Etiketten.
 */
public class LayoutBarcode3 extends BaseLayoutDef<EtikettenLayout> {
	/**
	 * 1-based start column and row on the first sheet; preparePrint treats values of 0 or less as
	 * 1, so earlier slots stay empty.
	 */
	private final int startcol;
	private final int startrow;
	/**
	 * When set, every label is printed twice in consecutive slots, and the second pass tells
	 * berechneTextFuerBarcode it is a duplicate.
	 */
	private final boolean duplikate;
	/**
	 * With raumSortiert, inventories are fetched ordered by building, floor and room, and a
	 * heading label is placed before each new room; raumNextPage also starts each room after the
	 * first on a new page.
	 */
	private final boolean raumSortiert;
	private final boolean raumNextPage;
	private final boolean etiTest;
	private final BarcodeMode barcodeMode;
	private final Suchkriterium suchkriterium;
	private final EtikettenTyp etiTyp;
	/**
	 * Not final because the test-print constructor replaces the stored positions with the unsaved
	 * ones from the dialog.
	 */
	private List<EtikettenPosition> etiPosList;
	private final FormelFunctions formelFunctions;

	/**
	 * Inventory numbers to print without a search; filled either from a start number and count in
	 * the server constructor or from a sorted, trimmed number list in the numbers constructor.
	 */
	private List<String> nummernList;
	/**
	 * peEtikettBogen is the whole sheet with alternating label and gap columns; peEtikett is one
	 * label, cleared and refilled for each heading or barcode and then placed into the sheet.
	 */
	private B2PaperElement peEtikettBogen;
	private B2PaperElement peEtikett;

	public LayoutBarcode3(
			ServiceProvider serviceProvider,
			User user,
			Buchungskreis buckr,
			EtikettenLayout etiLay,
			Suchkriterium suchkriterium,
			String num,
			int countCodes,
			int startcol,
			int startrow,
			boolean duplikate,
			boolean gleicheBarcodeNummern,
			boolean raumSortiert,
			boolean raumNextPage,
			boolean etiTest,
			LayoutListener listener)
			throws ServiceException {
		// Header and footer are switched off below, since a label sheet has no title area.
		super(serviceProvider, user, buckr, etiLay, false, false, listener, new int[]{0});
		this.startcol = startcol;
		this.startrow = startrow;
		this.duplikate = duplikate;
		this.raumSortiert = raumSortiert;
		this.raumNextPage = raumNextPage;
		this.etiTest = etiTest;

		Buchungskreis bk =
				serviceProvider
						.getMandantenService()
						.getBuchungskreis(user, etiLay.getMandant(), etiLay.getBuckr());
		this.etiTyp =
				serviceProvider.getEtikettenService().getEtikettenTyp(user, bk, etiLay.getEtityp());
		// Positions come from the selected layout; the test-print constructor overwrites this list
		// after chaining.
		this.etiPosList =
				serviceProvider.getEtikettenService().getEtikettenPositionen(user, selectedItem);
		this.formelFunctions = new FormelFunctions(serviceProvider, user, buckr);

		this.title = null;
		this.subtitle = null;
		this.subtitle2 = null;
		this.footerTitle = null;
		this.fortsKey1Label = null;
		this.fortsKey2Label = null;
		this.hideKopf = true;
		this.hideFuss = true;

		// The layout flags are checked in order, so an asset label wins over a room label, and
		// anything else prints inventories.
		this.barcodeMode =
				etiLay.getAnlagenetikett()
						? BarcodeMode.ANLAGE
						: (etiLay.getRaumetikett() ? BarcodeMode.STANDORT : BarcodeMode.INVENTAR);
		this.suchkriterium = suchkriterium;
		// Numbers are generated only for inventory labels without a search, with a start number, a
		// positive count and a formatter that can increment; otherwise nummernList stays null.
		// Example: countCodes 3 gives the formatted start value and two increments, or three
		// copies of the start value when gleicheBarcodeNummern is set.
		if (suchkriterium == null && etiLay.getInvetikett()) {
			if (num != null && countCodes > 0) {
				IInvNumFormatter formatter =
						(IInvNumFormatter) InvNumFormatterFactory.getFormatterByClassName(buckr.getInvnumformatclass());
				if (formatter.canIncrement()) {
					this.nummernList = new ArrayList<>();
					num = formatter.formatOutput(num);
					while (nummernList.size() < countCodes) {
						nummernList.add(num);
						if (!gleicheBarcodeNummern) {
							num = formatter.incrementNumber(num);
						}
					}
				}
			}
		}
	}

	// Aufrufe des Clients mit den Daten der Dialoge: Etikettentyp, -layout und die Auswahl werden
	// in die Angaben des Server-Layouts gewandelt.

	/** Nummernkreis ab startNum; etiTest: Testdruck mit den (ungespeicherten) Positionen des Dialogs. */
	public LayoutBarcode3(B2ProgressBar sender, DtaEtiTyp dtaEtiTyp, Map<String, DtaEtiPos> positionenMap, String startNum,
			int startCountCodes, int startcol, int startrow, boolean duplikate, boolean gleicheBarcodeNummern,
			BarcodeModes barcodeMode, boolean raumSortiert, boolean raumNextPage, boolean etiTest) throws ServiceException {
		// The chained constructor loads positions from the layout, which is new and empty here, so
		// the dialog's positions replace them afterwards.
		this(clientLayout(dtaEtiTyp, null, barcodeMode), null, startNum, startCountCodes, startcol, startrow, duplikate,
				gleicheBarcodeNummern, raumSortiert, raumNextPage, etiTest, sender);
		this.etiPosList = positionenMap.values().stream().map(p -> PojoConverter.convertToPojo(p, new EtikettenPosition()))
				.collect(Collectors.toList());
	}

	/** Nummernkreis ab startNum mit den Positionen des Layouts. */
	public LayoutBarcode3(B2ProgressBar sender, DtaEtiTyp dtaEtiTyp, DtaEtiLay dtaEtiLay, String startNum, int startCountCodes,
			int startcol, int startrow, boolean duplikate, boolean gleicheBarcodeNummern, BarcodeModes barcodeMode,
			boolean raumSortiert, boolean raumNextPage) throws ServiceException {
		this(clientLayout(dtaEtiTyp, dtaEtiLay, barcodeMode), null, startNum, startCountCodes, startcol, startrow, duplikate,
				gleicheBarcodeNummern, raumSortiert, raumNextPage, false, sender);
	}

	/** Die Inventare einer Abfrage (INVQRY/IQRY). */
	public LayoutBarcode3(B2ProgressBar sender, DtaEtiTyp dtaEtiTyp, DtaEtiLay dtaEtiLay, DtaInvSKey01 invSKey, int startcol,
			int startrow, boolean duplikate, boolean gleicheBarcodeNummern, BarcodeModes barcodeMode, boolean raumSortiert,
			boolean raumNextPage) throws ServiceException {
		this(clientLayout(dtaEtiTyp, dtaEtiLay, barcodeMode), clientSuche("IQRY", MessageFactory.qryInvReq, invSKey), null, 0,
				startcol, startrow, duplikate, gleicheBarcodeNummern, raumSortiert, raumNextPage, false, sender);
	}

	/** Die Nummern (Inventare mit inventarCache: vorhandene, sonst neue Nummern; Standorte; Anlagen). */
	public LayoutBarcode3(B2ProgressBar sender, DtaEtiTyp dtaEtiTyp, DtaEtiLay dtaEtiLay, Collection<String> nummern,
			Map<String, DtaInv> inventarCache, int startcol, int startrow, boolean duplikate, boolean gleicheBarcodeNummern,
			BarcodeModes barcodeMode, boolean raumSortiert, boolean raumNextPage) throws ServiceException {
		// Inventory numbers without a cache are printed as bare numbers: no search is built, and
		// the sorted number list is set after chaining because the server constructor only fills
		// nummernList from a start number.
		this(clientLayout(dtaEtiTyp, dtaEtiLay, barcodeMode),
				barcodeMode == BarcodeModes.INVENTAR && inventarCache == null ? null : clientSuche(barcodeMode, nummern), null, 0,
				startcol, startrow, duplikate, gleicheBarcodeNummern, raumSortiert, raumNextPage, false, sender);
		if (barcodeMode == BarcodeModes.INVENTAR && inventarCache == null)
			this.nummernList = nummern.stream().map(String::trim).sorted().collect(Collectors.toList());
	}

	/** Die Inventare des Stapels (INVQRY mit dem Stapel-Opcode). */
	public LayoutBarcode3(B2ProgressBar sender, DtaEtiTyp dtaEtiTyp, DtaEtiLay dtaEtiLay, String stapelOpCode, int startcol,
			int startrow, boolean duplikate, boolean gleicheBarcodeNummern, BarcodeModes barcodeMode, boolean raumSortiert,
			boolean raumNextPage) throws ServiceException {
		this(clientLayout(dtaEtiTyp, dtaEtiLay, barcodeMode),
				clientSuche(stapelOpCode, MessageFactory.qryInvStapelReq, DialogController.getInstance().user.getManHH()), null, 0,
				startcol, startrow, duplikate, gleicheBarcodeNummern, raumSortiert, raumNextPage, false, sender);
	}

	private LayoutBarcode3(EtikettenLayout etiLay, Suchkriterium suchkriterium, String num, int countCodes, int startcol,
			int startrow, boolean duplikate, boolean gleicheBarcodeNummern, boolean raumSortiert, boolean raumNextPage,
			boolean etiTest, B2ProgressBar sender) throws ServiceException {
		// Service provider, user and booking area come from the client singletons; the listener
		// forwards each progress report to the progress bar as caption, range and value.
		this(KaiClient.getInstance().getServiceProvider(), DialogController.getInstance().user.getUser(),
				clientBuckr(etiTest), etiLay, suchkriterium, num, countCodes, startcol, startrow,
				duplikate, gleicheBarcodeNummern, raumSortiert, raumNextPage, etiTest, (message, count, total) -> {
					sender.setCaption(message);
					sender.setProgressRange(0, total);
					sender.setProgressValue(count);
				});
	}

	/** Der Buchungskreis des Clients; der Testdruck nummeriert mit dem Formatierer, den der Dialog gesetzt hat. */
	private static Buchungskreis clientBuckr(boolean etiTest) {
		// The booking area is cloned before changing the formatter class so the client's own
		// parameters keep their formatter.
		Buchungskreis buckr = DialogController.getInstance().user.getBuckrParams();
		if (!etiTest)
			return buckr;
		buckr = PojoHelper.createPojoClone(buckr);
		buckr.setInvnumformatclass(InvNumFormatterFactory.getInstance().getFormatter().getClass().getName());
		return buckr;
	}

	/** Das Layout des Clients; die Etikettenart folgt dem Modus des Drucks. */
	private static EtikettenLayout clientLayout(DtaEtiTyp dtaEtiTyp, DtaEtiLay dtaEtiLay, BarcodeModes barcodeMode) {
		// Without a stored layout a new one is keyed by client, booking area and label type from
		// the type's primary key. Exactly one of the three label flags is set, matching
		// barcodeMode.
		EtikettenLayout etiLay = dtaEtiLay == null ? new EtikettenLayout() : PojoConverter.convertToPojo(dtaEtiLay, new EtikettenLayout());
		if (dtaEtiLay == null) {
			etiLay.setMandant(dtaEtiTyp.pKey.manHH.getMandant().trim());
			etiLay.setBuckr(dtaEtiTyp.pKey.manHH.getBucKr().trim());
			etiLay.setEtityp(dtaEtiTyp.pKey.etityp.getContent().trim());
		}
		etiLay.setInvetikett(barcodeMode == BarcodeModes.INVENTAR);
		etiLay.setRaumetikett(barcodeMode == BarcodeModes.STANDORT);
		etiLay.setAnlagenetikett(barcodeMode == BarcodeModes.ANLAGE);
		return etiLay;
	}

	/** Die Nummern einer Old-Kai-Abfrage der Inventare. */
	private static Suchkriterium clientSuche(String opCode, B3MessageQryRequest template, B3DataGroupItem sKey) throws ServiceException {
		// Pages through the INVQRY query: each response's token is copied into the request so the
		// next call continues, and the loop ends when the call returns non-zero or a page has no
		// rows. The collected numbers become an inventory number criterion.
		DialogController dc = DialogController.getInstance();
		B3MessageQryRequest req = MessageFactory.newQryReq(template);
		req.sKey.copyFrom(sKey);
		B3MessageQryResponse resp = MessageFactory.newQryResp(MessageFactory.qryInvResp);
		List<String> nummern = new ArrayList<>();
		while (dc.con.anfragen3("INVQRY", opCode, req, resp) == 0 && resp.count.getContent() != 0) {
			req.token.copyFrom(resp.token);
			for (int i = 0; i < resp.count.getContent(); i++)
				nummern.add(((DtaInv) resp.getZeile(i)).pKey.nummer.toExternalString().trim());
		}
		return clientSuche(BarcodeModes.INVENTAR, nummern);
	}

	/** Standorte: der gemeinsame Teil der Schlüssel (Gebäude 10, Etage 4, Raum 6); sonst die Nummern. */
	private static Suchkriterium clientSuche(BarcodeModes barcodeMode, Collection<String> nummern) throws ServiceException {
		// An empty number collection fails here, before any service lookup.
		if (nummern.isEmpty())
			throw new ServiceException("Keine Barcodes vorhanden.");
		Suchkriterium sk = new Suchkriterium();
		// For locations, keys are padded to 20 characters and split into building (0-10), floor
		// (10-14) and room (14-20). A level is set only if the first key's segment is not blank
		// and every key shares the prefix through it; the first failure stops. Example: B1/02/R101
		// and B1/02/R102 set building B1 and floor 02 but no room, so the print covers every
		// location under B1/02.
		if (barcodeMode == BarcodeModes.STANDORT) {
			int[][] teile = { { 0, 10 }, { 10, 14 }, { 14, 20 } };
			String first = StringUtils.rightPad(nummern.iterator().next(), 20);
			for (int t = 0; t < 3; t++) {
				String teil = first.substring(teile[t][0], teile[t][1]), prefix = first.substring(0, teile[t][1]);
				if (teil.isBlank() || !nummern.stream().allMatch(n -> StringUtils.rightPad(n, 20).startsWith(prefix)))
					break;
				if (t == 0) sk.setStandort1(teil.trim());
				else if (t == 1) sk.setStandort2(teil.trim());
				else sk.setStandort3(teil.trim());
			}
		} else
			sk.setNummernList(nummern.stream().map(String::trim).collect(Collectors.toList()));
		return sk;
	}

	private ArrayList<Font> fontList = new ArrayList<>();
	private Map<String, Integer> fontKeyPositionMap = new HashMap<>();

	@Override
	public B2Context getInitialContext() {
		// The initial context uses font index 1, the first font registered by getDynamicFont.
		return new B2Context(getFont(1));
	}

	@Override
	public int getOrientation() {
		// "H" = Querformat
		return "H".equals(etiTyp.getPapierausrichtung()) ? 1 : 0;
	}

	/**
	 * The last room printed, compared per inventory to detect a room change; reset at the start of
	 * each preparePrint.
	 */
	private String lastGebaeude = null;
	private String lastEtage = null;
	private String lastRaum = null;

	@Override
	public void preparePrint() throws Exception {
		if (etiPosList.isEmpty()) {
			throw new Exception("Etikettenformat enthält keine Positionen");
		}

		if (listener != null) {
			listener.onProgress("Druckdaten laden", 0, 0);
		}

		// The iterator loads its data in its constructor, so an empty selection throws before
		// super.preparePrint sets up the page.
		final EtikettenIterator<?> iterator;
		if (barcodeMode == BarcodeMode.INVENTAR) {
			iterator = new InventarIterator(suchkriterium, nummernList);
		} else if (barcodeMode == BarcodeMode.STANDORT) {
			iterator = new StandortIterator(suchkriterium);
		} else if (barcodeMode == BarcodeMode.ANLAGE) {
			iterator = new AnlagenIterator(suchkriterium);
		} else {
			throw new Exception("Ungültiger Barcode-Modus!");
		}

		if (!iterator.hasNext()) {
			throw new Exception("Keine Barcodes vorhanden.");
		}

		super.preparePrint();

		// hole Geometrie des Papierbogens
		papierHoehe = etiTyp.getPapierhoehe();
		papierBreite = etiTyp.getPapierbreite();
		int etiktettenBereichZeilen =
				papierHoehe
						- etiTyp.getPapierrandoben()
						- etiTyp.getPapierrandunten();
		int etiktettenBereichSpalten =
				papierBreite
						- etiTyp.getPapierrandlinks()
						- etiTyp.getPapierrandrechts();

		// Berechne Spaltenbreiten
		ArrayList<Integer> colums = new ArrayList<>();
		ArrayList<Integer> rows = new ArrayList<>();

		int verbraucht = 0;
		// Each column gets the remaining width divided by the remaining columns, rounded half up
		// at scale 0, so rounding is spread and the widths sum exactly. Example: area 101, gap 5,
		// 3 columns gives 91 to share: 30, then 61/2 = 30.5 rounds to 31, then 30; columDef
		// becomes 30,5,31,5,30.
		BigDecimal bg = new BigDecimal(
				etiktettenBereichSpalten
						- etiTyp.getEtikettenspaltenabstand() * (etiTyp.getAnzahlspalten() - 1));
		for (int i = 0; i < etiTyp.getAnzahlspalten(); i++) {
			BigDecimal column = bg.subtract(new BigDecimal(verbraucht)).divide(new BigDecimal(etiTyp.getAnzahlspalten() - i), RoundingMode.HALF_UP);
			verbraucht += column.intValue();
			colums.add(column.intValue());
			// Gaps sit at odd indices, so label column c is at index c*2, which is how labels are
			// placed later.
			if (i < etiTyp.getAnzahlspalten() - 1) {
				// Abstand einfügen
				colums.add(etiTyp.getEtikettenspaltenabstand());
			}
		}

		int[] columDef = new int[colums.size()];
		for (int i = 0; i < colums.size(); i++) {
			columDef[i] = colums.get(i);
		}

		// Berechne Zeilenhöhen
		float eh = (float)(etiktettenBereichZeilen - etiTyp.getEtikettenzeilenabstand() * (etiTyp.getAnzahlzeilen() - 1)) / etiTyp.getAnzahlzeilen() + etiTyp.getEtikettenzeilenabstand();
		for (int i = 0; i < etiTyp.getAnzahlzeilen(); i++) {
			rows.add(Math.round(eh * i));
		}

		// Initialisiere B2Paper
		peEtikettBogen = new B2PaperElement(this, columDef);

		// The label element gets one column per unit of the first label width, so a position's
		// xpos and breite address units directly.
		int[] spaltenAufDemEtikett = new int[columDef[0]];
		for (int i = 0; i < columDef[0]; i++) {
			spaltenAufDemEtikett[i] = 1;
		}
		peEtikett = new B2PaperElement(this, spaltenAufDemEtikett);

		int colCount = Math.max(startcol - 1, 0);
		int rowCount = Math.max(startrow - 1, 0);

		int anzahlDuplikate = 0;
		if (duplikate) {
			anzahlDuplikate = 1;
		}

		// Used only for progress; with duplicates each item counts twice. count is advanced only
		// when a listener exists and is reported every 100 items.
		int totalRecordCount = iterator.getTotalCount() * (anzahlDuplikate + 1);
		int count = 0;
		boolean ersterRaum = true;
		lastGebaeude = null;
		lastEtage = null;
		lastRaum = null;

		while (iterator.hasNext()) {
			if (listener != null) {
				count++;
				if (count % 100 == 0) {
					listener.onProgress("Druckaufbereitung", count, totalRecordCount);
				}
			}

			final Object o = iterator.next();
			Map<String, FreeItem> mFi = null;

			// sind wir auf einem neuen Raum?
			if (o instanceof Inventar) {
				Inventar inv = (Inventar) o;
				// Free fields are read only for stored inventories (with an id) and keyed by name
				// in a TreeMap; on duplicate names the first is kept and null string values become
				// empty. Inventories built from bare numbers get an empty map.
				mFi =
						inv.getId() != null ?
								serviceProvider
										.getInventarService()
										.getFreifelder(user, inv)
										.stream()
										.map(
												v -> {
													try {
														FreeItem fi = new FreeItem(v);
														fi.setStringValue(v.getStringValue() == null ? "" : v.getStringValue());
														return fi;
													} catch (FreeItemException fie) {
														throw new RuntimeException(fie);
													}
												})
										.collect(Collectors
												.toMap(
														k -> k.getName(),
														v -> v,
														(k1, k2) -> k1,
														TreeMap::new))
								: new HashMap<>();

				// A room heading is needed when sorting by room and the room differs from the last
				// one, or no room has been recorded yet.
				if (raumSortiert
						&& (lastGebaeude == null
						|| lastEtage == null
						|| lastRaum == null
						|| !lastGebaeude.equals(inv.getStandort1())
						|| !lastEtage.equals(inv.getStandort2())
						|| !lastRaum.equals(inv.getStandort3()))) {

					// es ist ein neuer Raum...
					if (raumNextPage && !ersterRaum || rowCount == etiTyp.getAnzahlzeilen() - 1 - anzahlDuplikate && colCount == etiTyp.getAnzahlspalten() - 1) {
						// ...es reicht nicht mehr für einen ganzen Barcode auf der Seite
						printPe(peEtikettBogen);
						seiteEnde();
						peEtikettBogen.initialize();
						colCount = 0;
						rowCount = 0;
					}
					lastGebaeude = inv.getStandort1();
					lastEtage = inv.getStandort2();
					lastRaum = inv.getStandort3();
					ersterRaum = false;

					EtikettenPosition etiPos = new EtikettenPosition();
					etiPos.setSchrift("Arial");
					etiPos.setGroesse(8);
					etiPos.setFett(true);

					// The heading uses a fixed bold Arial 8 font, registered in the same cache as
					// the layout fonts.
					int font = getDynamicFont(etiPos);

					int align = 2;

					StringBuilder text = new StringBuilder();
					// Lower levels are added only under a non-blank higher level. Example: B1, 02
					// and R101 give "B1-02-R101"; a blank building gives "ohne Standort".
					if (Optional.ofNullable(inv.getStandort1()).orElse("").isBlank()) {
						text.append("ohne Standort");
					} else {
						text.append(inv.getStandort1());
						if (!Optional.ofNullable(inv.getStandort2()).orElse("").isBlank()) {
							text.append("-");
							text.append(inv.getStandort2());
							if (!Optional.ofNullable(inv.getStandort3()).orElse("").isBlank()) {
								text.append("-");
								text.append(inv.getStandort3());
							}
						}
					}

					peEtikett.initialize();
					// Centres the heading vertically, assuming a label height of about one row
					// pitch. The pitch is taken from the computed row height.
					peEtikett.setPosition(Math.round(eh) / 2);
					peEtikett.put(0, spaltenAufDemEtikett.length - 1, font, text.toString(), align);

					// Placement wraps the same way as a barcode label, so the heading uses up one
					// slot in the grid.
					if (rowCount >= etiTyp.getAnzahlzeilen()) {
						rowCount = 0;
						colCount++;
					}

					if (colCount >= etiTyp.getAnzahlspalten()) {
						printPe(peEtikettBogen);
						seiteEnde();
						peEtikettBogen.initialize();
						colCount = 0;
						rowCount = 0;
					}

					peEtikettBogen.setPosition(rows.get(rowCount));
					peEtikettBogen.put(colCount * 2, peEtikett);

					rowCount++;
				}
			}

			// Ausgabe des Barcodes (plus eventuelles Duplikate)
			for (int i = 0; i <= anzahlDuplikate; i++) {
				peEtikett.initialize();
				for (EtikettenPosition etiPos : etiPosList) {
					peEtikett.setPosition(etiPos.getYpos());
					int font = getDynamicFont(etiPos);

					int align;
					// Maps the stored Ausrichtung to the alignment code used by B2PaperElement: 0
					// stays 0, 1 becomes 2, any other value becomes 1.
					if (etiPos.getAusrichtung() == 0) {
						align = 0;
					} else if (etiPos.getAusrichtung() == 1) {
						align = 2;
					} else {
						align = 1;
					}

					String text = null;
					if (barcodeMode == BarcodeMode.INVENTAR) {
						Inventar inv = (Inventar) o;
						// Barcode head and foot come from the inventory's own booking area, which
						// may differ from the one the print was started with.
						Buchungskreis buckr =
								serviceProvider
										.getMandantenService()
										.getBuchungskreisParams(
												user,
												serviceProvider
														.getMandantenService()
														.getBuchungskreis(
																user, inv.getMandant(), inv.getBuckr()));
						text =
								Methods.berechneTextFuerBarcode(
										formelFunctions.setInv(PojoConverter.convertToDataGroup(inv, DtaInv.class)),
										buckr.getBarcodehead(),
										buckr.getBarcodefoot(),
										mFi,
										null,
										etiPos.getFormel(),
										inv.getNummer(),
										i > 0,
										etiTest)
										.trim();
					} else if (barcodeMode == BarcodeMode.STANDORT) {
						Standort3 standort = (Standort3) o;
						Buchungskreis buckr =
								serviceProvider
										.getMandantenService()
										.getBuchungskreisParams(
												user,
												serviceProvider
														.getMandantenService()
														.getBuchungskreis(
																user, standort.getMandant(), standort.getBuckr()));
						// The location number is the 20-character key built by
						// createStandortNummer, and no free fields are passed.
						text =
								Methods.berechneTextFuerBarcode(
										formelFunctions.setBuckr(buckr),
										buckr.getBarcodehead(),
										buckr.getBarcodefoot(),
										null,
										standort,
										etiPos.getFormel(),
										createStandortNummer(standort),
										i > 0,
										false)
										.trim();
					} else if (barcodeMode == BarcodeMode.ANLAGE) {
						// Asset labels use the print's booking area, and the item itself is the
						// asset number string.
						Buchungskreis buckr =
								serviceProvider
										.getMandantenService()
										.getBuchungskreisParams(
												user,
												this.buckr);
						text =
								Methods.berechneTextFuerBarcode(
										formelFunctions.setBuckr(buckr),
										buckr.getBarcodehead(),
										buckr.getBarcodefoot(),
										null,
										null,
										etiPos.getFormel(),
										o.toString(),
										i > 0,
										false)
										.trim();
					}

					// QR codes are drawn as a square image of the position's width; plain text is
					// cut to its first wrapped line with "...", and barcode text is wrapped in
					// asterisks.
					if (etiPos.getSchrift().equals("QR-Code")) {
						peEtikett.put(
								etiPos.getXpos(),
								etiPos.getBreite(),
								etiPos.getBreite(),
								B2Utils.getQRImage(etiPos.getBreite(), text)
						);
					} else {
						if (!etiPos.getSchrift().equals("Barcode")) {
							text = B2Utils.getWrappedString(text.trim(), etiPos.getBreite(), getFont(font), "...")[0];
						} else {
							text = "*" + text + "*";
						}
						peEtikett.put(etiPos.getXpos(), etiPos.getBreite(), font, text, align);
					}
				}

				// Labels fill down a column; after the last row the next column starts, and after
				// the last column the sheet is printed and a new one begins at the top left.
				if (rowCount >= etiTyp.getAnzahlzeilen()) {
					rowCount = 0;
					colCount++;
				}

				if (colCount >= etiTyp.getAnzahlspalten()) {
					printPe(peEtikettBogen);
					seiteEnde();
					peEtikettBogen.initialize();
					colCount = 0;
					rowCount = 0;
				}

				peEtikettBogen.setPosition(rows.get(rowCount));
				peEtikettBogen.put(colCount * 2, peEtikett);

				rowCount++;
			}

		}
		// The last, possibly partly filled sheet is always printed, even when no slot has been
		// used since the last page break.
		printPe(peEtikettBogen);
		seiteEnde();
	}

	/**
	 * Builds the 20-character key with widths 10, 4 and 6, the same split clientSuche uses for
	 * locations.
	 */
	private String createStandortNummer(Standort3 standort) {
		StringBuilder sb = new StringBuilder();
		sb.append(Methods.padRight(standort.getStandort1(), 10));
		sb.append(Methods.padRight(standort.getStandort2(), 4));
		sb.append(Methods.padRight(standort.getStandort3(), 6));
		return sb.toString();
	}


	private int getDynamicFont(EtikettenPosition etiPos) {
		// The key combines font name, size, bold and italic, so each distinct combination creates
		// one Font. The returned index is the list size after adding, which makes it 1-based to
		// match getFont.
		String fontKey = etiPos.getSchrift() + "-" + etiPos.getGroesse() + "-" + etiPos.getFett() + "-" + etiPos.getKursiv();

		if (!fontKeyPositionMap.containsKey(fontKey)) {
			int fontStyle = Font.PLAIN;
			if (Optional.ofNullable(etiPos.getFett()).orElse(false)) {
				fontStyle += Font.BOLD;
			}
			if (Optional.ofNullable(etiPos.getKursiv()).orElse(false)) {
				fontStyle += Font.ITALIC;
			}

			Font font;
			if ("Barcode".equalsIgnoreCase(etiPos.getSchrift())) {
				// Sizes are scaled by getScale() and cut to an int; "Barcode" derives from the
				// bundled barcode font, any other name is looked up as a system font.
				font = Methods2.getBarcodeFont().deriveFont(fontStyle, (int) (etiPos.getGroesse() * getScale()));
			} else {
				font = new Font(etiPos.getSchrift(), fontStyle, (int) (etiPos.getGroesse() * getScale()));
			}
			fontList.add(font);
			fontKeyPositionMap.put(fontKey, fontList.size());
		}
		return fontKeyPositionMap.get(fontKey);
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public Font getFont(int i) {
		// Index 1 is the first font, matching the indices handed out by getDynamicFont.
		return fontList.get(i - 1);
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public int getRandOben() {
		return etiTyp.getPapierrandoben();
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public int getRandUnten() {
		return etiTyp.getPapierrandunten();
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public int getRandLinks() {
		return etiTyp.getPapierrandlinks();
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public int getRandRechts() {
		return etiTyp.getPapierrandrechts();
	}

	@Override
	public boolean isRandKorrigierbar() {
		return false;
	}

	/**
	 * Adds the total count used for progress reporting; all three iterators keep the next element
	 * ahead, so hasNext only checks whether that element is null.
	 */
	private interface EtikettenIterator<T> extends Iterator<T> {
		int getTotalCount();
	}

	private class StandortIterator implements EtikettenIterator<Standort3> {

		private final List<String> nummernList = new ArrayList<>();
		private Queue<Standort3> queue;
		private Standort3 curr;
		private Standort3 next;
		private int totalCount;

		public StandortIterator(Suchkriterium suchkriterium) throws ServiceException {
			// Any booking area other than "0000" requests the extended location lists.
			boolean extended = !buckr.getBuckr().equalsIgnoreCase("0000");
			if (suchkriterium == null) {
				suchkriterium = new Suchkriterium();
			}

			// Each level becomes a sorted set of padded keys: building (10), building|floor
			// (10|4), building|floor|room (10|4|6). A level given in the criterion contributes
			// only that one key instead of the full list.
			TreeSet<String> s1Set = (Optional
					.ofNullable(suchkriterium.getStandort1()).orElse("").isBlank()
					? serviceProvider
					.getStandortService()
					.getAllStandorte1(user, buckr, extended)
					.stream()
					.map(v -> StringUtils.rightPad(v.getStandort1(), 10))
					: Stream.of(StringUtils.rightPad(suchkriterium.getStandort1(), 10)))
					.collect(Collectors.toCollection(TreeSet::new));

			TreeSet<String> s2Set = (Optional
					.ofNullable(suchkriterium.getStandort2()).orElse("").isBlank()
					? serviceProvider
					.getStandortService()
					.getAllStandorte2(user, buckr, extended)
					.stream()
					.map(v -> StringUtils.rightPad(v.getStandort1(), 10) + "|" + StringUtils.rightPad(v.getStandort2(), 4))
					: Stream
					.of(StringUtils.rightPad(suchkriterium.getStandort1(), 10) + "|" + StringUtils.rightPad(suchkriterium.getStandort2(), 4)))
					.collect(Collectors.toCollection(TreeSet::new));

			TreeSet<String> s3Set = (Optional
					.ofNullable(suchkriterium.getStandort3()).orElse("").isBlank()
					? serviceProvider
					.getStandortService()
					.getAllStandorte3(user, buckr, extended)
					.stream()
					.map(v -> StringUtils.rightPad(v.getStandort1(), 10)
							+ "|" + StringUtils.rightPad(v.getStandort2(), 4)
							+ "|" + StringUtils.rightPad(v.getStandort3(), 6))
					: Stream
					.of(StringUtils.rightPad(suchkriterium.getStandort1(), 10)
							+ "|" + StringUtils.rightPad(suchkriterium.getStandort2(), 4)
							+ "|" + StringUtils.rightPad(suchkriterium.getStandort3(), 6)))
					.collect(Collectors.toCollection(TreeSet::new));

			// Nests the levels: a building without floors or a floor without rooms is emitted as a
			// label itself. The subSet bounds pick the keys that start with the parent key plus
			// "|". Example: floor 02 with rooms R101, R102 and floor 03 with none give three keys,
			// two rooms and one floor.
			s1Set.forEach(s1 -> {
				Set<String> s2SubSet = s2Set
						.subSet(s1 + "|    ", s1 + StringUtils.leftPad("|", 5, Character.MAX_VALUE));
				if (s2SubSet.isEmpty()) {
					// keine subSet2 unter s1 gefunden
					nummernList.add(s1);
				} else {
					s2SubSet.forEach(s2 -> {
						Set<String> s3SubSet = s3Set
								.subSet(s2 + "|      ", s2 + StringUtils.leftPad("|", 7, Character.MAX_VALUE));
						if (s3SubSet.isEmpty()) {
							// keine subSet3 unter s2 gefunden
							nummernList.add(s2);
						} else {
							nummernList.addAll(s3SubSet);
						}
					});
				}
			});

			this.totalCount = nummernList.size();

			fillQueue();
			next = queue.poll();
		}

		/**
		 * Parses the keys by fixed offsets (0-10, 11-15, 16 onward), skipping the "|" separators,
		 * so shorter keys leave the missing parts empty. The list is cleared after use, so a later
		 * refill produces an empty queue and iteration ends.
		 */
		private void fillQueue() {
			if (nummernList != null) {
				queue = new ArrayDeque<>();
				nummernList.forEach(v -> {
					Standort3 num = new Standort3();
					num.setMandant(buckr.getMandant());
					num.setBuckr(buckr.getBuckr());
					num.setStandort1(v.substring(0, Math.min(v.length(), 10)).trim());
					num.setStandort2(v.substring(Math.min(v.length(), 11), Math.min(v.length(), 15)).trim());
					num.setStandort3(v.substring(Math.min(v.length(), 16)).trim());
					queue.add(num);
				});
				nummernList.clear();
			} else {
				try {
					queue = new ArrayDeque<>(
							serviceProvider
									.getStandortService()
									.getAllStandorte3(user, buckr, true)
					);
				} catch (ServiceException e) {
					throw new RuntimeException(e);
				}
			}
		}

		@Override
		public boolean hasNext() {
			return next != null;
		}

		@Override
		public Standort3 next() {
			curr = next;
			if (next != null && queue.isEmpty()) {
				fillQueue();
			}
			next = queue.poll();
			return curr;
		}

		@Override
		public int getTotalCount() {
			return totalCount;
		}
	}

	private class InventarIterator implements EtikettenIterator<Inventar> {
		private final Suchkriterium suchkriterium;
		private final List<String> nummernList;
		private final List<String> order;

		private Queue<Inventar> queue;

		private Inventar currInv;
		private Inventar nextInv;

		private int totalCount;

		/**
		 * With a number list the total is its size; otherwise a search criterion is required and
		 * the total comes from a count query.
		 */
		public InventarIterator(Suchkriterium suchkriterium, List<String> nummernList)
				throws ServiceException {
			this.suchkriterium = suchkriterium;
			if (nummernList != null) {
				this.nummernList = new ArrayList<>(nummernList);
				totalCount = nummernList.size();
			} else {
				if (suchkriterium == null) {
					throw new ServiceException("Suchkriterium oder Nummernliste erforderlich.");
				}
				this.nummernList = null;
				totalCount =
						serviceProvider
								.getInventarService()
								.getInventarCount(user, buckr, suchkriterium);
			}
			this.order = new ArrayList<>();
			// Ordering by building, floor and room keeps each room's inventories together, which
			// the room headings in preparePrint depend on.
			if (raumSortiert) {
				this.order.add("gebaeude");
				this.order.add("etage");
				this.order.add("raum");
			} else {
				this.order.add("nummer");
			}

			fillQueue();
			nextInv = queue.poll();
		}

		private void fillQueue() {
			// With a search, inventories are loaded in pages of 100, passing nextInv along with
			// the order; the first call passes null. Without one, bare inventories holding only
			// client, booking area and number are built once, and the list is cleared so a second
			// fill ends the iteration.
			if (suchkriterium != null) {
				try {
					queue =
							new ArrayDeque<>(
									serviceProvider
											.getInventarService()
											.getInventare(user, buckr, suchkriterium, order, nextInv, 100));
				} catch (ServiceException e) {
					throw new RuntimeException(e);
				}
			} else {
				queue = new ArrayDeque<>();
				nummernList.forEach(
						num -> {
							Inventar inv = new Inventar();
							inv.setMandant(buckr.getMandant());
							inv.setBuckr(buckr.getBuckr());
							inv.setNummer(num);
							queue.add(inv);
						});
				nummernList.clear();
			}
		}

		@Override
		public boolean hasNext() {
			return nextInv != null;
		}

		@Override
		public Inventar next() {
			currInv = nextInv;
			// When the queue empties, nextInv still holds the inventory being returned, so it is
			// the one passed to the next page load.
			if (nextInv != null && queue.isEmpty()) {
				fillQueue();
			}
			nextInv = queue.poll();
			return currInv;
		}

		@Override
		public int getTotalCount() {
			return totalCount;
		}
	}

	private class AnlagenIterator implements EtikettenIterator<String> {
		private final List<String> nummernList;

		private Queue<String> queue;

		private String curr;
		private String next;

		private int totalCount;

		/**
		 * Asset numbers come only from the criterion's number list, which is copied before the
		 * queue is filled from it.
		 */
		public AnlagenIterator(Suchkriterium suchkriterium) {
			this.nummernList = new ArrayList<>(suchkriterium.getNummernList());
			totalCount = nummernList.size();

			fillQueue();
			next = queue.poll();
		}

		/**
		 * The whole list is queued at once and then cleared, so the refill triggered when the
		 * queue runs empty adds nothing and iteration stops.
		 */
		private void fillQueue() {
			queue = new ArrayDeque<>();
			queue.addAll(nummernList);
			nummernList.clear();
		}

		@Override
		public boolean hasNext() {
			return next != null;
		}

		@Override
		public String next() {
			curr = next;
			if (next != null && queue.isEmpty()) {
				fillQueue();
			}
			next = queue.poll();
			return curr;
		}

		@Override
		public int getTotalCount() {
			return totalCount;
		}
	}
}
