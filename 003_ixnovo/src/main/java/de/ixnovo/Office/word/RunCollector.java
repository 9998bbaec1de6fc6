package de.ixnovo.Office.word;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTP;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTR;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTText;

/**
 * Sammelt die Texte aller Runs eines Absatzes zu einem Text und findet darin die Tags
 * ({{...}}), auch wenn Word sie über mehrere Runs verteilt hat. Ersetzungen werden in die Runs
 * zurückgeschrieben.
 */
public class RunCollector {

    private static final String W = "http://schemas.openxmlformats.org/wordprocessingml/2006/main";

    private final XWPFParagraph paragraph;
    private final DocumentProcessor processor;
    private final List<RunText> runTexts = new ArrayList<>();
    private final List<CTText> ctTexts = new ArrayList<>();
    private final String text;

    /**
     * @param paragraph der Absatz
     * @param processor der Prozessor, der die Tags auswertet; null = nur lesen
     */
    public RunCollector(XWPFParagraph paragraph, DocumentProcessor processor) {
        this.paragraph = paragraph;
        this.processor = processor;
        StringBuilder sb = new StringBuilder();
        // Collects every w:t below the paragraph in document order, including text nested in
        // hyperlinks or fields. The XPath needs the namespace declared to resolve the w prefix.
        XmlObject[] ts = paragraph.getCTP().selectPath("declare namespace w='" + W + "' .//w:t");
        for (XmlObject o : ts) {
            CTText t = (CTText) o;
            String s = t.getStringValue();
            // Records each text's offset in the joined text. For example, runs "{{NA" and "ME}}"
            // give (0,4) and (4,4), and the text is "{{NAME}}".
            runTexts.add(new RunText(sb.length(), s.length(), t));
            // Kept parallel to runTexts, so the same index in both lists refers to the same w:t;
            // isolate relies on this.
            ctTexts.add(t);
            sb.append(s);
        }
        text = sb.toString();
    }

    public XWPFParagraph getParagraph() {
        return paragraph;
    }

    public DocumentProcessor getProcessor() {
        return processor;
    }

    /**
     * Der Text des Absatzes.
     */
    public String getText() {
        return text;
    }

    /**
     * Die Tags des Absatzes (Inhalt ohne Klammern, typografische Anführungszeichen umgewandelt).
     */
    public List<String> getTagList() {
        List<String> result = new ArrayList<>();
        for (int[] t : findTags())
            result.add(tagInhalt(t));
        return result;
    }

    /**
     * Positionen der Tags: {Anfang, Ende (exklusiv)} einschließlich der Klammern.
     */
    public List<int[]> findTags() {
        List<int[]> result = new ArrayList<>();
        int i = text.indexOf(TagMetaData.TAG_START);
        while (i >= 0) {
            // The search for the end starts after the opening braces, so "{{}}" is one empty tag.
            // Tags do not nest: "{{a{{b}}" is one tag with content "a{{b".
            int e = text.indexOf(TagMetaData.TAG_ENDE, i + TagMetaData.TAG_START.length());
            // An unclosed "{{" ends the search, and later text is not scanned.
            if (e < 0)
                break;
            result.add(new int[]{i, e + TagMetaData.TAG_ENDE.length()});
            // The next tag is searched only after this one's closing braces, so tags never
            // overlap.
            i = text.indexOf(TagMetaData.TAG_START, e + TagMetaData.TAG_ENDE.length());
        }
        return result;
    }

    /**
     * Der Inhalt des Tags an den Positionen t.
     */
    public String tagInhalt(int[] t) {
        // Quote conversion happens before trim, so "{{ X }}" yields "X".
        return WordUtils.convertQuotationMarks(
                text.substring(t[0] + TagMetaData.TAG_START.length(), t[1] - TagMetaData.TAG_ENDE.length())).trim();
    }

    /**
     * Besteht der Absatz nur aus einem Tag, dessen Inhalt (der Deskriptor einer Tabelle oder eine
     * Block-Anweisung); sonst null.
     */
    public String getTableDescriptor() {
        List<int[]> tags = findTags();
        if (tags.size() != 1)
            return null;
        int[] t = tags.get(0);
        // Only whitespace may surround the single tag.
        if (!text.substring(0, t[0]).isBlank() || !text.substring(t[1]).isBlank())
            return null;
        return tagInhalt(t);
    }

    /**
     * Der Text des Absatzes mit umgewandelten Anführungszeichen; mit ersetzung werden die Tags
     * durch deren Ergebnis ersetzt, ohne bleiben sie stehen.
     */
    public String getConvertedText(Function<String, String> ersetzung) {
        if (ersetzung == null)
            return WordUtils.convertQuotationMarks(text);
        StringBuilder sb = new StringBuilder();
        int pos = 0;
        for (int[] t : findTags()) {
            sb.append(WordUtils.convertQuotationMarks(text.substring(pos, t[0])));
            // The replacement result is inserted unconverted; quotes are converted only outside
            // tags.
            sb.append(ersetzung.apply(tagInhalt(t)));
            pos = t[1];
        }
        sb.append(WordUtils.convertQuotationMarks(text.substring(pos)));
        return sb.toString();
    }

