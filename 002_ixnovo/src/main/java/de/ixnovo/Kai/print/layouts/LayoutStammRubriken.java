/*
 * Prints a list of rubrics with designation, position, booking circle and a wrapped visibility
 * text below the designation. The rows come either from a given set or, in the server constructor,
 * from the RubrikService in service order. preparePrint resets the page state and calls
 * druckRubriken, which builds the column header into peKopf and sends one row per rubric through
 * printPe. printPe appends rows to peSeite while they fit above the footer, and otherwise closes
 * the page with seiteEnde and starts a new one. The flag neu stays true until the first rubric has
 * been printed and decides whether printPe checks the fit and whether "Fortsetzung" is added.
 */
package de.ixnovo.Kai.print.layouts;

import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.PojoConverter;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.data.DtaMandant;
import de.ixnovo.Kai.data.DtaRubrik;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.Rubrik;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.javaPrint.B2Constants;
import de.ixnovo.javaPrint.B2InfoContainer;
import de.ixnovo.javaPrint.B2LayoutDef;
import de.ixnovo.javaPrint.B2PaperElement;

import java.awt.Font;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

public class LayoutStammRubriken extends B2LayoutDef implements B2Constants
{
	private DialogController dc;
	
    private Set<DtaRubrik> mRubriken;

    /**
     * Widths of rubric, designation, position and booking-circle columns; col[1] also bounds the
     * wrapped designation and visibility text.
     */
    private int col[] = {400, 1000, 150, 250 };

    private B2PaperElement peFuss = new B2PaperElement(this, new int[]{1800});
    private B2PaperElement peTyp = new B2PaperElement(this, col);
    private B2PaperElement peKopf = new B2PaperElement(this, new int[]{1800});
    private B2PaperElement peSeite = new B2PaperElement(this, new int[]{100, 1800});

    private int seite = 0;
    private B2InfoContainer lastPage;
    /**
     * True until the first rubric row has been printed. While it is true, printPe always opens a
     * new page and adds no continuation marker.
     */
    private boolean neu = true;

    private Mandant mandant;
    private Buchungskreis buckr;
    private LayoutListener listener;

    /**
     * Client constructor: mandant stays null, so preparePrint takes client and booking circle from
     * the session.
     */
    public LayoutStammRubriken(Set<DtaRubrik> set)
    {
        this.mRubriken = set;
    }

