/*
 * Wraps one w:t text element together with the character range it covers and edits the surrounding
 * WordprocessingML through XmlBeans cursors, moving up to the enclosing w:r and w:p. setText
 * rewrites the text. setInstruction turns a RunInstruction into a bookmark around the run, a REF
 * or PAGEREF field built around it, or a page break replacing its content. The highlight methods
 * read, set or remove w:highlight in the run's w:rPr. Every method creates its own cursors and
 * disposes them in finally blocks.
 */
package de.ixnovo.Office.word;

import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.impl.xb.xmlschema.SpaceAttribute;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTP;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTText;

/**
 * Ein Container für einen Text.
 * Ein kleiner Ansatz zu Objektorientierung.
 */
public class RunText {

    private final int startIdx;
    private final int length;
    private final CTText text;

    private final static String ns = "http://schemas.openxmlformats.org/wordprocessingml/2006/main";
    private static QName QN_BM_START = new QName(ns, "bookmarkStart");
    private static QName QN_BM_END = new QName(ns, "bookmarkEnd");
    private static QName QN_BM_ID = new QName(ns, "id");
    private static QName QN_BM_NAME = new QName(ns, "name");
    private static QName QN_PR_FLDCHAR = new QName(ns, "fldChar");
    private static QName QN_PR_FLDCHARTYPE = new QName(ns, "fldCharType");
    private static QName QN_PR_INSTRTEXT = new QName(ns, "instrText");
    private static QName QN_T = new QName(ns, "t");
    private static QName QN_R = new QName(ns, "r");
    private static QName QN_BR = new QName(ns, "br");
    private static QName QN_TYPE = new QName(ns, "type");
    private static QName QN_RPR = new QName(ns, "rPr");
    private static QName QN_HIGHLIGHT = new QName(ns, "highlight");
    private static QName QN_VAL = new QName(ns, "val");
    /**
     * Seeded from the current time in whole seconds and shared by all instances; getAndIncrement
     * hands out each value once, also across threads.
     */
    private static final AtomicInteger BM_ID = new AtomicInteger((int) (System.currentTimeMillis() / 1000L));

    public RunText(int startIdx, int length, CTText text) {
        this.startIdx = startIdx;
        this.length = length;
        this.text = text;
    }

    public int getStartIdx() {
        return this.startIdx;
    }

    /**
     * The end is start plus length: startIdx 5 and length 3 give 8.
     */
    public int getEndIdx() {
        return this.startIdx + this.length;
    }

    public int getLength() {
        return this.length;
    }

    public String getText() {
        return this.text.getStringValue();
    }

    /**
     * Mit dieser Methode setzen wir neuen Text.
     * Ist Zeilenumruch drin, wird dieser als Break darstellt.
     *
     * @param s Der neue Text
     */
    public void setText(String s) {
        // damit wir Blanks und Breaks erhalten
        text.setSpace(SpaceAttribute.Space.PRESERVE);
        // split with limit -1 keeps trailing empty parts, so "a\nb\n" gives [a, b, ""] and yields
        // w:t a, w:br, w:t b, w:br and an empty w:t; text without a newline just replaces the
        // string.
        if (s.contains("\n")) {
            XmlCursor cursor = text.newCursor();
            try {
                String[] ss = s.split("\n", -1);
                text.setStringValue(ss[0]);
                for (int i = 1; i < ss.length; i++) {
                    // Each round moves past the element just written and inserts the next one
                    // after it, so the new w:br and w:t elements follow the original w:t in order;
                    // beginElement leaves the cursor inside the new element, which is why
                    // insertChars fills the fresh w:t.
                    cursor.toEndToken();
                    cursor.toNextToken();
                    cursor.beginElement(QN_BR);

                    cursor.toEndToken();
                    cursor.toNextToken();
                    cursor.beginElement(QN_T);
                    cursor.insertChars(ss[i]);
                }
            } finally {
                cursor.dispose();
            }
        } else
            text.setStringValue(s);
    }

    public void clear() {
        text.setNil();
    }

