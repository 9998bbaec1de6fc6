package de.ixnovo.Kai.print.layouts;

import de.ixnovo.Basics.ProgressListener;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.javaPrint.B2Constants;
import de.ixnovo.javaPrint.B2InfoContainer;
import de.ixnovo.javaPrint.B2LayoutDef;
import de.ixnovo.javaPrint.B2PaperElement;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Basis der Server-Layouts (PDF aus den Druck-Jobs). Die Unterklasse setzt title, subtitle,
 * subtitle2 und footerTitle, ruft super.preparePrint() und gibt ihre Elemente mit printPe aus:
 * printPe legt die Seiten an, mit Kopf (Mandant, Buchungskreis, Datum, "Seite n von N", Titel)
 * und Fuß (Linie, footerTitle). Reicht eine Seite nicht, wird sie abgeschlossen, und auf der
 * neuen Seite werden die Gruppenköpfe peLevel1Kopf und peLevel2Kopf wiederholt, mit dem Vermerk
 * fortsKey1Label bzw. fortsKey2Label.
 *
 * @param <T> Typ des ausgewählten Satzes, auf den der Druck beschränkt ist
 */
public abstract class BaseLayoutDef<T> extends B2LayoutDef implements B2Constants {

    protected final ServiceProvider serviceProvider;
    protected final User user;
    protected final Buchungskreis buckr;
    protected final T selectedItem;
    protected final boolean extended;
    protected final boolean mitInfo;
    protected final ProgressListener listener;

    protected String title;
    protected String subtitle;
    protected String subtitle2;
    /** Text im Fuß; null = der Titel. */
    protected String footerTitle;
    /** Vermerk am wiederholten Kopf der Gruppenstufe 1 bzw. 2 auf Folgeseiten; null = keiner. */
    protected String fortsKey1Label = "Forts.";
    protected String fortsKey2Label = null;
    protected boolean hideKopf;
    protected boolean hideFuss;

    protected final B2PaperElement peSeite;
    protected final B2PaperElement peLevel1Kopf;
    protected final B2PaperElement peLevel2Kopf;
    protected final B2PaperElement peZeile;
    private final B2PaperElement peKopf;
    private final B2PaperElement peFuss;

    private final int breite;
    private final String txtMandant;
    private final String txtBuckr;
    private B2InfoContainer lastPage;
    private int seite;
    private boolean seiteOffen;
    private boolean datenAufSeite;

    protected BaseLayoutDef(ServiceProvider serviceProvider, User user, Buchungskreis buckr, T selectedItem,
                            boolean extended, boolean mitInfo, ProgressListener listener, int[] columns)
            throws ServiceException {
        this.serviceProvider = serviceProvider;
        this.user = user;
        this.buckr = buckr;
        this.selectedItem = selectedItem;
        this.extended = extended;
        this.mitInfo = mitInfo;
        this.listener = listener;

        // The page width is the sum of the column widths. For example {10, 450, 10, 1370, 10}
        // gives 1850. Page and footer use that width as one full-width column.
        int b = 0;
        for (int c : columns)
            b += c;
        breite = b;
        peSeite = new B2PaperElement(this, new int[]{breite});
        peLevel1Kopf = new B2PaperElement(this, columns);
        peLevel2Kopf = new B2PaperElement(this, columns);
        peZeile = new B2PaperElement(this, columns);
        // The header is split into two halves, and the right half takes the remainder. A width of
        // 1851 gives 925 and 926.
        peKopf = new B2PaperElement(this, new int[]{breite / 2, breite - breite / 2});
        peFuss = new B2PaperElement(this, new int[]{breite});

        // Without a buckr, both header lines stay empty. The mandant name is added only if the
        // mandant is found and has a description.
        if (buckr != null) {
            Mandant m = serviceProvider.getMandantenService().getMandant(user, buckr.getMandant());
            txtMandant = buckr.getMandant() + (m == null || m.getBezeichnung() == null ? "" : " - " + m.getBezeichnung().trim());
            txtBuckr = buckr.getBuckr() + (buckr.getBezeichnung() == null ? "" : " - " + buckr.getBezeichnung().trim());
        } else {
            txtMandant = "";
            txtBuckr = "";
        }
    }

    @Override
    public int getRandLinks() {
        return 150;
    }

    @Override
    public int getRandRechts() {
        return 100;
    }

    /**
     * Beginnt den Aufbau: Seitenzählung und Fuß. Titel und Fußtext müssen vorher gesetzt sein.
     */
    @Override
    public void preparePrint() throws Exception {
        // Resetting the counters lets the same instance be built again.
        seite = 0;
        seiteOffen = false;
        datenAufSeite = false;
        // Every page header references this one container, and each new page updates it. That way
        // it ends up holding the total page count.
        lastPage = new B2InfoContainer("0");
        peSeite.initialize();
        peLevel1Kopf.initialize();
        peLevel2Kopf.initialize();
        peZeile.initialize();
        // The footer is built only here, so title and footerTitle must be set before this call.
        // Later changes to them do not reach the footer.
        buildFuss();
    }

