/*
 * Lays out a printed inventory plan for one DtaAbiStamm: one header row of column titles, then one
 * row per DtaAbiBereich, split into pages. preparePrint builds the reusable header and footer
 * elements first, then drucken fills one row at a time and hands it to printPe. printPe adds the
 * row to the current page if it fits above the footer. Otherwise it closes the page with seiteEnde
 * and starts a new one with the page heading. The fields seite, neu, lastPage and peSeite carry
 * the page state between these calls.
 */
package de.ixnovo.Kai.print.layouts;

import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.PojoConverter;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.client.KaiClient;
import de.ixnovo.Kai.data.DtaAbiBereich;
import de.ixnovo.Kai.data.DtaAbiStamm;
import de.ixnovo.Kai.data.DtaMandant;
import de.ixnovo.javaPrint.B2Constants;
import de.ixnovo.javaPrint.B2InfoContainer;
import de.ixnovo.javaPrint.B2LayoutDef;
import de.ixnovo.javaPrint.B2PaperElement;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;

public class LayoutSachplan extends B2LayoutDef implements B2Constants {

	private int seite=0;
	/**
	 * Even indices are spacers and odd indices (1 to 13) are the text columns that put addresses,
	 * giving 15 widths that add up to 1680.
	 */
	private int[] col = { 10, 260, 10, 104, 10, 156, 190, 260, 10, 104, 390, 78, 10, 78, 10 };
	private B2PaperElement peZeile = new B2PaperElement(this, col);
	private B2PaperElement peSeite = new B2PaperElement(this, new int[] { 100, 1800 });
	private B2PaperElement peKopf = new B2PaperElement(this, new int[] { 1800 });
	private B2PaperElement peFuss = new B2PaperElement(this, new int[] { 1800 });
	/**
	 * One container shared by every page's "Seite n von" text; printPe updates it each time a page
	 * starts, so it holds the final page count once the run ends.
	 */
	private B2InfoContainer lastPage;
	/**
	 * True until the first row is printed, so the first row opens page one without a fit check.
	 */
	private boolean neu = true;
	private DialogController dc = DialogController.getInstance();
	private DtaAbiStamm dtaAbiStamm;
	private DtaMandant dtaMandant;
	
	public LayoutSachplan(DtaAbiStamm dta) {
		dtaAbiStamm = dta;
		// Column titles in buildKopf come from these client settings, not from the printed record.
		dtaMandant = PojoConverter.convertToDataGroup(dc.user.getBuckrParams(), DtaMandant.class);
	}
	
	@Override
	public int getOrientation() {
		return 1;
	}

	@Override
	public int getRandLinks() {
		return 100;
	}

	@Override
	public int getRandRechts() {
		return 0;
	}

	@Override
	public int getRandOben() {
		return 0;
	}

	/**
	 * Draws the column-title row inside a box whose vertical lines are set at 0, Left and Right,
	 * then leaves 45 units of space below it.
	 */
	private void buildKopf() {
		peKopf.initialize();
		peKopf.setVPoint("BOX", 0, 1, 1, 0, 0);
		peKopf.setVPoint("BOX", 0, 1, 1, Left, 0);
		peKopf.setVPoint("BOX", 0, 1, 1, Right, 0);
		peKopf.down(40);
		peZeile.initialize();
		// Each title is wrapped to its column width and only the first line is kept, with "..." as
		// the wrap marker.
		peZeile.put(1, 1, 12, B2Utils.getWrappedString(dtaMandant.data.bezeichnungGebaeude.getContent().trim(), 260, getFont(12), "...")[0], Left, 0);
		peZeile.put(3, 1, 12, B2Utils.getWrappedString(dtaMandant.data.bezeichnungEtage.getContent().trim(), 104, getFont(12), "...")[0], Left, 0);
		peZeile.put(5, 1, 12, B2Utils.getWrappedString(dtaMandant.data.bezeichnungRaum.getContent().trim(), 260, getFont(12), "...")[0], Left, 0);
		peZeile.put(7, 1, 12, B2Utils.getWrappedString(dtaMandant.data.bezeichnungOrgeinheit.getContent().trim(), 260, getFont(12), "...")[0], Left, 0);
		peZeile.put(9, 1, 12, B2Utils.getWrappedString(dtaMandant.data.bezeichnungBereich.getContent().trim(), 260, getFont(12), "...")[0], Left, 0);
		peZeile.put(11, 1, 12, "Typ", Left, 0);
		peZeile.put(13, 1, 12, "U-Typ", Left, 0);
		peZeile.down(30);
		peKopf.put(0, peZeile);
		peKopf.down(peZeile.getTomsHeight());
		peKopf.fillBox("BOX");
		peKopf.down(45);
	}

	private void buildFuss() {
		peFuss.initialize();
		peFuss.down(20);
		peFuss.putHLine(0, 1, 3);
		peFuss.down(40);
		peFuss.put(0, 1, 10, "Inventur Sachplan", Center, 0);
	}
	
	/**
	 * Anchors the footer at the bottom: it moves to 10 units above the usable height, goes back up
	 * by the footer height, and hands the page to collectPage.
	 */
	private void seiteEnde() {
		peSeite.setPosition(getNutzHoehe()-10);
		peSeite.down(0-peFuss.getTomsHeight());
		peSeite.put(1, peFuss);
		collectPage(peSeite);
	}
	
