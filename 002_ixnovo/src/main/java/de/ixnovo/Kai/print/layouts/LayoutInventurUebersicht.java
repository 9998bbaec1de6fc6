/*
 * Builds a paginated printout listing inventories, optionally with per-inventory statistics
 * fetched from the server. preparePrint resets the page state and builds the column header block
 * and footer once. It then calls drucken for each inventory, which renders one record into a row
 * element and passes it to printPe. printPe appends the row to the current page or closes that
 * page through seiteEnde and opens a new one with client, household, timestamp, page counter and
 * column header. Every "Seite n von" text holds the shared lastPage container, which is set to the
 * newest page number whenever a page starts.
 */
package de.ixnovo.Kai.print.layouts;

import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.Const;
import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.PojoConverter;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.client.abi.StatistikZeile;
import de.ixnovo.Kai.data.DtaAbiStamm;
import de.ixnovo.Kai.data.DtaInvStatistik;
import de.ixnovo.Kai.data.DtaInvStatistikData;
import de.ixnovo.Kai.data.DtaMandant;
import de.ixnovo.halloServer.messages.B3MessageQryRequest;
import de.ixnovo.halloServer.messages.B3MessageQryResponse;
import de.ixnovo.javaPrint.B2Constants;
import de.ixnovo.javaPrint.B2InfoContainer;
import de.ixnovo.javaPrint.B2LayoutDef;
import de.ixnovo.javaPrint.B2PaperElement;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Erzeugt die Übersicht der Inventuren.
 */

public class LayoutInventurUebersicht extends B2LayoutDef implements B2Constants {
	// aktuelle seite
	private int seite = 0;

	// spaltendefinition
	private int col[] = new int[] {
			10, 300,
			10, 500,  
			50, 120,
			10, 10, 10,
			260, 10, 180,
			10, 180,
			10,  180,
			10
			};

	// Zeile definieren
	private B2PaperElement peZeile;

	// Seite definieren
	private B2PaperElement peSeite;

	// Kopfzeile
	private B2PaperElement peKopf = new B2PaperElement(this, new int[] { 1900 });

	// Seitenende
	private B2PaperElement peFuss = new B2PaperElement(this, new int[] { 1900 });

	// Anzahl Seiten
	private B2InfoContainer lastPage;

	// Seitenweise Daten sammeln
	private boolean neu = true;

	// Application
	private DialogController dc;

	/**
	 * When true, drucken queries the statistics service for each inventory with status above 0 and
	 * prints the returned counts beneath its row.
	 */
	private boolean withStatistik;
	private List<DtaAbiStamm> abiStammSet;

	/**
	 * Formats counts with thousands grouping and at least one digit, so 0 prints as "0" and
	 * 1234567 as three groups; the separator characters follow the default locale.
	 */
	private static DecimalFormat INT_12 = new DecimalFormat("###,###,###,##0");

	/**
	 * Konstruktor
	 * 
	 * @param abiStammSet die Inventuren
	 * @param withStatistik mit Statistikangaben
	 */
	public LayoutInventurUebersicht(List<DtaAbiStamm> abiStammSet, boolean withStatistik) {
		// Page element with two columns, 100 and 1890 wide; all page content goes into column 1.
		peSeite = new B2PaperElement(this, new int[] { 100, 1890 });
		// This first row element receives the column titles in buildKopf; drucken replaces it with
		// a fresh element for each record, so both use the same col grid.
		peZeile = new B2PaperElement(this, col);
		// Supplies the logged-in user (client, household, district string) and the connection used
		// for the statistics query.
		this.dc = DialogController.getInstance();
		this.abiStammSet = abiStammSet;
		this.withStatistik = withStatistik;
	}

	/**
	 * Ausrichtung
	 */
	@Override
	public int getOrientation() {
		return 1;
	}

	/**
	 * Linker Rand
	 */
	@Override
	public int getRandLinks() {
		return 50;
	}