    /**
     * Server-Druck: die Rubriken des Buchungskreises (mit extended auch die übergreifenden).
     */
    public LayoutStammRubriken(ServiceProvider serviceProvider, User user, Buchungskreis buckr, boolean extended, LayoutListener listener)
        throws ServiceException
    {
        this.buckr = buckr;
        this.mandant = serviceProvider.getMandantenService().getMandant(user, buckr.getMandant());
        this.listener = listener;
        // A LinkedHashSet keeps the order returned by the service; rubrics equal by equals appear
        // once.
        this.mRubriken = new LinkedHashSet<>();
        for (Rubrik r : serviceProvider.getRubrikService().getAllRubriken(user, buckr, extended))
            mRubriken.add(PojoConverter.convertToDataGroup(r, DtaRubrik.class));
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
     * Resets page counter, neu and the shared page container, and builds the footer that every fit
     * check needs, before printing.
     */
    public void preparePrint() throws Exception
    {
    	if (mandant == null) {
    		dc = DialogController.getInstance();
    		mandant = dc.user.getMandant();
    		buckr = dc.user.getBuckr();
    	}
    	
        peSeite.initialize();
        seite = 0;
        neu = true;
        lastPage = new B2InfoContainer("" + seite);

        buildFuss();

        druckRubriken(mRubriken);

    }

    /**
     * Builds the column header into peKopf, then prints one row per rubric and always closes the
     * last page. With an empty set no page header is created, and only the footer is placed on the
     * initialized page.
     */
    public void druckRubriken(Set<DtaRubrik> mRubriken)
        throws ServiceException
    {
        peSeite.initialize();
        peKopf.initialize();

        // The box from column 0 to column 3 is filled after the labels to shade the header band.
        peTyp.initialize();
        peTyp.down(-10);
        peTyp.setVPoint("BOX", 0, 1, 1,  0, 0);
        peTyp.setVPoint("BOX", 3, 1, 1,  1, 0);
        peTyp.down(40);

        peTyp.put(0, 1, 12, "Rubrik", 0, 0);
        peTyp.put(1, 1, 12, "Bezeichnung", 0, 0);
        peTyp.put(2, 1, 12, "Position", 0, 0);
        peTyp.put(3, 1, 12, "BucKr", 0, 0);
        peTyp.down(10);
        peTyp.fillBox("BOX");
        peTyp.down(45);

        peKopf.put(0, peTyp);
        peKopf.down(peTyp.getTomsHeight());

        peTyp.initialize();

        // Only when rows were already printed before this call is an empty row passed on, which
        // checks the fit and may start a page.
        if(!neu) {
        	printPe(peTyp);
        }

        Iterator<DtaRubrik> it = mRubriken.iterator();
        int count = 0;

        while(it.hasNext())
        {
            DtaRubrik dtaRubrik = it.next();
            // Progress is reported as count out of the set size, starting at 1.
            if (listener != null) listener.onProgress("Druckaufbereitung", ++count, mRubriken.size());

            int klFont = 12;

            /*
             * Wenn man in einem anderen Buckreis ist, die Rubrik kursiv hervorheben
             */
            if(!dtaRubrik.pKey.manHH.haushalt.toString().trim().equals(buckr.getBuckr().trim()))
            {
                klFont = 1032;
            }

            peTyp.initialize();

            peTyp.put(0, 1, klFont, dtaRubrik.pKey.rubrik.toString().trim(), 0, 0);
            // The designation wraps into as many lines as needed, at the full col[1] width in the
            // row's font.
            String[] txtRubrikBezeichnung = B2Utils.getWrappedString2(dtaRubrik.data.bezeichnung.toString().trim(), col[1], getFont(klFont));

            // Position is placed in column 2 with alignment 2, and the circle appears only for
            // rubrics of another booking circle, which also print in italic font 1032.
            peTyp.put(2, 1, klFont, dtaRubrik.data.pos.toString().trim(), 2, 0);

            if(!dtaRubrik.pKey.manHH.haushalt.toString().trim().equals(buckr.getBuckr().trim()))
              peTyp.put(3, 1, klFont, dtaRubrik.pKey.manHH.haushalt.toString().trim(), 0, 0);
            
            // Each designation line advances one line, so newLine(-1.0) steps back after the loop
            // and the row ends on the last text line.
            for(String zeile : txtRubrikBezeichnung) {
            	peTyp.put(1, 1, klFont, zeile, 0, 0);
            	peTyp.newLine();
            }
            peTyp.newLine(-1.0);
            
            if(!dtaRubrik.data.fsichtbar.isContentEmpty())
            {
            	// Runs of whitespace in the visibility text collapse to single spaces before
            	// wrapping it in the small font 8 beneath the designation.
            	String[] zeilen = B2Utils.getWrappedString2(dtaRubrik.data.fsichtbar.toString().trim().replaceAll("[\\s\\s]+", " "), col[1], this.getFont(8));
            	for(String zeile : zeilen) {
            		peTyp.newLine();
            		peTyp.put(1, 1, 8, zeile, 0, 0);
            	}
            	peTyp.down(15);
            	// A blank after the extra spacing keeps that spacing inside the row's height.
            	peTyp.put(1, 1, 8, " ", 0, 0);
            }

            peTyp.newLine();
            printPe(peTyp);

            neu = false;

        }
        // Always closes the last page, even when the last row just opened it.
        seiteEnde();
    }

    /**
     * Adds pe to the current page if it fits above the footer. Otherwise it closes the page and
     * starts a new one with page header, column header and, once rows exist, a "Fortsetzung"
     * marker.
     */
    public void printPe(B2PaperElement pe)
        throws ServiceException
    {

        if(!neu) //Nur abprüfen, sobald bereits eine Seite angefangen wurde
        {
        	// Same reservation as for units: footer height plus 30 plus the row height must stay
        	// within getNutzHoehe(). For example, 2500 + 80 + 30 + 60 = 2670.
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

        peSeite.initialize();
        seite++;
        lastPage.setString("" + seite);

        B2PaperElement peManHH = new B2PaperElement(this, new int[]{965});

        peManHH.initialize();

        DtaMandant mandant = PojoConverter.convertToDataGroup(this.mandant, DtaMandant.class);
        DtaMandant haushalt = PojoConverter.convertToDataGroup(buckr, DtaMandant.class);
        
        peManHH.put(0, 1, 13, this.mandant.getMandant() + " - " + mandant.data.bezeichnung.toString().trim(), 0, 0);
        peManHH.newLine();
        peManHH.put(0, 1, 13, buckr.getBuckr() + " - " + haushalt.data.bezeichnung.toString().trim(), 0, 0);

        peSeite.setPosition(150);
        peSeite.put(1, peManHH);
        peSeite.put(1, 1, 12, new SimpleDateFormat("dd.MM.yyyy  HH:mm:ss").format(Calendar.getInstance().getTime()), 1,0);
        peSeite.newLine();
        peSeite.put(1, 1, 12, new B2InfoContainer("Seite " + seite + " von ", lastPage), 1,0);
        peSeite.newLine(2.0);
        peSeite.put(1, 1, 17, "Rubriken", 2);
        peSeite.newLine();
        peSeite.putHLine(1, 1, 2);
        peSeite.newLine(2.0);
        peSeite.put(1, peKopf);
        peSeite.down(peKopf.getTomsHeight());

        // After the first rubric every new page is a continuation; the marker is drawn 42 units
        // higher, inside the column header band.
        if(!neu)
        {
            peSeite.down(-42);
            peSeite.put(1, 1, 12, "Fortsetzung" , 1);
            peSeite.down(42);
        }


        if(pe != peKopf) {
        	peSeite.put(1, pe);
        	peSeite.down(pe.getTomsHeight());
        }
    }

    //Abschluß der aktuellen Seite mit Fuß
    private void seiteEnde()
    {
        // The footer is placed so that it ends 10 units above the usable height, independent of
        // the page's fill level.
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
        peFuss.put(0, 1, 10, "Liste über Rubriken", 2,0);
    }

    @Override
    public Font getFont(int fontNum)
    {
        // Font 8 is plain Dialog at eight points and 1032/1033 are italic and bold italic at ten,
        // all scaled by getScale(); other numbers go to the base layout.
        if(fontNum == 8) {
        	return new Font("Dialog", Font.PLAIN, (int)(8 * getScale()));
        }
        if(fontNum == 1032) {
        	return new Font("Dialog", Font.ITALIC, (int)(10 * getScale()));
        }
        if(fontNum == 1033) {
        	return new Font("Dialog", Font.BOLD | Font.ITALIC, (int)(10 * getScale()));
        }

        return super.getFont(fontNum);
    }
}
