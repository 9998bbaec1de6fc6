/*
 * Shows the pages a layout builds in a Swing window where the user pages through them, zooms and
 * prints. execute builds the page list on the calling thread, fixes the 1-based page range, and
 * hands window creation to the event thread. The preview panel and the Printable both draw through
 * zeichneSeite. It feeds one page to a GraphicsZeichner on a Graphics2D scaled so that one unit is
 * a tenth of a millimetre: by PX times zoom on screen, and by 72/254 for the printer. The toolbar
 * buttons drive paging, zoom and printing, which share the fields aktuell, zoom, vonSeite and
 * bisSeite.
 */
package de.ixnovo.javaPrint.output;

import de.ixnovo.javaPrint.B2Constants;
import de.ixnovo.javaPrint.B2LayoutDef;
import de.ixnovo.javaPrint.B2PaperElement;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.List;

import javax.print.PrintService;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Zeigt die Seiten eines Layouts in einem Fenster. Von dort wird geblättert, gezoomt und auf einem
 * Drucker gedruckt.
 */
public class Preview implements B2Constants {

    /** Bildpunkte je Zehntelmillimeter bei Zoom 100 %. */
    private static final double PX = 96.0 / 254.0;

    private B2LayoutDef layout;
    /**
     * Pages returned by layout.aufbereiten(), indexed from 0, while vonSeite, bisSeite and aktuell
     * count from 1.
     */
    private List<B2PaperElement> seiten;
    /**
     * First shown page, at least 1 but not capped at the page count, so a value past the end
     * leaves anzahl() at 0.
     */
    private int vonSeite;
    private int bisSeite;
    /**
     * Copies requested from the print job, at least 1.
     */
    private int kopien;
    /**
     * Printer name matched case-insensitively against the installed print services; null keeps the
     * job's default.
     */
    private String drucker;

    /**
     * Page on screen, 1-based, kept within vonSeite..bisSeite by blaettern.
     */
    private int aktuell;
    /**
     * Scale factor on top of PX, kept between 0.25 and 4.0 by zoomen.
     */
    private double zoom = 1.0;
    private JFrame frame;
    private SeitenPanel panel;
    private JLabel lblSeite;

    /**
     * Baut die Seiten des Layouts auf (im aufrufenden Thread) und öffnet das Vorschaufenster.
     *
     * @param drucker  Name des Druckers, der beim Drucken vorgeschlagen wird (null = Standard)
     * @param titel    Fenstertitel
     * @param vonSeite erste gezeigte Seite (1 = erste)
     * @param kopien   Anzahl der Exemplare beim Drucken
     * @param bisSeite letzte gezeigte Seite; -1 = bis zur letzten
     * @param layout   das Layout
     */
    public void execute(String drucker, String titel, int vonSeite, int kopien, int bisSeite, B2LayoutDef layout)
            throws Exception {
        this.layout = layout;
        this.drucker = drucker;
        this.kopien = Math.max(kopien, 1);
        // Any exception from aufbereiten leaves execute before a window is opened.
        seiten = layout.aufbereiten();
        this.vonSeite = Math.max(vonSeite, 1);
        // A negative value means up to the last page, and larger values are capped, so with 12
        // pages a bisSeite of 20 becomes 12.
        this.bisSeite = bisSeite < 0 ? seiten.size() : Math.min(bisSeite, seiten.size());
        aktuell = this.vonSeite;
        // Swing components are created on the event thread; execute returns without waiting for
        // the window.
        SwingUtilities.invokeLater(() -> zeigen(titel));
    }

    private int anzahl() {
        // Number of pages in the range, never negative: vonSeite 5 and bisSeite 3 give 0.
        return Math.max(bisSeite - vonSeite + 1, 0);
    }

    private void zeigen(String titel) {
        frame = new JFrame(titel == null ? "Vorschau" : titel);
        frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        JPanel leiste = new JPanel(new FlowLayout(FlowLayout.LEFT));
        // Paging targets are clamped in blaettern, so < on the first page and > on the last leave
        // the page unchanged.
        leiste.add(knopf("|<", () -> blaettern(vonSeite)));
        leiste.add(knopf("<", () -> blaettern(aktuell - 1)));
        lblSeite = new JLabel();
        leiste.add(lblSeite);
        leiste.add(knopf(">", () -> blaettern(aktuell + 1)));
        leiste.add(knopf(">|", () -> blaettern(bisSeite)));
        // Each click multiplies or divides by 1.25. From 1.0, seven clicks on + give 4.77, clamped
        // to 4.0, and - from there gives 3.2, not the earlier 3.05.
        leiste.add(knopf("-", () -> zoomen(zoom / 1.25)));
        leiste.add(knopf("+", () -> zoomen(zoom * 1.25)));
        leiste.add(knopf("Drucken", this::drucken));
        leiste.add(knopf("Schließen", () -> frame.dispose()));

        panel = new SeitenPanel();
        frame.getContentPane().add(leiste, BorderLayout.NORTH);
        frame.getContentPane().add(new JScrollPane(panel), BorderLayout.CENTER);
        // Sets the label text and the first page before the frame is sized and shown.
        blaettern(aktuell);
        // Width is the zoomed sheet plus 60 pixels, capped at 1000; height is fixed.
        frame.setSize(Math.min(1000, panel.getPreferredSize().width + 60), 900);
        frame.setLocationByPlatform(true);
        frame.setVisible(true);
    }

