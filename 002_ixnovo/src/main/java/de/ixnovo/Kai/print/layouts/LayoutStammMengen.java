/*
 * Prints the Mengeneinheiten of one Buchungskreis with the B2 print classes. The map of units is
 * either passed in by the client or built from services on the server, and preparePrint takes
 * Mandant and Buchungskreis from the session when none was loaded. druckMengen builds the column
 * header, prints one row per unit in map order and closes the last page. printPe does the fit
 * check and page breaks, heading each page with Mandant and Buchungskreis names, date, page
 * counter, title and header, and seiteEnde adds the footer and collects the page.
 */
package de.ixnovo.Kai.print.layouts;

import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.PojoConverter;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.data.DtaMandant;
import de.ixnovo.Kai.data.DtaMengenEinheit;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.MengenEinheit;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.javaPrint.B2Constants;
import de.ixnovo.javaPrint.B2InfoContainer;
import de.ixnovo.javaPrint.B2LayoutDef;
import de.ixnovo.javaPrint.B2PaperElement;

import java.awt.Font;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;
import java.util.TreeMap;

public class LayoutStammMengen extends B2LayoutDef implements B2Constants {
    private DialogController dc;

    /**
     * Rows print in the map's own iteration order; the server constructor keys a TreeMap by
     * "einheit|buckr", so rows sort by that string and one unit in two Buchungskreise gives two
     * rows.
     */
    private Map<String, DtaMengenEinheit> mMengen;

    private int col[] = {200, 200, 1050, 350};
    private B2PaperElement peFuss = new B2PaperElement(this, new int[]{1800});
    private B2PaperElement peTyp = new B2PaperElement(this, col);
    private B2PaperElement peKopf = new B2PaperElement(this, new int[]{1800});
    private B2PaperElement peSeite = new B2PaperElement(this, new int[]{100, 1800});

    private int seite = 0;
    private B2InfoContainer lastPage;

    private boolean neu = true;

    private Mandant mandant;
    private Buchungskreis buckr;
    private LayoutListener listener;

    /**
     * Client variant: mandant and buckr stay null until preparePrint fills them from the session.
     */
    public LayoutStammMengen(Map<String, DtaMengenEinheit> map) {
        mMengen = map;
    }