	private void printPe(B2PaperElement pe) throws ServiceException {
		if(!neu) {
			// Fit test leaves room for the footer plus 30 units. For example, with currentY 2400,
			// a footer of 80 and a row of 120, the total is 2630, which fails against a usable
			// height of 2600 and starts a new page.
			int position = peSeite.currentY + peFuss.getTomsHeight()+ 30;
			position += pe.getTomsHeight();
			if(position <= getNutzHoehe()) {
				peSeite.put(1, pe);
				peSeite.down(pe.getTomsHeight());
				return;
			}
			else {
				seiteEnde();
			}
		}
		neu = false;
		peSeite.initialize();
		seite++;
		// Keeps the shared total equal to the newest page number.
		lastPage.setString(""+seite);
		B2PaperElement peManHH = new B2PaperElement(this, new int[] { 965 });
		peManHH.initialize();
		// The client and budget names are fetched from the service again on each new page.
		final DtaMandant mandant = PojoConverter.convertToDataGroup(
						KaiClient.getInstance().getServiceProvider().getMandantenService().getMandant(dc.user.getUser(), dtaAbiStamm.pKey.manHH.mandant.toString()), DtaMandant.class); 
		final DtaMandant haushalt = PojoConverter.convertToDataGroup(
				KaiClient.getInstance().getServiceProvider().getMandantenService().getBuchungskreis(dc.user.getUser(), dtaAbiStamm.pKey.manHH.mandant.toString(), dtaAbiStamm.pKey.manHH.haushalt.toString()), DtaMandant.class); 
		peManHH.put(0, 1, 13, mandant.pKey.mandant.toString().trim()+" - "+mandant.data.bezeichnung.toString().trim(), Left, 0);
		peManHH.newLine();
		peManHH.put(0, 1, 13, haushalt.pKey.haushalt.toString().trim()+" - "+haushalt.data.bezeichnung.toString().trim(), Left, 0);
		// Page heading starts 150 units down, with the client/budget block on the left and the
		// date and page number on the right.
		peSeite.setPosition(150);
		peSeite.put(1, peManHH);
		peSeite.put(1, 1, 12, new SimpleDateFormat("dd.MM.yyyy  HH:mm:ss").format(Calendar.getInstance().getTime()), Right, 0);
		peSeite.newLine();
		peSeite.put(1, 1, 12, new B2InfoContainer("Seite "+seite+" von ", lastPage), Right, 0);
		peSeite.newLine(2.0);
		peSeite.put(1, 1, 17, "Sachplan für Inventur", Center);
		peSeite.newLine(1.5);
		peSeite.put(1, 1, 17, dtaAbiStamm.pKey.abinummer.getContent().trim(), Center);
		peSeite.newLine(1.0);
		peSeite.putHLine(1, 1, 2);
		peSeite.newLine(2.0);
		peSeite.put(1, peKopf);
		peSeite.down(peKopf.getTomsHeight());
		peSeite.put(1,pe);
		peSeite.down(pe.getTomsHeight());
	}
	
	private void drucken(DtaAbiBereich dta) throws ServiceException {
		// Each row gets a fresh element, so the element built in buildKopf is not reused.
		peZeile = new B2PaperElement(this, col);
		peZeile.initialize();
		// An empty building prints "Alle Standorte" and leaves the floor and room columns blank;
		// the later blocks follow the same pattern for org unit and type.
		if(dta.data.gebaeude.isContentEmpty()) {
			peZeile.put(1, 1, 12, "Alle Standorte", Left, 0);
		}
		else {
			peZeile.put(1, 1, 12, dta.data.gebaeude.toString(), Left, 0);
			peZeile.put(3, 1, 12, dta.data.etage.toString(), Left, 0);
			peZeile.put(5, 1, 12, dta.data.raum.toString(), Left, 0);
		}

		if(dta.data.orgeinheit.isContentEmpty()) {
			peZeile.put(7, 1, 12, "Alle Org.-Einheiten", Left, 0);
		}
		else {
			peZeile.put(7, 1, 12, dta.data.orgeinheit.toString(), Left, 0);
			peZeile.put(9, 1, 12, dta.data.bereich.toString(), Left, 0);
		}
		
		if(dta.data.hauptTyp.isContentEmpty()) {
			peZeile.put(11, 1, 12, "Alle Typen", Left, 0);
		}
		else {
			peZeile.put(11, 1, 12, dta.data.hauptTyp.toString(), Left, 0);
			peZeile.put(13, 1, 12, dta.data.unterTyp.toString(), Left, 0);
		}
		
		if(!dta.data.formel.isContentEmpty()) {
			peZeile.down(50);
			peZeile.put(1, 1, 10, "Formel:", Right, 0);
			// The formula is wrapped to 1620 units starting at column 3, and each wrapped line
			// moves down 40 units.
			String[] zeilen = B2Utils.getWrappedString(dta.data.formel.toString(), 1620, getFont(10));
			for(String zeile : zeilen) {
				peZeile.put(3, 1, 10, zeile, Left, 0);
				peZeile.down(40);
			}
		}
		
		peZeile.down(45);
		printPe(peZeile);
	}
	
	@Override
	public void preparePrint() throws Exception {
		// Rows are printed in the iteration order of this map.
		final Map<String, DtaAbiBereich> map = KaiClient.getInstance().getCtrlAbi().getSortedBereiche(dtaAbiStamm.pKey); 
		peSeite.initialize();
		seite=0;
		neu = true;
		// Page state is reset here, so preparePrint can run again on the same layout.
		lastPage = new B2InfoContainer(""+seite);
		buildKopf();
		buildFuss();
		for(DtaAbiBereich dta : map.values()) {
			drucken(dta);
		}
		// The last page is closed only when something was placed on peSeite.
		if(peSeite.currentY > 0)
			seiteEnde();
	}
}
