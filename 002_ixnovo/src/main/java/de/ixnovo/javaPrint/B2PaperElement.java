package de.ixnovo.javaPrint;

import de.ixnovo.DataItems.B2DataElementItem;

import java.awt.Font;
import java.awt.Image;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Ein Block einer Druckseite, eingeteilt in Spalten (Breiten in Zehntelmillimetern). Texte,
 * Linien, Bilder und andere Elemente werden an der aktuellen Position {@link #currentY} in
 * Spalten gesetzt; down, newLine und setPosition verschieben die Position. Texte stehen mit ihrer
 * Grundlinie auf der aktuellen Position, Linien, Bilder und Elemente mit ihrer Oberkante.
 * <p>
 * {@link #getHeight()} reicht bis zur Unterkante des tiefsten Eintrags, {@link #getTomsHeight()}
 * zusätzlich bis zur aktuellen Position (mit den Zeilenvorschüben nach dem letzten Eintrag).
 * <p>
 * Ein eingesetztes Element wird beim Einsetzen kopiert, es kann danach neu gefüllt werden.
 * Texte aus einem {@link B2InfoContainer} werden erst bei der Ausgabe gelesen.
 */
public class B2PaperElement implements B2Constants {

    /** Misst Schriften in Zehntelmillimetern, unabhängig vom Ausgabegerät. */
    private static final FontRenderContext FRC = new FontRenderContext(null, true, true);

    /** Grauwert der Flächen von fillBox. */
    public static final float BOX_GRAU = 0.85f;

    /**
     * Position in tenths of a millimetre from the top of this element.
     */
    public int currentY;

    private final B2LayoutDef layout;
    /**
     * Left edges of all columns plus the right edge of the last, as running sums of the widths.
     * Widths {300, 500} give {0, 300, 800}.
     */
    private final int[] spaltenX;
    private List<Eintrag> eintraege = new ArrayList<>();
    /**
     * Corner points per box name, collected by setVPoint until fillBox consumes them.
     */
    private final Map<String, List<int[]>> vPoints = new HashMap<>();
    /** Höhe der höchsten Schrift in der aktuellen Zeile, 0 = noch nichts gesetzt. */
    private int zeilenHoehe;

    public B2PaperElement(B2LayoutDef layout, int[] spalten) {
        this.layout = layout;
        spaltenX = new int[spalten.length + 1];
        for (int i = 0; i < spalten.length; i++)
            spaltenX[i + 1] = spaltenX[i] + spalten[i];
    }

    /**
     * spaltenX is shared because it never changes after construction. The entry list is copied,
     * and its entries are records. Box points and the current line height are not taken over, so
     * the copy starts a fresh line.
     */
    private B2PaperElement(B2PaperElement pe) {
        layout = pe.layout;
        spaltenX = pe.spaltenX;
        eintraege = new ArrayList<>(pe.eintraege);
        currentY = pe.currentY;
    }

    /**
     * Kopie des aktuellen Inhalts.
     */
    B2PaperElement copy() {
        return new B2PaperElement(this);
    }

    /**
     * Leert das Element und setzt die Position auf 0.
     */
    public void initialize() {
        eintraege = new ArrayList<>();
        vPoints.clear();
        currentY = 0;
        zeilenHoehe = 0;
    }

    public boolean isEmpty() {
        return eintraege.isEmpty();
    }

    /**
     * Höhe des Inhalts: Unterkante des tiefsten Eintrags.
     */
    public int getHeight() {
        int h = 0;
        for (Eintrag e : eintraege)
            h = Math.max(h, e.unterkante());
        return h;
    }

    /**
     * Höhe bis zur aktuellen Position, mindestens bis zur Unterkante des Inhalts.
     */
    public int getTomsHeight() {
        return Math.max(currentY, getHeight());
    }

    public void down(int n) {
        currentY += n;
        // Explicit moves start a new line, so the next newLine measures only what is set after
        // them.
        zeilenHoehe = 0;
    }

    public void setPosition(int y) {
        currentY = y;
        zeilenHoehe = 0;
    }

    /**
     * Geht eine Zeile weiter; die Zeilenhöhe ist die der höchsten Schrift in der aktuellen Zeile,
     * in einer leeren Zeile die der Schrift des Kontexts.
     */
    public void newLine() {
        newLine(1.0);
    }

    public void newLine(double faktor) {
        // 0 means nothing has been set since the last move, so the initial context font's height
        // is used instead.
        int h = zeilenHoehe;
        if (h == 0) {
            h = zeilenHoehe(layout.getInitialContext().getFont());
        }
        // A line height of 38 with factor 1.5 advances by 57.
        currentY += (int) Math.round(h * faktor);
        zeilenHoehe = 0;
    }

    /**
     * Setzt eine Kopie von pe mit seiner Oberkante an die aktuelle Position, links an Spalte
     * spalte.
     */
    public void put(int spalte, B2PaperElement pe) {
        eintraege.add(new Element(x(spalte), currentY, pe.copy()));
    }

    public void put(int spalte, int anzahl, int fontNum, Object wert, int ausrichtung) {
        put(spalte, anzahl, fontNum, wert, ausrichtung, 0);
    }

    /**
     * Setzt einen Wert in die Spalten spalte bis spalte+anzahl-1 (anzahl <= 0: bis zur letzten
     * Spalte), um x nach rechts versetzt. Texte, Datenfelder (in externer Darstellung) und
     * B2InfoContainer werden in Schrift fontNum geschrieben, Bilder in ihrer eigenen Größe
     * gezeichnet.
     */
    public void put(int spalte, int anzahl, int fontNum, Object wert, int ausrichtung, int x) {
        int links = x(spalte);
        // anzahl <= 0 reaches the right edge of the last column. Indexes out of range are clamped
        // by x().
        int rechts = anzahl <= 0 ? x(spaltenX.length) : x(spalte + anzahl);
        // Images ignore font, alignment and span width and are only shifted by x. Their size comes
        // from the image itself, so it must already be loaded, because getWidth(null) gives -1
        // otherwise.
        if (wert instanceof Image) {
            Image bild = (Image) wert;
            eintraege.add(new Bild(links + x, currentY, bild.getWidth(null), bild.getHeight(null), bild));
            return;
        }
        Font font = layout.getFont(fontNum);
        Object text;
        if (wert instanceof B2InfoContainer)
            text = wert;
        else if (wert instanceof B2DataElementItem)
            text = ((B2DataElementItem) wert).toExternalString();
        else
            text = wert == null ? "" : wert.toString();
        // The descent tells getHeight how far the text reaches below its baseline.
        LineMetrics lm = font.getLineMetrics("ÄgjY", FRC);
        int h = zeilenHoehe(font);
        eintraege.add(new Text(links + x, rechts - links, currentY, Math.round(lm.getDescent()), font, text, ausrichtung));
        // The line height grows to the tallest font set since the last move.
        zeilenHoehe = Math.max(zeilenHoehe, h);
    }

    /**
     * Zeichnet ein Bild der Größe breite x hoehe an Spalte x.
     */
    public void put(int x, int breite, int hoehe, Image bild) {
        eintraege.add(new Bild(x(x), currentY, breite, hoehe, bild));
    }

    /**
     * Waagerechte Linie der Stärke dicke über die Spalten spalte bis spalte+anzahl-1.
     */
    public void putHLine(int spalte, int anzahl, int dicke) {
        int links = x(spalte);
        // Unlike put, anzahl <= 0 has no special meaning here; the end column is only clamped.
        eintraege.add(new Linie(links, currentY, x(spalte + anzahl) - links, dicke));
    }

    /**
     * Merkt einen Eckpunkt des Kastens name: die linke (seite = Left) oder rechte Kante der Spalten
     * spalte bis spalte+anzahl-1, in Höhe der aktuellen Position plus dy.
     */
    public void setVPoint(String name, int spalte, int anzahl, int art, int seite, int dy) {
        // Right takes the right edge of the spanned columns, anything else the left edge of
        // spalte.
        int x = seite == Right ? x(spalte + anzahl) : x(spalte);
        vPoints.computeIfAbsent(name, k -> new ArrayList<>()).add(new int[]{x, currentY + dy});
    }

    /**
     * Hinterlegt den Kasten name grau: von seinen Eckpunkten bis zur aktuellen Position. Die
     * Punkte des Kastens sind danach verbraucht.
     */
    public void fillBox(String name) {
        List<int[]> punkte = vPoints.remove(name);
        if (punkte == null || punkte.isEmpty())
            return;
        // y2 starts at currentY, so the box reaches at least down to the current position. Its
        // width spans the leftmost and rightmost points, so a single point gives width 0.
        int x1 = Integer.MAX_VALUE, x2 = Integer.MIN_VALUE, y1 = Integer.MAX_VALUE, y2 = currentY;
        for (int[] p : punkte) {
            x1 = Math.min(x1, p[0]);
            x2 = Math.max(x2, p[0]);
            y1 = Math.min(y1, p[1]);
            y2 = Math.max(y2, p[1]);
        }
        eintraege.add(new Kasten(x1, y1, x2 - x1, y2 - y1));
    }

    /**
     * Gibt den Inhalt mit der linken oberen Ecke bei (x, y) aus: zuerst die Flächen, darüber die
     * übrigen Einträge in der Reihenfolge, in der sie gesetzt wurden.
     */
    public void zeichne(Zeichner z, int x, int y) {
        // Boxes are drawn first so text and lines stay on top of the grey, whatever order they
        // were set in.
        for (Eintrag e : eintraege)
            if (e instanceof Kasten k)
                z.flaeche(x + k.x, y + k.y, k.breite, k.hoehe);
        for (Eintrag e : eintraege) {
            if (e instanceof Text t)
                z.text(t.text.toString(), t.font, x + t.x, t.breite, y + t.y, t.ausrichtung);
            else if (e instanceof Linie l)
                z.linie(x + l.x, y + l.y, l.breite, l.dicke);
            else if (e instanceof Bild b)
                z.bild(b.bild, x + b.x, y + b.y, b.breite, b.hoehe);
            else if (e instanceof Element el)
                el.pe.zeichne(z, x + el.x, y + el.y);
        }
    }

    private int x(int spalte) {
        // Column indexes are clamped: below 0 gives the left edge, and too large gives the right
        // edge of the last column.
        return spaltenX[Math.max(0, Math.min(spalte, spaltenX.length - 1))];
    }

    private static int zeilenHoehe(Font font) {
        LineMetrics lm = font.getLineMetrics("ÄgjY", FRC);
        // Rounded up. The result is in tenths of a millimetre because font sizes are already
        // scaled by getScale.
        return (int) Math.ceil(lm.getAscent() + lm.getDescent() + lm.getLeading());
    }

    /**
     * Ziel der Ausgabe; Koordinaten in Zehntelmillimetern von der linken oberen Ecke der Seite.
     */
    public interface Zeichner {
        /** Text in den Bereich x .. x+breite, ausgerichtet nach ausrichtung, Grundlinie bei y. */
        void text(String text, Font font, int x, int breite, int y, int ausrichtung);

        void linie(int x, int y, int breite, int dicke);

        void flaeche(int x, int y, int breite, int hoehe);

        void bild(Image bild, int x, int y, int breite, int hoehe);
    }

    private interface Eintrag {
        int unterkante();
    }

    /** Text mit der Grundlinie bei y. */
    private record Text(int x, int breite, int y, int descent, Font font, Object text, int ausrichtung) implements Eintrag {
        public int unterkante() {
            // Text reaches its descent below the baseline.
            return y + descent;
        }
    }

    private record Linie(int x, int y, int breite, int dicke) implements Eintrag {
        public int unterkante() {
            return y + dicke;
        }
    }

    private record Kasten(int x, int y, int breite, int hoehe) implements Eintrag {
        public int unterkante() {
            return y + hoehe;
        }
    }

    private record Bild(int x, int y, int breite, int hoehe, Image bild) implements Eintrag {
        public int unterkante() {
            return y + hoehe;
        }
    }

    private record Element(int x, int y, B2PaperElement pe) implements Eintrag {
        public int unterkante() {
            // The height is measured from the stored copy at call time.
            return y + pe.getHeight();
        }
    }
}