    /**
     * Server-Druck: die Mengeneinheiten des Buchungskreises, mit extended auch die übergreifenden.
     */
    public LayoutStammMengen(ServiceProvider serviceProvider, User user, Buchungskreis buckr, boolean extended, LayoutListener listener) throws ServiceException {
        this.buckr = buckr;
        // The Mandant is looked up by the Buchungskreis' Mandant key so each page header can show
        // its description.
        this.mandant = serviceProvider.getMandantenService().getMandant(user, buckr.getMandant());
        this.listener = listener;
        mMengen = new TreeMap<>();
        for (MengenEinheit me : serviceProvider.getMengenEinheitService().getAllMengeneinheiten(user, buckr, extended))
            mMengen.put(me.getEinheit() + "|" + me.getBuckr(), PojoConverter.convertToDataGroup(me, DtaMengenEinheit.class));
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

    public void preparePrint() throws Exception {
        // Im Client gelten Mandant und Buchungskreis der Sitzung.
        if (mandant == null) {
            dc = DialogController.getInstance();
            mandant = dc.user.getMandant();
            buckr = dc.user.getBuckr();
        }

        peSeite.initialize();
        // Starts at 0 because printPe raises seite before drawing each page header, making the
        // first page 1.
        seite = 0;
        neu = true;
        lastPage = new B2InfoContainer("" + seite);
        buildFuss();

        druckMengen(mMengen);
    }

    public void druckMengen(Map<String, DtaMengenEinheit> mMengen)
            throws ServiceException {
        peSeite.initialize();
        peKopf.initialize();

        peTyp.initialize();
        peTyp.down(-10);
        peTyp.setVPoint("BOX", 0, 1, 1, 0, 0);
        peTyp.setVPoint("BOX", 3, 1, 1, 1, 0);
        peTyp.down(40);

        // Kopfzeile
        peTyp.put(0, 1, 12, "", 0, 0);
        peTyp.put(1, 1, 12, "Einheit", 0, 0);
        peTyp.put(2, 1, 12, "Bezeichnung", 0, 0);
        peTyp.put(3, 1, 12, "BucKr", 0, 0);
        peTyp.down(10);
        peTyp.fillBox("BOX");
        peTyp.down(45);

        peKopf.put(0, peTyp);
        peKopf.down(peTyp.getTomsHeight());

        peTyp.initialize();

        // On the path through preparePrint neu is true here, so no row is added yet and the first
        // unit row opens the first page.
        if (!neu) {
            printPe(peTyp);
        }

        int count = 0;
        for (DtaMengenEinheit dtaMenge : mMengen.values()) {
            if (listener != null) listener.onProgress("Druckaufbereitung", ++count, mMengen.size());
            // Trimming both sides lets keys padded with spaces still match the current
            // Buchungskreis.
            int klFont = 12;

            // Wenn andere Haushaltsstelle -> kursiv + kleinerer Font
            if (!dtaMenge.pKey.manHH.haushalt.toString().trim().equals(buckr.getBuckr().trim())) {
                klFont = 1032;
            }

            peTyp.initialize();

            peTyp.put(1, 1, klFont, dtaMenge.pKey.einheit.toString().trim(), 0, 0);
            // Wraps the description to width 1030 in the chosen font and keeps only the first
            // line, so a long text prints on one line with "..." passed as the cut marker.
            String txtMengeBezeichnung = B2Utils.getWrappedString(dtaMenge.data.bezeichnung.toString().trim(), 1030, getFont(klFont), "...")[0];
            peTyp.put(2, 1, klFont, txtMengeBezeichnung, 0, 0);
            // The BucKr column is filled only for units of another Buchungskreis.
            if (!dtaMenge.pKey.manHH.haushalt.toString().trim().equals(buckr.getBuckr().trim()))
                peTyp.put(3, 1, klFont, dtaMenge.pKey.manHH.haushalt.toString().trim(), 0, 0);
            peTyp.newLine();

            printPe(peTyp);
            // Once a row is printed, later pages get the "Fortsetzung" marker and fit checks
            // apply.
            neu = false;
        }

        // With an empty map no page was opened, yet this still places the footer on the empty
        // peSeite and collects it.
        seiteEnde();
    }

    /**
     * Same fit rule as the Mandanten layout: current height plus footer, a gap of 30 and pe must
     * stay within getNutzHoehe().
     */
    public void printPe(B2PaperElement pe) throws ServiceException {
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

            // Ansonsten Seite abschließen und neue beginnen
            seiteEnde();
        }
        // Neue Seite

        peSeite.initialize();

        seite++;
        lastPage.setString("" + seite);

        // A one-column block of width 965 that holds two lines: Mandant number with description,
        // and Buchungskreis number with description.
        B2PaperElement peManHH = new B2PaperElement(this, new int[]{965});
        peManHH.initialize();
        DtaMandant mandant = PojoConverter.convertToDataGroup(this.mandant, DtaMandant.class);
        // The Buchungskreis is converted through the same DtaMandant type to read its description.
        DtaMandant haushalt = PojoConverter.convertToDataGroup(buckr, DtaMandant.class);
        peManHH.put(0, 1, 13, this.mandant.getMandant() + " - " + mandant.data.bezeichnung.toString().trim(), 0, 0);
        peManHH.newLine();
        peManHH.put(0, 1, 13, buckr.getBuckr() + " - " + haushalt.data.bezeichnung.toString().trim(), 0, 0);

        peSeite.setPosition(150);
        peSeite.put(1, peManHH);
        peSeite.put(1, 1, 12, new SimpleDateFormat("dd.MM.yyyy  HH:mm:ss").format(Calendar.getInstance().getTime()), 1, 0);
        peSeite.newLine();
        peSeite.put(1, 1, 12, new B2InfoContainer("Seite " + seite + " von ", lastPage), 1, 0);

        peSeite.newLine(2d);

        peSeite.put(1, 1, 17, "Mengeneinheiten", 2);
        peSeite.newLine();
        peSeite.putHLine(1, 1, 2);
        peSeite.newLine(2.0);

        peSeite.put(1, peKopf);
        peSeite.down(peKopf.getTomsHeight());

        if (!neu) {
            peSeite.down(-42);
            peSeite.put(1, 1, 12, "Fortsetzung", 1);
            peSeite.down(42);
        }

        if (pe != peKopf) {
            peSeite.put(1, pe);
            peSeite.down(pe.getTomsHeight());
        }
    }

    private void seiteEnde() {
        // Unlike printPe's new-page path, this does not clear peSeite; printPe initializes it
        // before drawing the next page.
        peSeite.setPosition(getNutzHoehe() - 10);
        peSeite.down(0 - peFuss.getTomsHeight());
        peSeite.put(1, peFuss);

        collectPage(peSeite);
    }

    private void buildFuss() {
        peFuss.initialize();

        peFuss.down(20);
        peFuss.putHLine(0, 1, 3);
        peFuss.down(40);
        peFuss.put(0, 1, 10, "Liste über Mengeneinheiten", 2, 0);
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
