/*
 * Builds a printable directory of Mandant and Buchungskreis records with the B2 print classes.
 * Either constructor fills one sorted set. preparePrint walks that set, and druckMandanten turns
 * each entry into a column header plus one row. printPe packs these rows onto the page element
 * peSeite and opens a new page whenever the next row plus the footer would pass the usable height.
 * seiteEnde places the footer at the foot of each page and hands the page to collectPage, while
 * neu, first and seite carry the paging state between these calls.
 */
package de.ixnovo.Kai.print.layouts;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.client.KaiClient;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.shared.comparator.MandantBuckrComparator;
import de.ixnovo.Kai.shared.enumeration.ManBuckrMode;
import de.ixnovo.javaPrint.B2Constants;
import de.ixnovo.javaPrint.B2InfoContainer;
import de.ixnovo.javaPrint.B2LayoutDef;
import de.ixnovo.javaPrint.B2PaperElement;

import java.awt.Font;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Set;
import java.util.TreeSet;

public class LayoutStammMandanten extends B2LayoutDef implements B2Constants {
    private DialogController dc;

    /**
     * Column widths shared by the header, Mandant and Buchungskreis elements; the header box is
     * anchored at column 0 and column 5, the first and last of the six.
     */
    private int col[] = {200, 200, 1000, 150, 70, 170};
    private B2PaperElement peFuss = new B2PaperElement(this, new int[]{1800});
    private B2PaperElement peMandantKopf = new B2PaperElement(this, col);
    private B2PaperElement peMandant = new B2PaperElement(this, col);
    private B2PaperElement peHaushalt = new B2PaperElement(this, col);
    private B2PaperElement peKopf = new B2PaperElement(this, new int[]{1800});
    private B2PaperElement peSeite = new B2PaperElement(this, new int[]{100, 1800});

    /**
     * True until the first page has been opened; while true, printPe skips the fit test and starts
     * a page at once.
     */
    boolean neu = true;
    /**
     * Stays true until the first page break; after that, each new page shows the "Forts." marker
     * beside the column header.
     */
    boolean first = true;
    int seite = 0;
    /**
     * One container shared by every page's "Seite n von" text; printPe overwrites its string with
     * the current page number on each new page, so after the last page it holds the highest
     * number.
     */
    B2InfoContainer lastPage;

    /**
     * Holds Mandanten and Buchungskreise together, ordered and de-duplicated by
     * MandantBuckrComparator rather than equals, so the print order is whatever that comparator
     * defines.
     */
    private Set<Serializable> manBuckrSet = new TreeSet<Serializable>(MandantBuckrComparator.getInstance());
    private String subtitle = null;
    private LayoutListener listener;

    /**
     * Client variant with three cases: null loads every Mandant and Buchungskreis for the session
     * user in admin mode, and a Mandant adds that Mandant plus its Buchungskreise. Any other
     * argument is cast to Buchungskreis and printed alone, so an object of another type throws
     * ClassCastException.
     */
    public LayoutStammMandanten(Object o) throws ServiceException {
        dc = DialogController.getInstance();

        if (o == null) {
            manBuckrSet.addAll(KaiClient.getInstance().getServiceProvider().getMandantenService().getAllMandanten(dc.user.getUser(), ManBuckrMode.ADMIN));
            manBuckrSet.addAll(KaiClient.getInstance().getServiceProvider().getMandantenService().getAllBuchungskreise(dc.user.getUser(), ManBuckrMode.ADMIN));
            subtitle = "alle Mandanten / alle Buchungskreise";
        } else {
            if (o instanceof Mandant) {
                Mandant m = (Mandant)o;
                manBuckrSet.add(m);
                manBuckrSet.addAll(KaiClient.getInstance().getServiceProvider().getMandantenService().getAllBuchungskreisePerMandant(dc.user.getUser(), m, ManBuckrMode.ADMIN));
                subtitle = m.getMandant() + " / alle Buchungskreise";
            } else {
                Buchungskreis b = (Buchungskreis)o;
                manBuckrSet.add(b);
                // For example, Mandant "10" with BucKr "200" gives the subtitle "10 / 200".
                subtitle = b.getMandant() + " / " + b.getBuckr();
            }
        }
    }