    /**
     * The first matching instruction type wins; a Log instruction and any type not listed leave
     * the document unchanged.
     */
    public void setInstruction(CTP ctp, RunInstruction ri) {
        if (ri instanceof Bookmark)
            setBookmark(ctp, (Bookmark)ri);
        else if (ri instanceof PageRef)
            setPageRef(ctp, (PageRef)ri);
        else if (ri instanceof PageBreak)
            setPageBreak(ctp, (PageBreak)ri);
        else if (ri instanceof Image)
            setImage(ctp, (Image)ri);
        else if (ri instanceof Log) {
        }
    }

    private void setBookmark(CTP ctp, Bookmark bm) {

        // Start and end must share the same id; a running counter keeps ids distinct and within
        // the 32-bit range.
        long id = BM_ID.getAndIncrement(); // gemeinsame ID für Start und Ende des Bookmarks

        XmlCursor cursor = text.newCursor();
        try {
            if (cursor.toParent()) {
                // beginElement inserts before the cursor, which sits on the run's start, so
                // w:bookmarkStart becomes the sibling directly before the run, and the cursor
                // moves into it for the two attributes.
                cursor.beginElement(QN_BM_START);
                cursor.insertAttributeWithValue(QN_BM_ID, ""+id);
                cursor.insertAttributeWithValue(QN_BM_NAME, bm.getName());
            }
        } finally {
            cursor.dispose();
        }

        cursor = text.newCursor();
        try {
            cursor.toParent();
            cursor.toParent();
            // From the paragraph's start, toEndToken reaches its closing token, so w:bookmarkEnd
            // becomes the last child of w:p and the bookmark spans from this run to the end of the
            // paragraph.
            cursor.toEndToken();
            cursor.beginElement(QN_BM_END);
            cursor.insertAttributeWithValue(QN_BM_ID, "" + id);
        } finally {
            cursor.dispose();
        }
    }

    /**
     * Erzeugt ein Referenzfeld (REF bzw. PAGEREF) um den aktuellen Run innerhalb eines Paragraphs (CTP).
     *
     * @param ctp
     * @param pr
     */
    private void setPageRef(CTP ctp, PageRef pr) {
        XmlCursor cursor = text.newCursor();
        try {
            // wir kopieren die Run-Eigenschaften des aktuellen Runs
            XmlCursor rPrCursor = text.newCursor();
            try {
                // rPrCursor ends on the run's w:rPr when there is one; that formatting is copied
                // into each of the four field runs so they look like the wrapped run.
                rPrCursor.toParent();
                // ohne rPr bleibt der Cursor auf dem Run, der dann nicht kopiert werden darf
                boolean mitRPr = rPrCursor.toChild(QN_RPR);

                // The w:t position saved here is popped last to find the place after the original
                // run. The position saved next, the original run's start, receives the begin,
                // instruction and separate runs one after another, because new elements go in
                // before it.
                cursor.push();
                // Anfang des Fragments
                cursor.toParent();
                cursor.toPrevToken();
                cursor.toNextToken();
                cursor.push();

                // sieht dann so aus:
                // <w:r>
                //   <w:rPr>...</w:rPr>
                //   <w:fldChar w:fldCharType="begin"/>
                // </w:r>
                cursor.beginElement(QN_R); // in das soeben erzeugte Token rein
                if (mitRPr)
                    rPrCursor.copyXml(cursor);

                cursor.beginElement(QN_PR_FLDCHAR);
                cursor.insertAttributeWithValue(QN_PR_FLDCHARTYPE, "begin");
                cursor.pop(); // direkt unter w:p

                cursor.push();
                cursor.beginElement(QN_R);
                if (mitRPr)
                    rPrCursor.copyXml(cursor);

                cursor.beginElement(QN_PR_INSTRTEXT);
                cursor.toEndToken();

                // For a ref X this writes " REF X \n \h " for KAPITEL, " REF X \h " for TEXT and "
                // PAGEREF X \h " for SEITE; in Word field syntax, \h makes the result a hyperlink.
                if (pr.getPgt() == PageRef.PageRefType.KAPITEL)
                    cursor.insertChars(" REF " + pr.getRef() + " \\n \\h ");
                else if (pr.getPgt() == PageRef.PageRefType.TEXT)
                    cursor.insertChars(" REF " + pr.getRef() + " \\h ");
                else if (pr.getPgt() == PageRef.PageRefType.SEITE)
                    cursor.insertChars(" PAGEREF " + pr.getRef() + " \\h ");

                cursor.pop(); // direkt unter w:p

                cursor.beginElement(QN_R);
                if (mitRPr)
                    rPrCursor.copyXml(cursor);

                cursor.beginElement(QN_PR_FLDCHAR);
                cursor.insertAttributeWithValue(QN_PR_FLDCHARTYPE, "separate");

                // Ende des Fragments
                // wir springen hinter den ursprünglichen Run
                cursor.pop();
                // From the w:t start, these steps pass its closing token and then the run's
                // closing token, so the end run lands directly after the original run, which sits
                // between separate and end as the displayed field result.
                cursor.toEndToken();
                cursor.toNextToken();
                cursor.toNextToken();

                cursor.beginElement(QN_R);
                if (mitRPr)
                    rPrCursor.copyXml(cursor);

                cursor.beginElement(QN_PR_FLDCHAR);
                cursor.insertAttributeWithValue(QN_PR_FLDCHARTYPE, "end");

            } finally {
                rPrCursor.dispose();
            }

        } finally {
            cursor.dispose();
        }
    }