	/**
	 * Rechter Rand
	 */
	@Override
	public int getRandRechts() {
		return 0;
	}

	/**
	 * Oberer Rand
	 */
	@Override
	public int getRandOben() {
		return 0;
	}

	/**
	 * Kopf aufbauen
	 */
	private void buildKopf() {
		peKopf.initialize();
		// The "BOX" points set here and after the header row are what fillBox uses below to frame
		// the column titles.
		peKopf.setVPoint("BOX", 0, 1, 1, 0, 0);
		peKopf.setVPoint("BOX", 0, 1, 1, 0, 0);

		peKopf.setVPoint("BOX", 0, 1, 1, 1, 0);

		peKopf.down(40);

		peZeile.initialize();
		// Titles go into column indexes 1, 3, 9, 11, 13 and 15, the same ones drucken fills, so
		// headings line up with the values.
		peZeile.put(1, 1, 12, "Inventur-Nr.", 0, 0);
		peZeile.put(3, 3, 12, "Bezeichnung", 0, 0);
		peZeile.put(9, 1, 12, "Status", 0, 0);
		peZeile.put(11, 1, 12, "vom", 0, 0);
		peZeile.put(13, 1, 12, "Start", 0, 0);
		peZeile.put(15, 1, 12, "Ende", 0, 0);

		peZeile.down(30);

		// The header row is embedded first and the cursor moved past its height before fillBox, so
		// the frame encloses the titles.
		peKopf.put(0, peZeile);
		peKopf.down(peZeile.getTomsHeight());
		peKopf.fillBox("BOX");
		peKopf.down(45);
	}

	/**
	 * Fuss aufbauen
	 */
	private void buildFuss() {
		peFuss.initialize();
		peFuss.down(20);
		peFuss.putHLine(0, 1, 3);
		peFuss.down(40);
		peFuss.put(0, 1, 10, "Übersicht der Inventuren", 2, 0);
	}

	/**
	 * Ende der seite
	 */
	private void seiteEnde() {
		// Places the footer so it ends 10 units above the usable height: with a usable height of
		// 2700 and a footer of 80, it starts at 2610. The finished page is then passed to
		// collectPage.
		peSeite.setPosition(getNutzHoehe() - 10);
		peSeite.down(0 - peFuss.getTomsHeight());
		peSeite.put(1, peFuss);
		collectPage(peSeite);
	}

	/**
	 * Ausgabe eines DataSets
	 */
	private void printPe(B2PaperElement pe) throws ServiceException {

		// muß neue "Seite" angefangen werden?
		if (!neu) {
			// A row fits only if the current position plus the footer, a 30-unit reserve and the
			// row height stay within the usable height. Example: 2400 + 70 + 30 + 200 = 2700 fits
			// a height of 2700, while a row of 201 starts a new page.
			int posJetzt = peSeite.currentY + peFuss.getTomsHeight() + 30; // Freibereich
			// länge
			// des
			// Elementes
			// dazurechnen
			posJetzt += pe.getTomsHeight();

			// passt noch auf die Seite
			if (posJetzt <= getNutzHoehe()) {
				peSeite.put(1, pe);
				peSeite.down(pe.getTomsHeight());
				return;
			} else {
				// The full page is closed with its footer before the new page begins; the row then
				// goes on the new page without another size check.
				seiteEnde();
			}
		}

		// neue Seite
		neu = false;
		peSeite.initialize();

		// Seite dazu
		seite++;

		// seite bei 'seite von's eintragen
		lastPage.setString("" + seite);

		// erstes element des kopfes
		B2PaperElement peManHH = new B2PaperElement(this, new int[] { 965 });
		peManHH.initialize();
		// Client and household are converted from the user's data on every new page and shown as
		// "number - description".
		DtaMandant mandant = PojoConverter.convertToDataGroup(dc.user.getMandant(), DtaMandant.class);
		DtaMandant haushalt = PojoConverter.convertToDataGroup(dc.user.getBuckr(), DtaMandant.class);
		peManHH.put(0, 1, 13,
				mandant.pKey.mandant.toString().trim() + " - " + mandant.data.bezeichnung.toString().trim(), 0, 0);
		peManHH.newLine();
		peManHH.put(0, 1, 13,
				haushalt.pKey.haushalt.toString().trim() + " - " + haushalt.data.bezeichnung.toString().trim(), 0, 0);

		peSeite.setPosition(150);
		peSeite.put(1, peManHH);

		// datum & zeit
		peSeite.put(1, 1, 12, new SimpleDateFormat("dd.MM.yyyy  HH:mm:ss").format(Calendar.getInstance().getTime()), 1, 0);

		// anzahl seiten
		peSeite.newLine();
		peSeite.put(1, 1, 12, new B2InfoContainer("Seite " + seite + " von ", lastPage), 1, 0);

		peSeite.newLine(2.0);
		peSeite.put(1, 1, 17, "Übersicht der Inventuren", 2);
		peSeite.newLine(1.0);
		peSeite.putHLine(1, 1, 2);
		peSeite.newLine(2.0);
		peSeite.put(1, peKopf);
		peSeite.down(peKopf.getTomsHeight());
		peSeite.put(1, pe);
		peSeite.down(pe.getTomsHeight());
	}