    /**
     * Server-Druck: alle Mandanten und Buchungskreise, oder der Mandant m mit seinen
     * Buchungskreisen.
     */
    public LayoutStammMandanten(ServiceProvider serviceProvider, User user, Mandant m, LayoutListener listener) throws ServiceException {
        this.listener = listener;
        if (m == null) {
            manBuckrSet.addAll(serviceProvider.getMandantenService().getAllMandanten(user, ManBuckrMode.ADMIN));
            manBuckrSet.addAll(serviceProvider.getMandantenService().getAllBuchungskreise(user, ManBuckrMode.ADMIN));
            subtitle = "alle Mandanten / alle Buchungskreise";
        } else {
            manBuckrSet.add(m);
            manBuckrSet.addAll(serviceProvider.getMandantenService().getAllBuchungskreisePerMandant(user, m, ManBuckrMode.ADMIN));
            subtitle = m.getMandant() + " / alle Buchungskreise";
        }
    }

    public int getOrientation() {
        return 1;
    }

    public int getRandLinks() {
        return 100;
    }

    public int getRandRechts() {
        return 0;
    }

    public int getRandOben() {
        return 0;
    }

    public void analyseLine(String zeile) {
    }

    /**
     * Resets paging and builds the footer once, then prints each set entry in order and reports
     * count and total to the listener after each one. A page still open at the end (currentY above
     * 0) is closed so it gets its footer and is collected.
     */
    public void preparePrint() throws Exception {
        peSeite.initialize();
        seite = 1;
        neu = true;
        lastPage = new B2InfoContainer("" + seite);
        buildFuss();

        first = true;
        int count = 0;
        for (Object o : manBuckrSet) {
            druckMandanten(o);
            if (listener != null) listener.onProgress("Druckaufbereitung", ++count, manBuckrSet.size());
        }

        if (peSeite.currentY > 0)
            seiteEnde();
    }

    public void druckMandanten(Object o) throws Exception {
        peKopf.initialize();

        peMandantKopf.initialize();
        // Lifts the start by 10 units and anchors the shaded box at columns 0 and 5, so fillBox
        // covers the whole header width.
        peMandantKopf.down(-10);
        peMandantKopf.setVPoint("BOX", 0, 1, 1, 0, 0);
        peMandantKopf.setVPoint("BOX", 5, 1, 1, 1, 0);

        peMandantKopf.down(40);

        // Kopfzeile
        peMandantKopf.put(0, 1, 12, "Mandant", 0, 0);
        peMandantKopf.put(1, 1, 12, "BucKr", 0, 0);
        peMandantKopf.put(2, 1, 12, "Bezeichnung", 0, 0);

        peMandantKopf.down(15);
        peMandantKopf.fillBox("BOX");
        peMandantKopf.down(45);

        // The finished header goes into peKopf, which printPe puts at the top of each new page;
        // peMandantKopf is then emptied before being passed on.
        peKopf.put(0, peMandantKopf);
        peKopf.down(peMandantKopf.getTomsHeight());

        peMandantKopf.initialize();

        printPe(peMandantKopf);

        peHaushalt.initialize();

        int grFont = 13;

        // peMandant is rebuilt only here, so it keeps the last Mandant row; printPe repeats that
        // row on any page that starts with one of its Buchungskreise.
        if (o instanceof Mandant) {
            Mandant m = (Mandant)o;

            peMandant.initialize();
            peMandant.newLine();

            peMandant.put(0, 1, grFont, m.getMandant(), 0, 0);
            peMandant.put(2, 1, grFont, m.getBezeichnung(), 0, 0);

            peMandant.newLine();

            printPe(peMandant);
        } else if (o instanceof Buchungskreis) {
            Buchungskreis b = (Buchungskreis)o;

            grFont = 12;

            peHaushalt.put(1, 1, grFont, b.getBuckr(), 0, 0);
            peHaushalt.put(2, 1, grFont, b.getBezeichnung(), 0, 0);

            peHaushalt.newLine();

            printPe(peHaushalt);
        }
    }