    /**
     * Ersetzt den Text von anfang bis ende (exklusiv) durch wert: der erste betroffene Run erhält
     * den Wert, aus den übrigen wird der Teil entfernt. Die Positionen der Runs gelten danach nicht
     * mehr; Ersetzungen erfolgen deshalb von hinten nach vorn.
     *
     * @return der Run, der den Wert enthält
     */
    public RunText replace(int anfang, int ende, String wert) {
        RunText erster = null;
        for (RunText rt : runTexts) {
            // Skips runs lying before anfang. An empty run starting exactly at anfang still
            // qualifies, so it can receive the value.
            if (rt.getEndIdx() <= anfang && !(rt.getLength() == 0 && rt.getStartIdx() == anfang))
                continue;
            // Runs from ende onward are left alone once the value is placed. If no run overlapped
            // yet, the next run takes the value.
            if (rt.getStartIdx() >= ende && erster != null)
                break;
            String s = rt.getText();
            // Clamps the range to this run. For example, replacing 0..8 in "{{NA"+"ME}}" gives
            // von=0 and bis=4 for the second run.
            int von = Math.max(anfang - rt.getStartIdx(), 0);
            int bis = Math.min(ende - rt.getStartIdx(), s.length());
            if (erster == null) {
                erster = rt;
                // The first run keeps its text before and after the range, with the value in
                // between. Later runs keep only what follows ende.
                rt.setText(s.substring(0, von) + wert + s.substring(bis));
            } else {
                rt.setText(s.substring(bis));
            }
            rt.removeHighlighColor();
        }
        // Null when no run overlaps the range.
        return erster;
    }

    /**
     * Ersetzt das Tag durch leeren Text und stellt es in einen eigenen Run, der zurückgegeben wird;
     * Text davor und danach bleibt in eigenen Runs mit denselben Eigenschaften.
     */
    public RunText isolate(int anfang, int ende) {
        RunText rt = replace(anfang, ende, "");
        String s = rt.getText();
        // Offset of the former tag inside the run, which is the split point between the text
        // before and after.
        int pos = anfang - rt.getStartIdx();
        // The text's parent must be a w:r; otherwise the run is returned unsplit.
        CTR run = (CTR) parentRun(ctTexts.get(runTexts.indexOf(rt)));
        if (run == null)
            return rt;
        String vor = s.substring(0, Math.max(0, Math.min(pos, s.length())));
        String nach = s.substring(Math.max(0, Math.min(pos, s.length())));
        // The copies keep the run's properties. Empty parts create no run.
        if (!vor.isEmpty())
            neuerRun(run, vor, true);
        if (!nach.isEmpty())
            neuerRun(run, nach, false);
        // The original run is left holding nothing but the tag's position.
        rt.setText("");
        return rt;
    }

    /**
     * The cursor is disposed in every case; only a direct w:r parent is returned.
     */
    private static XmlObject parentRun(CTText t) {
        XmlCursor c = t.newCursor();
        try {
            if (c.toParent() && c.getObject() instanceof CTR)
                return c.getObject();
            return null;
        } finally {
            c.dispose();
        }
    }

    /**
     * Legt vor (davor = true) oder hinter dem Run eine Kopie mit dem Text s an.
     */
    private static void neuerRun(CTR run, String s, boolean davor) {
        XmlCursor quelle = run.newCursor();
        XmlCursor ziel = run.newCursor();
        try {
            // copyXml inserts at the target. At the run's start the copy lands before it; after
            // the end token plus one token it lands right after the run.
            if (!davor) {
                ziel.toEndToken();
                ziel.toNextToken();
            }
            quelle.copyXml(ziel);
        } finally {
            quelle.dispose();
            ziel.dispose();
        }
        XmlCursor n = run.newCursor();
        try {
            if (davor)
                n.toPrevSibling();
            else
                n.toNextSibling();
            CTR neu = (CTR) n.getObject();
            // The copy keeps only its first w:t, so the text is not duplicated. Other children of
            // the run stay copied.
            for (int i = neu.sizeOfTArray() - 1; i > 0; i--)
                neu.removeT(i);
            // A run without w:t gets one to hold s.
            if (neu.sizeOfTArray() == 0)
                neu.addNewT();
            new RunText(0, 0, neu.getTArray(0)).setText(s);
        } finally {
            n.dispose();
        }
    }

    public CTP getCTP() {
        return paragraph.getCTP();
    }
}
