package de.ixnovo.javaPrint;

import java.awt.Font;
import java.awt.print.PageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Basis eines Drucklayouts. Alle Maße sind Zehntelmillimeter. Ein Layout baut in
 * {@link #preparePrint()} seine Seiten aus {@link B2PaperElement}en auf und übergibt jede fertige
 * Seite mit {@link #collectPage(B2PaperElement)}; die Ausgabe (Vorschau, PDF) zeichnet die
 * gesammelten Seiten danach.
 * <p>
 * Schriften werden über Nummern angesprochen: Schrift n ist "Dialog" in n Punkt, ungerade Nummern
 * fett. Layouts mit eigenen Schriften überschreiben {@link #getFont(int)}.
 */
public abstract class B2LayoutDef {

    /** Zehntelmillimeter je Schriftpunkt: Punkte der Bildschirmdarstellung (96 dpi), wie die Spaltenbreiten der Layouts sie annehmen. */
    private static final float SCALE = 254f / 96f;

    /** Die gesammelten Seiten. */
    protected List<B2PaperElement> paperElements = new ArrayList<>();
    /** Papiermaße, wenn das Layout sie setzt; 0 = DIN A4 in der Ausrichtung des Layouts. */
    protected int papierHoehe;
    /**
     * 0 or below falls back to A4 in the layout's orientation.
     */
    protected int papierBreite;

    /**
     * Baut alle Seiten auf und übergibt jede mit collectPage.
     */
    public abstract void preparePrint() throws Exception;

    /**
     * Wertet eine Zeile der Druckdaten aus, wenn das Layout aus einer Textdatei gespeist wird;
     * Layouts, die ihre Daten selbst laden, brauchen keine.
     */
    public void analyseLine(String zeile) throws Exception {
    }

    /**
     * Ausrichtung als Konstante von {@link PageFormat} (PORTRAIT = 1, LANDSCAPE = 0).
     */
    public int getOrientation() {
        // Override this for landscape; the default paper height and width swap with it.
        return PageFormat.PORTRAIT;
    }

    public int getRandLinks() {
        // The default of 100 is 10 mm on each side.
        return 100;
    }

    public int getRandRechts() {
        return 100;
    }

    public int getRandOben() {
        return 100;
    }

    public int getRandUnten() {
        return 100;
    }

    /**
     * Höhe des Papiers, so wie es bedruckt wird (im Querformat die kurze Seite).
     */
    public int getPapierHoehe() {
        if (papierHoehe > 0)
            return papierHoehe;
        // A4 in tenths of a millimetre is 2100 x 2970.
        return getOrientation() == PageFormat.LANDSCAPE ? 2100 : 2970;
    }

    /**
     * Breite des Papiers, so wie es bedruckt wird (im Querformat die lange Seite).
     */
    public int getPapierBreite() {
        if (papierBreite > 0)
            return papierBreite;
        return getOrientation() == PageFormat.LANDSCAPE ? 2970 : 2100;
    }

    /**
     * true: beim Druck dürfen die Ränder an den bedruckbaren Bereich des Druckers angepasst
     * werden; false (Etikettenbögen): die Ränder gelten genau.
     */
    public boolean isRandKorrigierbar() {
        return true;
    }

    /**
     * Nutzbare Höhe einer Seite zwischen oberem und unterem Rand.
     */
    public int getNutzHoehe() {
        // For default A4 portrait, 2970 - 100 - 100 = 2770.
        return getPapierHoehe() - getRandOben() - getRandUnten();
    }

    /**
     * Faktor von Schriftpunkt (Bildpunkt bei 96 dpi) auf Zehntelmillimeter; Schriftgrößen werden als pt * getScale() angelegt.
     */
    public float getScale() {
        return SCALE;
    }

    public Font getFont(int fontNum) {
        // Numbers of 1000 and up add italic, the rest is the point size, and odd sizes are bold.
        // 1011 is 11 pt bold italic at (int)(11 * 2.6458) = 29 tenths of a millimetre; 10 is plain
        // at 26.
        int groesse = fontNum % 1000;
        int stil = groesse % 2 == 1 ? Font.BOLD : Font.PLAIN;
        if (fontNum >= 1000)
            stil |= Font.ITALIC;
        return new Font("Dialog", stil, (int) (groesse * getScale()));
    }

    public B2Context getInitialContext() {
        return new B2Context(getFont(10));
    }

    /**
     * Übernimmt eine fertige Seite. Das Element kann danach für die nächste Seite neu gefüllt
     * werden.
     */
    public void collectPage(B2PaperElement page) {
        // A copy is stored, so the caller may refill page for the next one.
        paperElements.add(page.copy());
    }

    /**
     * Baut die Seiten neu auf und liefert sie.
     */
    public List<B2PaperElement> aufbereiten() throws Exception {
        // Clearing first stops repeated calls from piling up pages. The returned list is the field
        // itself.
        paperElements.clear();
        preparePrint();
        return paperElements;
    }
}