	/**
	 * Ausgabe eines Datensatzes
	 * 
	 * @param dta die Inventur
	 * @param bereiche Bereiche
	 * @throws Exception
	 */
	private void drucken(DtaAbiStamm dta, int bereiche) throws Exception {
		peZeile = new B2PaperElement(this, col);
		peZeile.initialize();

		peZeile.put(1, 1, 13, dta.pKey.abinummer.getContent().trim(), 0, 0);
		// The description is wrapped to width 670 and only the first wrapped line is printed,
		// ending in "..." when cut.
		peZeile.put(3, 3, 13,
				B2Utils.getWrappedString(dta.data.bezeichnung.getContent().trim(), 670, getFont(13), "...")[0], 0, 0);
		// The status value is used as an index into Const.inventurStatus, so it must lie within
		// that array.
		peZeile.put(9, 1, 12, Const.inventurStatus[dta.data.status.getContent()], 0, 0);
		peZeile.put(11, 1, 12, dta.data.datumzugang.toExternalString(), 0, 0);
		peZeile.put(13, 1, 12, dta.data.datumstart.toExternalString(), 0, 0);
		peZeile.put(15, 1, 12, dta.data.datumende.toExternalString(), 0, 0);
		peZeile.down(35);

		// For district string "0000" the second line shows the household number plus " - " and the
		// cycle cut to width 300; otherwise it shows only the cycle.
		if (dc.user.getBucKreisString().equals("0000")) {
			peZeile.put(1, 1, 10, dta.pKey.manHH.haushalt.toString().trim()
					+ (dta.data.zyklus.isContentEmpty() ? "" : " - ")
					+ B2Utils.getWrappedString(dta.data.zyklus.getContent().trim(), 300, getFont(12), "..")[0], 0, 0);
		} else {
			peZeile.put(1, 1, 12, dta.data.zyklus.getContent().trim(), 0, 0);
		}

		peZeile.put(3, 3, 12, "Inventurleiter: " + dta.data.inventurleiter.getContent().trim(), 0, 0);
		if (dta.data.ersterf.isTrue()) {
			peZeile.put(9, 3, 12, "Ersterfassung", 0, 0);
		}

		if (withStatistik) {
			// Statistikinfos
			StatistikZeile anzAllg = new StatistikZeile();
			Map<String, List<StatistikZeile>> anzGaenge = new TreeMap<String, List<StatistikZeile>>();
			List<StatistikZeile> anzGesamt = new ArrayList<StatistikZeile>();

			// Statistik abfragen, Gang "999" enthält die Gesamtwerte
			if (dta.data.status.getContent() > 0) {
				B3MessageQryRequest req = MessageFactory.newQryReq(MessageFactory.qryInvStatistikReq);
				B3MessageQryResponse resp = MessageFactory.newQryResp(MessageFactory.getInvStatistikResp);
				req.sKey.copyFrom(dta.pKey);
				// Only a return value of 0 is treated as success; any other value leaves the
				// collections empty, so no statistics appear for this record.
				if (dc.con.anfragen3("STATQRY", "IQRY", req, resp) == 0) {
					for (int i = 0; i < resp.count.getContent(); i++) {
						String gangnr = ((DtaInvStatistik) resp.getZeile(i)).pKey.gangnr.toExternalString();
						DtaInvStatistikData data = ((DtaInvStatistik) resp.getZeile(i)).data;
						if (dta.data.status.getContent() == 1) {
							if (gangnr.equals("999")) {
								anzAllg = new StatistikZeile();
								anzAllg.setText("Anzahl IG gesamt");
								anzAllg.setAnzahl(data.anzIG.getContent());
							}
						} else if (dta.data.status.getContent() == 2) {
							if (gangnr.equals("999")) {
								anzAllg = new StatistikZeile();
								anzAllg.setText("Anzahl IG gesamt");
								anzAllg.setAnzahl(data.anzIG.getContent());
							} else {
								StatistikZeile zeile;
								// The TreeMap sorts gangs by their string key, so the order is
								// lexicographic: "10" comes before "9" unless the numbers have
								// equal width.
								List<StatistikZeile> anzGang = anzGaenge.get(gangnr);
								if (anzGang == null) {
									anzGang = new ArrayList<StatistikZeile>();
									anzGaenge.put(gangnr, anzGang);
								}

								zeile = new StatistikZeile();
								zeile.setText("Anzahl gezählte IG");
								zeile.setAnzahl(data.anzCounted.getContent());
								anzGang.add(zeile);

								zeile = new StatistikZeile();
								zeile.setText("Anzahl nicht gezählte IG");
								zeile.setAnzahl(data.anzNotCounted.getContent());
								anzGang.add(zeile);

								zeile = new StatistikZeile();
								zeile.setText("Anzahl unbekannte IG");
								zeile.setAnzahl(data.anzUnknown.getContent());
								anzGang.add(zeile);

								zeile = new StatistikZeile();
								zeile.setText("Anzahl neue IG");
								zeile.setAnzahl(data.anzNew.getContent());
								anzGang.add(zeile);

								zeile = new StatistikZeile();
								zeile.setText("Anzahl Abgänge");
								zeile.setAnzahl(data.anzEx.getContent());
								anzGang.add(zeile);
							}
						} else if (dta.data.status.getContent() == 3) {
							if (gangnr.equals("999")) {
								StatistikZeile zeile;

								zeile = new StatistikZeile();
								zeile.setText("Anzahl IG");
								zeile.setAnzahl(data.anzIG.getContent());
								anzGesamt.add(zeile);

								zeile = new StatistikZeile();
								zeile.setText("Anzahl ignorierte IG");
								zeile.setAnzahl(data.anzIgnored.getContent());
								anzGesamt.add(zeile);

								zeile = new StatistikZeile();
								zeile.setText("Anzahl neue IG");
								zeile.setAnzahl(data.anzNew.getContent());
								anzGesamt.add(zeile);

								zeile = new StatistikZeile();
								zeile.setText("Anzahl ignorierte neue IG");
								zeile.setAnzahl(data.anzIgnoredNew.getContent());
								anzGesamt.add(zeile);

								zeile = new StatistikZeile();
								zeile.setText("Anzahl ungeklärte IG");
								zeile.setAnzahl(data.anzUnexplained.getContent());
								anzGesamt.add(zeile);

								zeile = new StatistikZeile();
								zeile.setText("Anzahl Abgänge");
								zeile.setAnzahl(data.anzEx.getContent());
								anzGesamt.add(zeile);
							}
						} else if (dta.data.status.getContent() == 4) {
							if (gangnr.equals("999")) {
								StatistikZeile zeile;
								zeile = new StatistikZeile();
								zeile.setText("Anzahl IG");
								zeile.setAnzahl(data.anzIG.getContent());
								anzGesamt.add(zeile);

								zeile = new StatistikZeile();
								zeile.setText("Anzahl ignorierte IG");
								zeile.setAnzahl(data.anzIgnored.getContent());
								anzGesamt.add(zeile);

								zeile = new StatistikZeile();
								zeile.setText("Anzahl neue IG");
								zeile.setAnzahl(data.anzNew.getContent());
								anzGesamt.add(zeile);

								zeile = new StatistikZeile();
								zeile.setText("Anzahl ignorierte neue IG");
								zeile.setAnzahl(data.anzIgnoredNew.getContent());
								anzGesamt.add(zeile);

								zeile = new StatistikZeile();
								zeile.setText("Anzahl ungeklärte IG");
								zeile.setAnzahl(data.anzUnexplained.getContent());
								anzGesamt.add(zeile);

								zeile = new StatistikZeile();
								zeile.setText("Anzahl Abgänge");
								zeile.setAnzahl(data.anzEx.getContent());
								anzGesamt.add(zeile);
							}
						}
					}
				}
			}

			// The statistics block, with its separator line, is printed only if at least one
			// section has data; anzAllg counts as filled once its text is non-blank.
			if (anzAllg.getText().trim().length() > 0 || anzGaenge.size() > 0 || anzGesamt.size() > 0) {
				peZeile.down(15);
				peZeile.putHLine(3, 2, 1);
				if (anzAllg.getText().trim().length() > 0) {
					peZeile.down(30);
					peZeile.put(3, 1, 10, anzAllg.getText(), 0, 0);
					// Counts go into column 4, beside their label in column 3.
					peZeile.put(4, 1, 10, INT_12.format(anzAllg.getAnzahl()), 1, 0);
				}
				for (Map.Entry<String, List<StatistikZeile>> gang : anzGaenge.entrySet()) {
					peZeile.down(30);
					peZeile.put(3, 1, 11, "Gang " + gang.getKey().trim() + ":", 0, 0);
					for (StatistikZeile zeile : gang.getValue()) {
						peZeile.down(30);
						peZeile.put(3, 1, 10, zeile.getText().trim(), 0, 0);
						peZeile.put(4, 1, 10, INT_12.format(zeile.getAnzahl()), 1, 0);
					}
				}
				if (anzGesamt.size() > 0) {
					peZeile.down(30);
					peZeile.put(3, 1, 11, "Gesamt: ", 0, 0);
					for (StatistikZeile zeile : anzGesamt) {
						peZeile.down(30);
						peZeile.put(3, 1, 10, zeile.getText().trim(), 0, 0);
						peZeile.put(4, 1, 10, INT_12.format(zeile.getAnzahl()), 1, 0);
					}
				}
			}
		}

		// Extra space is added after each record before the row is measured and placed by printPe.
		peZeile.newLine(2.0);
		printPe(peZeile);
	}

	/**
	 * Druck vorbereiten
	 * 
	 * @throws Exception
	 */
	@Override
	public void preparePrint() throws Exception {
		// All page state is reset, so a second call to preparePrint numbers pages from 1 again.
		peSeite.initialize();
		seite = 0;
		neu = true;

		// lastPage starts at "0" and is raised by printPe each time a page opens, ending at the
		// total page count.
		lastPage = new B2InfoContainer("" + seite);

		// Kopf,Fuß aufbauen
		buildKopf();
		buildFuss();

		for (DtaAbiStamm dta : abiStammSet) {
			drucken(dta, 1);
		}

		// letzte Seite abschließen
		if (peSeite.currentY > 0) {
			seiteEnde();
		}
	}
}
