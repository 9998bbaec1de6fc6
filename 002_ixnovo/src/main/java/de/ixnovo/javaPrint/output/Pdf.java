/*
 * Writes the pages a B2LayoutDef builds into a PDF file with PDFBox. execute rebuilds the pages,
 * limits the requested range, and draws each selected page once per copy onto a new PDF page. For
 * each page a new PdfZeichner is bound to that page's content stream and receives the drawing
 * calls of B2PaperElement.zeichne. Layout coordinates are tenths of a millimetre from the top left
 * and are turned into points from the bottom left. Embedded images are shared across all pages of
 * one document, and standard fonts are cached for every document.
 */
package de.ixnovo.javaPrint.output;

import de.ixnovo.javaPrint.B2Constants;
import de.ixnovo.javaPrint.B2LayoutDef;
import de.ixnovo.javaPrint.B2PaperElement;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.PathIterator;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.ImageIcon;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

/**
 * Schreibt die Seiten eines Layouts in eine PDF-Datei.
 * <p>
 * Texte in den üblichen Schriften (Dialog, Arial, Helvetica, Times, Courier, ...) werden als Text
 * in der entsprechenden PDF-Standardschrift geschrieben. Texte in anderen Schriften (z.B. der
 * Barcode-Schrift) und Zeichen, die die Standardschrift nicht kennt, werden als Umrisse der
 * AWT-Schrift gezeichnet.
 */
public class Pdf implements B2Constants {

    /**
     * 72 points per inch over 254 tenths of a millimetre per inch, so an A4 width of 2100 becomes
     * about 595.28 pt.
     */
    private static final float PT = 72f / 254f;
    /**
     * Created with the same arguments as in B2PaperElement, so outline widths match the widths the
     * layout measured.
     */
    private static final FontRenderContext FRC = new FontRenderContext(null, true, true);