    /**
     * Ersetzt den Run mit einem Umbruch
     *
     * @param ctp
     * @param pb
     */
    private void setPageBreak(CTP ctp, PageBreak pb) {
        XmlCursor cursor = text.newCursor();
        try {
            // löscht alle bisherigen Elemente im aktuellen Run
            cursor.toParent();
            // removeXmlContents empties the run, including the wrapped w:t, so afterwards this
            // object's text no longer belongs to the paragraph. The next token is the run's
            // closing tag, so a w:br of type page becomes the run's only child.
            cursor.removeXmlContents();

            cursor.toNextToken();
            cursor.beginElement(QN_BR);
            cursor.insertAttributeWithValue(QN_TYPE, "page");
        } finally {
            cursor.dispose();
        }
    }

    private void setImage(CTP ctp, Image img) {
        // TODO - Bilder sind noch nicht implementiert
    }

    /**
     * Returns the w:val of w:highlight in the run's w:rPr, or null when the run has no w:rPr or no
     * w:highlight.
     */
    public String getHighlightColor() {
        XmlCursor cursor = text.newCursor();
        try {
            if (cursor.toParent()) {
                if (cursor.toChild(QN_RPR)) {
                    if (cursor.toChild(QN_HIGHLIGHT))
                        return cursor.getAttributeText(QN_VAL);
                }
            }
            return null;
        } finally {
            cursor.dispose();
        }
    }

    /**
     * <w:r>
     *   <w:rPr>
     *     <w:highlight w:val="yellow"/>
     *   </w:rPr>
     *   <w:t>TEXT</w:t>
     * </w:r>
     *
     * oder
     *
     * <w:r>
     *   <w:t>TEXT</w:t>
     * </w:r>
     *
     */
    public void setHighlightColor(String colorName) {
        XmlCursor cursor = text.newCursor();
        try {
            if (cursor.toParent()) {
                // wir haben bisher keine Run-Eigenschaften
                if (! cursor.toChild(QN_RPR)) {
                    // The new w:rPr is inserted before the run's first child, which keeps it at
                    // the front of the run as the schema requires.
                    cursor.toFirstChild();
                    cursor.beginElement(QN_RPR);
                    cursor.beginElement(QN_HIGHLIGHT);
                    cursor.insertAttributeWithValue(QN_VAL, colorName);
                } else {
                    if (cursor.toChild(QN_HIGHLIGHT))
                        cursor.setAttributeText(QN_VAL, colorName);
                    else {
                        // TokenType.NONE = es kommt kein weiteres Element
                        XmlCursor.TokenType tt = cursor.toNextToken();
                        if (!tt.equals(XmlCursor.TokenType.NONE)) {
                            cursor.beginElement(QN_HIGHLIGHT);
                            cursor.insertAttributeWithValue(QN_VAL, colorName);
                        }
                    }
                }
            }
        } finally {
            cursor.dispose();
        }
    }

    public void removeHighlighColor() {
        XmlCursor cursor = text.newCursor();
        try {
            if (cursor.toParent()) {
                if (cursor.toChild(QN_RPR)) {
                    // Only the w:highlight element is removed; w:rPr stays, even if it ends up
                    // empty.
                    if (cursor.toChild(QN_HIGHLIGHT))
                        cursor.removeXml();
                }
            }
        } finally {
            cursor.dispose();
        }
    }
}