    private JButton knopf(String text, Runnable aktion) {
        JButton b = new JButton(text);
        b.addActionListener(e -> aktion.run());
        return b;
    }

    private void blaettern(int seite) {
        // With an empty range aktuell is left as is and only the label changes.
        if (anzahl() > 0)
            aktuell = Math.max(vonSeite, Math.min(seite, bisSeite));
        // The label shows the last page of the range, not the page count: range 3..7 on page 4
        // reads Seite 4 von 7.
        lblSeite.setText(anzahl() == 0 ? "keine Seiten" : "Seite " + aktuell + " von " + bisSeite);
        panel.revalidate();
        panel.repaint();
    }

    private void zoomen(double z) {
        zoom = Math.max(0.25, Math.min(z, 4.0));
        // The preferred size grows with zoom, so the scroll pane must lay out again before the
        // repaint.
        panel.revalidate();
        panel.repaint();
    }

    private void drucken() {
        try {
            PrinterJob job = PrinterJob.getPrinterJob();
            // If several services match, the last one is set; if none match, the job keeps its
            // default service. A PrinterException from setPrintService ends in the message dialog
            // below.
            if (drucker != null) {
                for (PrintService ps : PrinterJob.lookupPrintServices())
                    if (ps.getName().equalsIgnoreCase(drucker))
                        job.setPrintService(ps);
            }
            job.setJobName(frame.getTitle());
            job.setCopies(kopien);
            job.setPrintable(new SeitenDruck(), seitenFormat(job));
            // Printing only starts when the user confirms the dialog; cancelling returns quietly.
            if (job.printDialog())
                job.print();
        } catch (PrinterException e) {
            JOptionPane.showMessageDialog(frame, e.getMessage(), "Drucken", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Papier und Ausrichtung des Layouts; der bedruckbare Bereich ist das ganze Blatt, die Ränder
     * setzt das Layout.
     */
    private PageFormat seitenFormat(PrinterJob job) {
        PageFormat pf = job.defaultPage();
        Paper paper = new Paper();
        // Tenths of a millimetre to points: 254 tenths make one inch of 72 points, so a width of
        // 2100 becomes about 595.3.
        double b = layout.getPapierBreite() * 72.0 / 254.0;
        double h = layout.getPapierHoehe() * 72.0 / 254.0;
        // For landscape the Paper gets width and height swapped and the format is rotated.
        if (layout.getOrientation() == PageFormat.LANDSCAPE) {
            paper.setSize(h, b);
            // The whole sheet is requested as imageable; validatePage below can shrink it to what
            // the printer supports, and SeitenDruck reads that result to correct margins.
            paper.setImageableArea(0, 0, h, b);
            pf.setOrientation(PageFormat.LANDSCAPE);
        } else {
            paper.setSize(b, h);
            paper.setImageableArea(0, 0, b, h);
            pf.setOrientation(PageFormat.PORTRAIT);
        }
        pf.setPaper(paper);
        return job.validatePage(pf);
    }

    /**
     * Zeichnet Seite index mit Graphics2D; die Koordinaten sind Zehntelmillimeter.
     */
    private void zeichneSeite(Graphics2D g, int index, int randLinks, int randOben) {
        // Font and colour are reset before each page, so nothing carries over from the previous
        // page or from the panel's own painting.
        g.setFont(layout.getInitialContext().getFont());
        g.setColor(Color.BLACK);
        // index is 0-based, so callers pass the page number minus 1.
        seiten.get(index).zeichne(new GraphicsZeichner(g), randLinks, randOben);
    }

    private class SeitenDruck implements Printable {
        @Override
        public int print(Graphics graphics, PageFormat pf, int pageIndex) {
            // pageIndex counts from 0 within the range, and page vonSeite - 1 + pageIndex is
            // printed. NO_SUCH_PAGE past the range ends the job. The print system may call this
            // more than once for the same index, so drawing must not change any state.
            if (pageIndex >= anzahl())
                return NO_SUCH_PAGE;
            // Works on a copy so the scale does not stay on the printer's Graphics.
            Graphics2D g = (Graphics2D) graphics.create();
            g.scale(72.0 / 254.0, 72.0 / 254.0);
            int randLinks = layout.getRandLinks();
            int randOben = layout.getRandOben();
            // Ränder, die der Drucker nicht bedrucken kann, werden auf seinen Bereich angehoben.
            if (layout.isRandKorrigierbar()) {
                // Imageable origin in points back to tenths of a millimetre, rounded up: 12 points
                // give 42.33, so 43. A margin of 30 is raised to 43, a margin of 50 stays.
                randLinks = Math.max(randLinks, (int) Math.ceil(pf.getImageableX() * 254.0 / 72.0));
                randOben = Math.max(randOben, (int) Math.ceil(pf.getImageableY() * 254.0 / 72.0));
            }
            zeichneSeite(g, vonSeite - 1 + pageIndex, randLinks, randOben);
            g.dispose();
            return PAGE_EXISTS;
        }
    }

    private class SeitenPanel extends JPanel {
        SeitenPanel() {
            setBackground(Color.GRAY);
        }

        @Override
        public Dimension getPreferredSize() {
            // Zoomed sheet size plus 20 pixels on each side, matching the translate in
            // paintComponent: a width of 2100 at zoom 1.0 gives 793 + 40 = 833.
            return new Dimension((int) (layout.getPapierBreite() * PX * zoom) + 40,
                    (int) (layout.getPapierHoehe() * PX * zoom) + 40);
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            // Fills the grey background around the sheet.
            super.paintComponent(graphics);
            Graphics2D g = (Graphics2D) graphics.create();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
            // Translated before scaling, so the 20-pixel gap stays the same at every zoom.
            g.translate(20, 20);
            g.scale(PX * zoom, PX * zoom);
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, layout.getPapierBreite(), layout.getPapierHoehe());
            g.setColor(Color.DARK_GRAY);
            // Stroke width is in tenths of a millimetre after scaling, so the sheet outline grows
            // with zoom.
            g.setStroke(new BasicStroke(2f));
            g.drawRect(0, 0, layout.getPapierBreite(), layout.getPapierHoehe());
            // The preview uses the layout's margins unchanged; only printing raises them to the
            // printer's imageable area.
            if (anzahl() > 0)
                zeichneSeite(g, aktuell - 1, layout.getRandLinks(), layout.getRandOben());
            g.dispose();
        }
    }

    /**
     * Ausgabe auf eine Graphics2D, die in Zehntelmillimetern zeichnet.
     */
    static class GraphicsZeichner implements B2PaperElement.Zeichner {
        /**
         * Graphics2D already scaled by the caller; colour and font set here stay on it for later
         * calls.
         */
        private final Graphics2D g;

        GraphicsZeichner(Graphics2D g) {
            this.g = g;
        }

        @Override
        public void text(String text, Font font, int x, int breite, int y, int ausrichtung) {
            // Null or empty text draws nothing and leaves the font unchanged.
            if (text == null || text.isEmpty())
                return;
            // Text takes the current colour without setting it, so it relies on the black left by
            // zeichneSeite, linie and flaeche.
            g.setFont(font);
            FontMetrics fm = g.getFontMetrics();
            // Width is measured with the font just set on g, in the scaled units.
            Rectangle2D r = fm.getStringBounds(text, g);
            double tx = x;
            // y is the baseline, as for drawString; any alignment other than Right or Center
            // starts at x. Example: x 100, breite 500 and a text 120 wide give 480 for Right and
            // 290 for Center.
            if (ausrichtung == Right)
                tx = x + breite - r.getWidth();
            else if (ausrichtung == Center)
                tx = x + (breite - r.getWidth()) / 2.0;
            // Translating by a double keeps a fractional start position; the old transform is
            // restored so later calls are not shifted.
            AffineTransform alt = g.getTransform();
            g.translate(tx, y);
            g.drawString(text, 0, 0);
            g.setTransform(alt);
        }

        @Override
        public void linie(int x, int y, int breite, int dicke) {
            g.setColor(Color.BLACK);
            // A thickness of 0 or less is drawn 1 unit high, a tenth of a millimetre.
            g.fillRect(x, y, breite, Math.max(dicke, 1));
        }

        @Override
        public void flaeche(int x, int y, int breite, int hoehe) {
            float grau = B2PaperElement.BOX_GRAU;
            // Same grey level for red, green and blue; black is restored afterwards so following
            // text is not drawn grey.
            g.setColor(new Color(grau, grau, grau));
            g.fillRect(x, y, breite, hoehe);
            g.setColor(Color.BLACK);
        }

        @Override
        public void bild(Image bild, int x, int y, int breite, int hoehe) {
            if (bild != null)
                g.drawImage(Pdf.alsBufferedImage(bild), x, y, breite, hoehe, null);
        }
    }
}