    /**
     * Baut die Seiten des Layouts auf und schreibt sie in die Datei dateiName.
     *
     * @param dateiName Ziel
     * @param titel     Titel des Dokuments (null = ohne)
     * @param vonSeite  erste Seite (1 = erste)
     * @param kopien    Anzahl der Exemplare
     * @param bisSeite  letzte Seite; -1 oder mehr als vorhanden = bis zur letzten
     * @param layout    das Layout
     */
    public void execute(String dateiName, String titel, int vonSeite, int kopien, int bisSeite, B2LayoutDef layout)
            throws Exception {
        // Rebuilds the pages on every call, so the file reflects the layout's current data.
        List<B2PaperElement> seiten = layout.aufbereiten();
        int von = Math.max(vonSeite, 1);
        // With 5 pages, vonSeite 0 and bisSeite 9 give pages 1 to 5, and bisSeite -1 gives all.
        // With vonSeite 4 and bisSeite 2 the loop writes nothing, and the blank-page rule below
        // applies.
        int bis = bisSeite < 0 ? seiten.size() : Math.min(bisSeite, seiten.size());

        // Uses the layout's orientation-dependent size, so landscape A4 gives 841.89 by 595.28 pt.
        float breite = layout.getPapierBreite() * PT;
        float hoehe = layout.getPapierHoehe() * PT;
        try (PDDocument doc = new PDDocument()) {
            if (titel != null)
                doc.getDocumentInformation().setTitle(titel);
            // Shared by all pages and copies of this document, so each Image is embedded only
            // once.
            Map<Image, PDImageXObject> bilder = new HashMap<>();
            // kopien of 0 or less counts as 1. Copies repeat the whole range, giving 1,2,3,1,2,3.
            for (int k = 0; k < Math.max(kopien, 1); k++) {
                for (int i = von; i <= bis; i++) {
                    PDPage page = new PDPage(new PDRectangle(breite, hoehe));
                    doc.addPage(page);
                    // Each content stream is closed before the next page starts and before the
                    // document is saved.
                    try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                        PdfZeichner z = new PdfZeichner(doc, cs, hoehe, bilder);
                        // The page list is 0-based while von and bis are 1-based. The margins
                        // shift the whole content.
                        seiten.get(i - 1).zeichne(z, layout.getRandLinks(), layout.getRandOben());
                    }
                }
            }
            // Ein Dokument ohne Seiten ist kein gültiges PDF: dann eine leere Seite.
            if (doc.getNumberOfPages() == 0)
                doc.addPage(new PDPage(new PDRectangle(breite, hoehe)));
            doc.save(new File(dateiName));
        }
    }

    /**
     * Translates the Zeichner calls for one page into operations on that page's content stream.
     */
    private static class PdfZeichner implements B2PaperElement.Zeichner {
        private final PDDocument doc;
        private final PDPageContentStream cs;
        private final float seitenHoehe;
        private final Map<Image, PDImageXObject> bilder;

        PdfZeichner(PDDocument doc, PDPageContentStream cs, float seitenHoehe, Map<Image, PDImageXObject> bilder) {
            this.doc = doc;
            this.cs = cs;
            this.seitenHoehe = seitenHoehe;
            this.bilder = bilder;
        }

        private float px(int x) {
            return x * PT;
        }

        /**
         * Flips the y axis. On A4 with a height of 841.89 pt, y = 100 gives 841.89 - 28.35 =
         * 813.54.
         */
        private float py(float y) {
            return seitenHoehe - y * PT;
        }

        @Override
        public void text(String text, Font font, int x, int breite, int y, int ausrichtung) {
            // Empty text produces no text object at all.
            if (text == null || text.isEmpty())
                return;
            try {
                PDFont pdFont = standardSchrift(font);
                // Font sizes are in tenths of a millimetre, so font 10 has size 26 and becomes
                // about 7.37 pt.
                float groesse = font.getSize2D() * PT;
                // Real text is written only when a standard font matches and it can encode every
                // character. Otherwise the glyphs are drawn as outlines.
                if (pdFont != null && kannKodieren(pdFont, text)) {
                    // PDFBox widths are in thousandths of the font size. For example, 500 units at
                    // 10 pt is 5 pt.
                    float w = pdFont.getStringWidth(text) / 1000f * groesse;
                    float tx = px(x) + versatz(ausrichtung, breite * PT, w);
                    cs.beginText();
                    cs.setFont(pdFont, groesse);
                    // The baseline lies at y, as with the Text entries of B2PaperElement.
                    cs.newLineAtOffset(tx, py(y));
                    cs.showText(text);
                    cs.endText();
                } else {
                    // Glyph coordinates are in the AWT font's units, which are tenths of a
                    // millimetre here. umriss scales them by PT.
                    GlyphVector gv = font.createGlyphVector(FRC, text);
                    float w = (float) gv.getLogicalBounds().getWidth() * PT;
                    float tx = px(x) + versatz(ausrichtung, breite * PT, w);
                    umriss(gv.getOutline(), tx, py(y));
                }
            } catch (IOException e) {
                // Wrapped because the Zeichner methods declare no checked exceptions.
                throw new RuntimeException(e);
            }
        }

        /**
         * Offset from the left edge of the area. For an area of 100 pt and a text of 40 pt, Right
         * gives 60 and Center gives 30. A text wider than the area gets a negative offset and
         * reaches past the left edge.
         */
        private float versatz(int ausrichtung, float breite, float w) {
            if (ausrichtung == Right)
                return breite - w;
            if (ausrichtung == Center)
                return (breite - w) / 2f;
            return 0f;
        }

        private boolean kannKodieren(PDFont pdFont, String text) throws IOException {
            try {
                // A character outside the font's encoding makes encode throw
                // IllegalArgumentException, which selects the outline path.
                pdFont.encode(text);
                return true;
            } catch (IllegalArgumentException e) {
                return false;
            }
        }

        /**
         * Zeichnet die Umrisse der Glyphen; (x, y) ist der Anfang der Grundlinie in PDF-Koordinaten.
         */
        private void umriss(Shape s, float x, float y) throws IOException {
            // The glyph vector's origin is the start of the baseline and its y grows downward,
            // hence y minus the scaled coordinate.
            PathIterator it = s.getPathIterator(null);
            float[] c = new float[6];
            // Tracks the current point in glyph units, which the conversion of quadratic segments
            // needs.
            float lx = 0, ly = 0;
            // Stays true for shapes without segments, such as text made only of spaces, which are
            // then not filled.
            boolean leer = true;
            while (!it.isDone()) {
                int typ = it.currentSegment(c);
                switch (typ) {
                    case PathIterator.SEG_MOVETO -> {
                        cs.moveTo(x + c[0] * PT, y - c[1] * PT);
                        lx = c[0];
                        ly = c[1];
                        leer = false;
                    }
                    case PathIterator.SEG_LINETO -> {
                        cs.lineTo(x + c[0] * PT, y - c[1] * PT);
                        lx = c[0];
                        ly = c[1];
                    }
                    case PathIterator.SEG_QUADTO -> {
                        // quadratische Kurve als kubische
                        float c1x = lx + 2f / 3f * (c[0] - lx), c1y = ly + 2f / 3f * (c[1] - ly);
                        float c2x = c[2] + 2f / 3f * (c[0] - c[2]), c2y = c[3] + 2f / 3f * (c[1] - c[3]);
                        cs.curveTo(x + c1x * PT, y - c1y * PT, x + c2x * PT, y - c2y * PT, x + c[2] * PT, y - c[3] * PT);
                        lx = c[2];
                        ly = c[3];
                    }
                    case PathIterator.SEG_CUBICTO -> {
                        cs.curveTo(x + c[0] * PT, y - c[1] * PT, x + c[2] * PT, y - c[3] * PT, x + c[4] * PT, y - c[5] * PT);
                        lx = c[4];
                        ly = c[5];
                    }
                    case PathIterator.SEG_CLOSE -> cs.closePath();
                    default -> {
                    }
                }
                it.next();
            }
            if (leer)
                return;
            // Fills with the shape's own winding rule, so the counters of letters such as O stay
            // open.
            if (it.getWindingRule() == PathIterator.WIND_EVEN_ODD)
                cs.fillEvenOdd();
            else
                cs.fill();
        }

        @Override
        public void linie(int x, int y, int breite, int dicke) {
            try {
                // A thickness of 0 is drawn as 1. The bar hangs down from y to y + dicke, matching
                // the lower edge B2PaperElement computes.
                cs.addRect(px(x), py(y + Math.max(dicke, 1)), breite * PT, Math.max(dicke, 1) * PT);
                cs.fill();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public void flaeche(int x, int y, int breite, int hoehe) {
            try {
                // Fills in gray and then resets to black, so later text, lines and outlines stay
                // black.
                cs.setNonStrokingColor(new Color(B2PaperElement.BOX_GRAU, B2PaperElement.BOX_GRAU, B2PaperElement.BOX_GRAU));
                cs.addRect(px(x), py(y + hoehe), breite * PT, hoehe * PT);
                cs.fill();
                cs.setNonStrokingColor(Color.BLACK);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public void bild(Image bild, int x, int y, int breite, int hoehe) {
            // Images without a size are skipped, because a zero rectangle would draw nothing.
            if (bild == null || breite <= 0 || hoehe <= 0)
                return;
            try {
                PDImageXObject xo = bilder.get(bild);
                if (xo == null) {
                    // Stored losslessly with its alpha channel and cached under the same Image
                    // key.
                    xo = LosslessFactory.createFromImage(doc, alsBufferedImage(bild));
                    bilder.put(bild, xo);
                }
                // Scaled to breite by hoehe, with the lower left corner at y + hoehe after the
                // flip.
                cs.drawImage(xo, px(x), py(y + hoehe), breite * PT, hoehe * PT);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * A BufferedImage is used as it is. Any other Image is drawn into a new ARGB buffer.
     */
    static BufferedImage alsBufferedImage(Image bild) {
        if (bild instanceof BufferedImage bi)
            return bi;
        // ImageIcon wartet, bis ein asynchron geladenes Bild vollständig ist.
        Image geladen = new ImageIcon(bild).getImage();
        // An unknown size (-1) or 0 becomes 1, because a BufferedImage needs a positive size.
        BufferedImage bi = new BufferedImage(Math.max(geladen.getWidth(null), 1), Math.max(geladen.getHeight(null), 1),
                BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = bi.createGraphics();
        g.drawImage(geladen, 0, 0, null);
        g.dispose();
        return bi;
    }

    /**
     * Die PDF-Standardschrift, die der AWT-Schrift entspricht, oder null, wenn es keine gibt.
     */
    static PDFont standardSchrift(Font font) {
        // Both the logical name and the family are searched for parts of names.
        String name = (font.getName() + " " + font.getFamily()).toLowerCase(Locale.ROOT);
        boolean fett = font.isBold();
        boolean kursiv = font.isItalic();
        Standard14Fonts.FontName fn;
        // The mono test comes first: "DialogInput" also contains "dialog" and would otherwise
        // become Helvetica.
        if (name.contains("mono") || name.contains("courier") || name.contains("dialoginput")) {
            fn = fett ? (kursiv ? Standard14Fonts.FontName.COURIER_BOLD_OBLIQUE : Standard14Fonts.FontName.COURIER_BOLD)
                    : (kursiv ? Standard14Fonts.FontName.COURIER_OBLIQUE : Standard14Fonts.FontName.COURIER);
        } else if (name.contains("times") || (name.contains("serif") && !name.contains("sans"))) {
            fn = fett ? (kursiv ? Standard14Fonts.FontName.TIMES_BOLD_ITALIC : Standard14Fonts.FontName.TIMES_BOLD)
                    : (kursiv ? Standard14Fonts.FontName.TIMES_ITALIC : Standard14Fonts.FontName.TIMES_ROMAN);
        } else if (name.contains("dialog") || name.contains("sans") || name.contains("arial") || name.contains("helvetica")
                || name.contains("verdana") || name.contains("tahoma") || name.contains("calibri")) {
            fn = fett ? (kursiv ? Standard14Fonts.FontName.HELVETICA_BOLD_OBLIQUE : Standard14Fonts.FontName.HELVETICA_BOLD)
                    : (kursiv ? Standard14Fonts.FontName.HELVETICA_OBLIQUE : Standard14Fonts.FontName.HELVETICA);
        } else {
            // Any other font, such as a barcode font, gets no standard font and is drawn as
            // outlines.
            return null;
        }
        // Creates each standard font once per name and shares it across all documents and threads.
        return SCHRIFTEN.computeIfAbsent(fn, PDType1Font::new);
    }

    private static final Map<Standard14Fonts.FontName, PDFont> SCHRIFTEN = new java.util.concurrent.ConcurrentHashMap<>();
}