    /**
     * Gibt pe auf der aktuellen Seite aus und beginnt vorher eine neue, wenn pe nicht mehr über den
     * Fuß passt. pe = null schließt eine offene Seite und beginnt eine neue.
     */
    protected void printPe(B2PaperElement pe) {
        // A null element forces a page break. The new page repeats no group headers because there
        // is no element to compare against.
        if (pe == null) {
            seiteEnde();
            seiteBeginnen(null, false);
            return;
        }
        int fussHoehe = hideFuss ? 0 : peFuss.getHeight();
        // A break happens only after data is on the page. An element taller than the page is still
        // put on a fresh page, rather than opening empty pages one after another.
        if (seiteOffen && datenAufSeite && peSeite.currentY + pe.getHeight() + fussHoehe > getNutzHoehe())
            seiteEnde();
        // A page counter above zero marks a continuation page, so the first page never repeats
        // group headers.
        if (!seiteOffen)
            seiteBeginnen(pe, seite > 0);
        peSeite.put(0, pe);
        peSeite.down(pe.getHeight());
        datenAufSeite = true;
    }

    /**
     * Schließt die offene Seite mit dem Fuß am unteren Rand ab.
     */
    protected void seiteEnde() {
        // Calling this without an open page does nothing, so a second call is harmless.
        if (!seiteOffen)
            return;
        if (!hideFuss) {
            // The footer is pinned to the bottom of the usable height, whatever the content height
            // is.
            peSeite.setPosition(getNutzHoehe() - peFuss.getHeight());
            peSeite.put(0, peFuss);
        }
        collectPage(peSeite);
        peSeite.initialize();
        seiteOffen = false;
        datenAufSeite = false;
    }

    private void seiteBeginnen(B2PaperElement pe, boolean fortsetzung) {
        peSeite.initialize();
        seite++;
        lastPage.setString("" + seite);
        seiteOffen = true;
        if (!hideKopf) {
            buildKopf();
            peSeite.put(0, peKopf);
            peSeite.down(peKopf.getHeight());
        }
        // If pe is itself the level-1 header, nothing is repeated. If pe is the level-2 header,
        // only level 1 is repeated. Otherwise every non-empty header is repeated. When level 1 is
        // empty, level 2 is repeated alone.
        if (fortsetzung && pe != null) {
            if (pe != peLevel1Kopf && !peLevel1Kopf.isEmpty()) {
                wiederholen(peLevel1Kopf, fortsKey1Label);
                if (pe != peLevel2Kopf && !peLevel2Kopf.isEmpty())
                    wiederholen(peLevel2Kopf, fortsKey2Label);
            } else if (pe != peLevel1Kopf && pe != peLevel2Kopf && !peLevel2Kopf.isEmpty()) {
                wiederholen(peLevel2Kopf, fortsKey2Label);
            }
        }
    }

    private void wiederholen(B2PaperElement kopf, String vermerk) {
        int y = peSeite.currentY;
        peSeite.put(0, kopf);
        if (vermerk != null) {
            // auf die erste Zeile des Kopfes
            peSeite.setPosition(y + Math.min(40, kopf.getHeight()));
            peSeite.put(0, 1, 10, vermerk, Right);
        }
        // This restores the cursor to the end of the header, because placing the note moved it.
        peSeite.setPosition(y + kopf.getHeight());
    }

    private void buildKopf() {
        peKopf.initialize();
        peKopf.newLine();
        peKopf.put(0, 1, 13, txtMandant, Left);
        // The time is taken when each page's header is built, so different pages can show
        // different seconds.
        peKopf.put(1, 1, 12, new SimpleDateFormat("dd.MM.yyyy  HH:mm:ss").format(new Date()), Right);
        peKopf.newLine();
        peKopf.put(0, 1, 13, txtBuckr, Left);
        peKopf.put(1, 1, 12, new B2InfoContainer("Seite " + seite + " von ", lastPage), Right);
        peKopf.newLine(1.5);
        if (title != null) {
            peKopf.put(0, 2, 17, title, Center);
            peKopf.newLine(1.2);
        }
        if (subtitle != null) {
            peKopf.put(0, 2, 15, subtitle, Center);
            peKopf.newLine();
        }
        if (subtitle2 != null) {
            peKopf.put(0, 2, 12, subtitle2, Center);
            peKopf.newLine();
        }
        peKopf.down(20);
        peKopf.putHLine(0, 2, 3);
        peKopf.down(40);
        peKopf.put(0, 1, 10, "", Left);
    }

    private void buildFuss() {
        peFuss.initialize();
        if (hideFuss)
            return;
        peFuss.down(20);
        peFuss.putHLine(0, 1, 3);
        peFuss.down(40);
        // The footer text is footerTitle, falling back to the title, and then to an empty string.
        peFuss.put(0, 1, 10, footerTitle == null ? (title == null ? "" : title) : footerTitle, Center);
    }
}
