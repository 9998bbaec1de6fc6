/*
 * Lays out a paginated protocol printout of an import or export run, reading entries from
 * context.filterCtrl.protocolList and titles from the filter, reader or writer. preparePrint
 * builds the footer, lets drucken print the column header and then one or more lines per protocol
 * entry, and closes the last open page. printPe places each element, starting a new page with
 * header, title and a repeated column header when the element does not fit; seiteEnde adds the
 * footer and hands the page over. The page state in peSeite, seite and lastPage is shared by these
 * methods and reset at the start of preparePrint.
 */
package de.ixnovo.Kai.print.layouts;

import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Kai.PojoConverter;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.client.filter.ContextXmlFilter;
import de.ixnovo.Kai.data.DtaMandant;
import de.ixnovo.Kai.filterCtrl.DtaProto;
import de.ixnovo.javaPrint.B2Constants;
import de.ixnovo.javaPrint.B2InfoContainer;
import de.ixnovo.javaPrint.B2LayoutDef;
import de.ixnovo.javaPrint.B2PaperElement;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class LayoutDatenImpExp extends B2LayoutDef implements B2Constants {

    private DialogController dc;
    private ContextXmlFilter context;
    /**
     * The data column is 1050 wide, while drucken wraps data text at 1000.
     */
    private int[] col = {200, 570, 1050};

    private B2PaperElement peFuss = new B2PaperElement(this, new int[] { 1800 } );
    private B2PaperElement peZeile = new B2PaperElement(this, col);

    // Kopf für jede Page
    private B2PaperElement peKopf = new B2PaperElement(this, new int[] {1800});
    // Erste Zeile der Page mit Seitennummer
    private B2PaperElement peSeite = new B2PaperElement(this, new int[] {100, 1800 });
    private int seite = 0;
    private B2InfoContainer lastPage;
    private boolean seitenwechsel = false;

    public LayoutDatenImpExp(ContextXmlFilter context) {
        this.context = context;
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

    @Override
    public void analyseLine(String zeile) {

    }

    @Override
    public void preparePrint() throws Exception {
        // printPe reads the logged-in user's Mandant and Buchungskreis through dc, so preparePrint
        // must run before any printPe call.
        dc = DialogController.getInstance();
        peSeite.initialize();
        seite = 0;
        lastPage = new B2InfoContainer("" + seite);
        buildFuss();

        drucken();

        // Letzte Seite ist in jedem Fall noch nicht drin
        if (peSeite.currentY > 0) {
            // seiteEnde clears peSeite after collecting, so a page already collected is not
            // collected a second time here.
            seiteEnde();
        }
    }

    /**
     * Builds the column header, prints it once as the start of page one, builds the same header
     * again into peKopf for later pages, and then prints each protocol entry line by line.
     */
    public void drucken() throws Exception {
        peKopf.initialize();
        peZeile.initialize();
        peZeile.down(-10);

        // BOX points at columns 0 and 2 let fillBox span the header across all three columns.
        peZeile.setVPoint("BOX", 0, 1, 1, 0, 0);
        peZeile.setVPoint("BOX", 2, 1, 1, 1, 0);
        peZeile.down(40);

        peZeile.put(0, 1, 12, "Typ", 0,0);
        peZeile.put(1, 1, 12, "Schlüssel", 0,0);
        peZeile.put(2, 1, 12, "Daten", 0,0);

        peZeile.down(15);
        peZeile.fillBox("BOX");
        peZeile.down(45);
        // With seite at 0, this first printPe call opens page one; the header goes there without
        // the 'Fortsetzung' mark, which printPe adds only for other elements.
        peKopf.put(0,peZeile);
        peKopf.down(peZeile.getTomsHeight());

        // Druck des ersten Headers
        printPe(peKopf);

        // The header is built a second time, identically, and kept in peKopf, which printPe
        // repeats on each later page.
        peKopf.initialize();
        peZeile.initialize();
        peZeile.down(-10);

        peZeile.setVPoint("BOX", 0, 1, 1, 0, 0);
        peZeile.setVPoint("BOX", 2, 1, 1, 1, 0);
        peZeile.down(40);

        peZeile.put(0, 1, 12, "Typ", 0,0);
        peZeile.put(1, 1, 12, "Schlüssel", 0,0);
        peZeile.put(2, 1, 12, "Daten", 0,0);

        peZeile.down(15);
        peZeile.fillBox("BOX");
        peZeile.down(45);
        peKopf.put(0, peZeile);
        peKopf.down(peZeile.getTomsHeight());

        peZeile.initialize();

        // Durch alle Protokollzeilen loopen
        for (int i = 0; i < context.filterCtrl.protocolList.size(); i++) {
            DtaProto dta = context.filterCtrl.protocolList.get(i);
            // Entries of type '***' are always printed; all other entries only when showErrorsOnly
            // is not set.
            if (dta.getType().equals("***") || !context.showErrorsOnly.isTrue()) {

                peZeile.initialize();
                peZeile.put(0,1,12, dta.getType(), 0);

                // Text ohne Daten -> einzeilige Meldung im Schlüsselfeld ausgeben
                if (dta.getData().length() == 0) {
                    // An entry without data prints its key alone, untruncated, as a single line in
                    // column 1.
                    peZeile.put(1,1,12, dta.getKey(), 0);
                    peZeile.newLine();
                    printPe(peZeile);
                    peZeile.initialize();

                    // Datenzeilen umbrechen
                } else {
                    // Each wrapped piece is printed as its own element, so a long entry can break
                    // across pages between pieces; the key, cut to col[1]-5 = 565 with '...',
                    // appears only on the first piece.
                    String[] zeilen = B2Utils.getWrappedString2(dta.getData(), 1000, getFont(12));
                    for(int row = 0; row < zeilen.length; row++) {
                        if(row == 0) {
                            String key = B2Utils.getWrappedString(dta.getKey(), col[1] - 5, getFont(12), "...")[0];
                            peZeile.put(1,1,12, key, 0);
                        }

                        peZeile.put(2,1,12, zeilen[row], 0);
                        peZeile.newLine();
                        printPe(peZeile);
                        peZeile.initialize();
                    }
                }
            }
        }
    }

    public void printPe(B2PaperElement pe) {

        // Bei Seitenwechsel beginnt der Kopf immer auf einer neuen Seite
        if(seitenwechsel && pe == peKopf){

        } else {
            // Until a page exists (seite is 0) nothing is checked and a new page is opened;
            // otherwise pe must fit below currentY together with the footer, 30 units of margin
            // and, for peKopf, 40 more.
            if(seite > 0) {
                int position = peSeite.currentY + peFuss.getTomsHeight() + 30;
                if (pe == peKopf)
                    position = position + 40;
                position = position + pe.getTomsHeight();
                if (position <= getNutzHoehe()) {
                    peSeite.put(1, pe);
                    peSeite.down(pe.getTomsHeight());
                    return;
                } else {
                    seiteEnde();
                }
            }
        }

        seite++;
        lastPage.setString("" + seite);

        // Built fresh for each page: a 965-wide block with the logged-in Mandant and Buchungskreis
        // and their descriptions, left empty when the export name is 'Mandanten'.
        B2PaperElement peManHH = new B2PaperElement(this, new int[] { 965 } );
        peManHH.initialize();

        DtaMandant mandant = PojoConverter.convertToDataGroup(dc.user.getMandant(), DtaMandant.class);
        DtaMandant haushalt = PojoConverter.convertToDataGroup(dc.user.getBuckr(), DtaMandant.class);

        if (!context.filterCtrl.getFilter().getExportName().trim().equals("Mandanten")) {
            peManHH.put(0, 1, 13,
                    dc.user.getMandantString() + " - " + mandant.data.bezeichnung.toString().trim(),
                    0, 0
            );
            peManHH.newLine();
            peManHH.put(0, 1, 13,
                    dc.user.getBucKreisString() + " - " + haushalt.data.bezeichnung.toString().trim(),
                    0, 0
            );
        }

        peSeite.setPosition(150);
        peSeite.put(1, peManHH);
        peSeite.put(1, 1, 12,
                new SimpleDateFormat("dd.MM.yyyy  HH:mm:ss").format(Calendar.getInstance().getTime()),
                1, 0
        );
        peSeite.newLine();
        peSeite.put(1, 1, 12, new B2InfoContainer("Seite " + seite + " von ", lastPage), 1, 0);

        peSeite.newLine(2.0);


        // Titel der Liste
        if (context.workMode.equals("Import") || context.workMode.equals("Reimport"))
            peSeite.put(1, 1, 17, context.filterCtrl.getFilter().getImportName().trim(), 2);
        else
            peSeite.put(1, 1, 17, context.filterCtrl.getFilter().getExportName().trim(), 2);

        peSeite.newLine(1.2);

        // Title and subtitle both follow context.workMode: 'Import' and 'Reimport' use the import
        // name and the reader's name, any other mode the export name and the writer's name.
        if (context.workMode.equals("Import") || context.workMode.equals("Reimport"))
            peSeite.put(1, 1, 15, context.filterCtrl.getReader().getName(), 2);
        else
            peSeite.put(1, 1, 15, context.filterCtrl.getWriter().getName(), 2);

        peSeite.newLine();
        peSeite.putHLine(1, 1, 2);
        peSeite.newLine(2.0);

        // Zeilenköpfe
        if(pe != peKopf) {
            // On a page opened for a data line the header is repeated, with 'Fortsetzung' placed
            // 55 units above its end.
            peSeite.put(1,peKopf);
            peSeite.down(peKopf.getTomsHeight());
            peSeite.down(-55);
            peSeite.put(1, 1, 12, "Fortsetzung", 1);
            peSeite.down(55);
        }

        peSeite.put(1, pe);
        peSeite.down(pe.getTomsHeight());
    }

    /**
     * Places the footer so it ends 10 units above the usable height, collects the page and clears
     * peSeite for the next one.
     */
    private void seiteEnde() {
        peSeite.setPosition(getNutzHoehe() - 10);
        peSeite.down(0 - peFuss.getTomsHeight());
        peSeite.put(1, peFuss);
        collectPage(peSeite);
        peSeite.initialize();
    }

    private void buildFuss() {
        peFuss.initialize();

        peFuss.down(20);
        peFuss.putHLine(0, 1, 3);
        peFuss.down(40);

        // The footer takes its mode from filterCtrl.getWorkMode(), compared without case, while
        // the title in printPe uses context.workMode; a mode that is neither IMPORT nor EXPORT
        // shows the import name if set, else the export name, else '?'.
        String workMode = context.filterCtrl.getWorkMode();
        String name = "?";

        if (workMode.equalsIgnoreCase("IMPORT")) {
            name = context.filterCtrl.getFilter().getImportName().trim();
        } else if (workMode.equalsIgnoreCase("EXPORT")) {
            name = context.filterCtrl.getFilter().getExportName().trim();
        } else if (context.filterCtrl.getFilter().getImportName() != null) {
            name = context.filterCtrl.getFilter().getImportName().trim();
        } else if (context.filterCtrl.getFilter().getExportName() != null) {
            name = context.filterCtrl.getFilter().getExportName().trim();
        } else {
            name = "?";
        }

        peFuss.put(0, 1, 10,
                name, 2, 0
        );
    }
}