    /**
     * Adds pe to the current page if it fits; otherwise closes the page and opens one headed by
     * date, page counter, title, subtitle, column header, the current Mandant row and then pe.
     */
    public void printPe(B2PaperElement pe) {
        if (!neu) {
            int position;

            // Anstand nach unten
            position = peSeite.currentY + peFuss.getTomsHeight() + 30;

            // Aktuelle Menge
            position = position + pe.getTomsHeight();

            // Wenn noch ok, dann ausgeben und zurück.
            if (position <= getNutzHoehe()) {
                peSeite.put(1, pe);
                peSeite.down(pe.getTomsHeight());

                return;
            }

            first = false;

            // Ansonsten Seite abschließen und neue beginnen
            seite++;
            seiteEnde();
        }
        // Neue Seite
        neu = false;

        peSeite.initialize();

        lastPage.setString("" + seite);
        peSeite.setPosition(150);
        peSeite.put(1, 1, 12, new SimpleDateFormat("dd.MM.yyyy  HH:mm:ss").format(Calendar.getInstance().getTime()), 1, 0);
        peSeite.newLine();
        peSeite.put(1, 1, 12, new B2InfoContainer("Seite " + seite + " von ", lastPage), 1, 0);

        peSeite.newLine(-1d);
        peSeite.put(1, 1, 17, "Mandanten-Verzeichnis", 2);

        peSeite.newLine(1.2);
        peSeite.put(1, 1, 15, subtitle, 2);

        peSeite.newLine();
        peSeite.putHLine(1, 1, 2);
        peSeite.newLine(2.0);

        peSeite.put(1, peKopf);
        peSeite.down(peKopf.getTomsHeight());

        // Repeats the column header unless pe is that header; from the second page on, "Forts." is
        // drawn 54 units higher, beside it, and the position is then restored.
        if (pe != peMandantKopf) {
            peSeite.put(1, peMandantKopf);
            peSeite.down(peMandantKopf.getTomsHeight());

            if (!first) {
                peSeite.down(-54);
                peSeite.put(1, 1, 12, "   Forts.", 1);
                peSeite.down(54);
            }
        }

        // Skipped when pe is the Mandant row itself, since pe is added just below.
        if (pe != peMandant) {
            peSeite.put(1, peMandant);
            peSeite.down(peMandant.getTomsHeight());
        }

        if (pe != peKopf) {
            peSeite.put(1, pe);
            peSeite.down(pe.getTomsHeight());
        }
    }

    private void seiteEnde() {
        // Places the footer so it ends 10 units above the usable height, however little the page
        // holds, then collects the page and clears peSeite.
        peSeite.setPosition(getNutzHoehe() - 10);
        peSeite.down(0 - peFuss.getTomsHeight());
        peSeite.put(1, peFuss);

        collectPage(peSeite);

        peSeite.initialize();
    }

    private void buildFuss() {
        peFuss.initialize();

        // The footer's height enters every fit check in printPe.
        peFuss.down(20);
        peFuss.putHLine(0, 1, 3);
        peFuss.down(40);
        peFuss.put(0, 1, 10, "Liste über Mandanten", 2, 0);
    }

    /**
     * @see de.ixnovo.javaPrint.B2LayoutDef#getFont(int)
     */
    @Override
    public Font getFont(int fontNum) {
        // Klein
        if (fontNum == 1032) {
            Font font = new Font("Dialog", Font.ITALIC, (int) (10F * getScale()));
            return font;
        }

        // Fett kursiv
        if (fontNum == 1033) {
            Font font = new Font("Dialog", Font.BOLD | Font.ITALIC, (int) (10F * getScale()));
            return font;
        }

        return super.getFont(fontNum);
    }
}
