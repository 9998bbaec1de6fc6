/*
 * Fills the tags of a Word document's XML by walking its paragraphs and tables (body, headers,
 * footers and table cells) and replacing each tag with a value or a run instruction. verarbeite is
 * the central loop: it reads each paragraph's descriptor through RunCollector, in stage 1 only
 * inlines included templates, and in stage 2 expands FOR and IF blocks by copying or removing the
 * XML elements between the opening tag and its matching END, then recurses into what is kept.
 * Tables are handled row by row, and a FOR or IF at the start of the first cell repeats or drops
 * the row. Expressions go through a small recursive parser (evaluate, glied) that resolves names
 * against a stack of loop variables, then parameters, then globals, then F, and follows getters,
 * methods and map keys by reflection. A failing tag is recorded in errors and logged, and
 * processing goes on with the next tag.
 */
package de.ixnovo.Office.word;

import de.ixnovo.Basics.B2Protocol;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.reflect.MethodUtils;
import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFFooter;
import org.apache.poi.xwpf.usermodel.XWPFHeader;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTP;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRow;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTbl;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTc;

/**
 * Füllt eine Dokumentvorlage (docx) mit Daten. Die Vorlage enthält Tags in doppelten geschweiften
 * Klammern:
 * <ul>
 * <li>{{ausdruck}} oder {{ausdruck:format}}: der Wert des Ausdrucks. Ein Ausdruck ist ein
 * Literal ("text", 12, true) oder ein Pfad wie M.bezeichnung, i.getF("nummer") oder
 * INVENTARE.summen.attr; er beginnt mit einer Schleifenvariablen, einem Parameter (den
 * Eigenschaften der PROPS-Tabelle, Name in Großbuchstaben), einer globalen Variablen oder F (die
 * Funktionen). Teile eines Pfades sind Getter (name -> getName()/isName()), Methoden mit
 * Argumenten oder Schlüssel einer Map. NOT ausdruck verneint, a == b und a != b vergleichen.</li>
 * <li>Blöcke, deren Tags jeweils allein in einem Absatz stehen: {{FOR x IN ausdruck}} ...
 * {{END}} wiederholt die Absätze und Tabellen dazwischen je Element, {{IF ausdruck}} ...
 * {{ELSE}} ... {{END}} behält einen der beiden Teile. In einer Tabellenzeile wiederholt
 * {{FOR x IN ausdruck}} in der ersten Zelle die Zeile, {{IF ausdruck}} behält oder entfernt
 * sie.</li>
 * <li>Anweisungen: {{TEXTMARKE name}}, {{SEITE marke}}, {{KAPITEL marke}}, {{VERWEIS marke}},
 * {{SEITENUMBRUCH}}, {{BILD ausdruck}}, {{LOG ausdruck}} (siehe RunInstruction).</li>
 * <li>{{VORLAGE name}} allein in einem Absatz fügt die Vorlage name ein (templateLoader).</li>
 * <li>Eine Tabelle mit {{PROPS}} in der ersten Zelle beschreibt die Eigenschaften der Vorlage
 * (DocumentPropReader) und wird aus dem Dokument entfernt.</li>
 * </ul>
 * Die Erzeugung läuft in zwei Stufen über das jeweils vorige Ergebnis: Stufe 1 fügt die
 * eingebundenen Vorlagen ein, Stufe 2 wertet alle übrigen Tags aus, auch die der eingefügten
 * Vorlagen.
 */
public class DocumentProcessor {

    /**
     * German symbols (comma as decimal separator, dot for grouping) used by text for every
     * DecimalFormat output; date formats use the default locale instead.
     */
    private static final DecimalFormatSymbols SYMBOLE = DecimalFormatSymbols.getInstance(Locale.GERMANY);

    private final XWPFDocument doc;
    private final String name;
    private final boolean fehlerImDokument;
    private final Map<String, Object> globals;
    private final Map<String, Object> parameter;
    private final Function<String, byte[]> templateLoader;
    private final DocFunctions docFunctions;
    private final int stage;

    /**
     * One entry per failing tag, keyed "name: {{tag}}", kept in the order the errors occurred; the
     * same tag text failing twice maps to one key, and the later exception replaces the earlier
     * one.
     */
    private final Map<Object, Throwable> errors = new LinkedHashMap<>();
    /**
     * Stack of loop-variable scopes, one map per FOR pass; push adds at the head and iteration
     * starts there, so an inner loop variable hides an outer one with the same name.
     */
    private final Deque<Map<String, Object>> variablen = new ArrayDeque<>();

    /**
     * @param doc              das Dokument, es wird verändert
     * @param name             Name der Vorlage (für Fehlermeldungen)
     * @param fehlerImDokument true: ein fehlerhaftes Tag wird im Dokument mit der Meldung rot
     *                         markiert; false: es wird entfernt
     * @param globals          globale Variablen
     * @param parameter        Parameter (Eigenschaften der Vorlage)
     * @param templateLoader   liefert die Daten einer eingebundenen Vorlage
     * @param docFunctions     Funktionen, in Ausdrücken als F
     * @param stage            Stufe 1 oder 2
     */
    public DocumentProcessor(XWPFDocument doc, String name, boolean fehlerImDokument, Map<String, Object> globals,
                             Map<String, Object> parameter, Function<String, byte[]> templateLoader,
                             DocFunctions docFunctions, int stage) {
        this.doc = doc;
        this.name = name;
        this.fehlerImDokument = fehlerImDokument;
        // Null maps become empty ones so that the lookups in variable need no null checks.
        this.globals = globals == null ? new HashMap<>() : globals;
        this.parameter = parameter == null ? new HashMap<>() : parameter;
        this.templateLoader = templateLoader;
        this.docFunctions = docFunctions;
        this.stage = stage;
    }

    /**
     * Verarbeitet die Elemente (null = das ganze Dokument mit Kopf- und Fußzeilen).
     *
     * @return die Fehler je Tag
     */
    public Map<Object, Throwable> processDocumentElements(List<IBodyElement> elements) {
        // Null means the whole document, processed as headers, body, then footers; errors from all
        // three parts go into the same map.
        if (elements == null) {
            for (XWPFHeader h : doc.getHeaderList())
                verarbeiteBereich(h._getHdrFtr());
            verarbeiteBereich(doc.getDocument().getBody());
            for (XWPFFooter f : doc.getFooterList())
                verarbeiteBereich(f._getHdrFtr());
        } else {
            // Only paragraphs and tables are taken over, as their underlying XML beans, so they
            // run through the same path as a whole document; other body element types are skipped.
            List<XmlObject> liste = new ArrayList<>();
            for (IBodyElement be : elements) {
                if (be instanceof XWPFParagraph p)
                    liste.add(p.getCTP());
                else if (be instanceof XWPFTable t)
                    liste.add(t.getCTTbl());
            }
            verarbeite(liste);
        }
        // The processor's own map is returned, so a second call on the same instance adds to the
        // errors of the first.
        return errors;
    }

    private void verarbeiteBereich(XmlObject bereich) {
        verarbeite(kinder(bereich));
    }

    /**
     * Die Absätze und Tabellen eines Bereichs (Body, Zelle, Kopf- oder Fußzeile).
     */
    private static List<XmlObject> kinder(XmlObject bereich) {
        List<XmlObject> result = new ArrayList<>();
        // Walks only the direct children of the region; paragraphs nested in tables are reached
        // later through verarbeiteTabelle and the cells. Other children, such as section
        // properties, are not collected.
        XmlCursor c = bereich.newCursor();
        try {
            if (c.toFirstChild()) {
                do {
                    XmlObject o = c.getObject();
                    if (o instanceof CTP || o instanceof CTTbl)
                        result.add(o);
                } while (c.toNextSibling());
            }
        } finally {
            c.dispose();
        }
        return result;
    }

    /**
     * An index loop is used because a block consumes a whole range and moves i past its END. The
     * list is a snapshot: elements inserted into the XML while it runs are not visited by this
     * call.
     */
    private void verarbeite(List<XmlObject> elemente) {
        int i = 0;
        while (i < elemente.size()) {
            XmlObject e = elemente.get(i);
            if (e instanceof CTP ctp) {
                // A null descriptor means the paragraph holds no instruction; wort then becomes
                // the empty string and matches no keyword.
                String anweisung = new RunCollector(absatz(ctp), this).getTableDescriptor();
                String wort = anweisung == null ? "" : erstesWort(anweisung);
                // Stage 1 only expands VORLAGE and leaves every other tag and block untouched, so
                // that stage 2 evaluates the inserted content together with the rest of the
                // document.
                if (stage == 1) {
                    if (wort.equals("VORLAGE"))
                        vorlageEinfuegen(ctp, anweisung.substring(wort.length()).trim());
                    i++;
                    continue;
                }
                if (wort.equals("FOR") || wort.equals("IF")) {
                    int ende = blockEnde(elemente, i);
                    // Without a matching END, the opening paragraph is treated as an ordinary
                    // paragraph, and the following elements are processed one by one as if there
                    // were no block.
                    if (ende < 0) {
                        fehler(anweisung, new Exception("{{END}} zu {{" + anweisung + "}} fehlt"));
                        verarbeiteAbsatz(ctp);
                        i++;
                        continue;
                    }
                    // The content excludes both tag paragraphs; the cast is sound because
                    // blockEnde only returns the index of a paragraph.
                    block(anweisung, wort, elemente.subList(i + 1, ende), ctp, (CTP) elemente.get(ende));
                    // block has already processed the content, so the loop resumes after the END
                    // paragraph.
                    i = ende + 1;
                    continue;
                }
                verarbeiteAbsatz(ctp);
            } else if (e instanceof CTTbl tbl) {
                verarbeiteTabelle(tbl);
            }
            i++;
        }
    }

    /**
     * Everything up to the first space, in upper case: "for x in L" gives "FOR", and a tag without
     * a space, such as "end", gives "END".
     */
    private static String erstesWort(String s) {
        int b = s.indexOf(' ');
        return (b < 0 ? s : s.substring(0, b)).toUpperCase(Locale.ROOT);
    }

    /**
     * Index des {{END}} zum Block, der bei start beginnt; -1 wenn es fehlt.
     */
    private int blockEnde(List<XmlObject> elemente, int start) {
        // The opening tag at start counts itself, so the END that brings the depth back to zero is
        // the matching one. Example: FOR (1), IF (2), END (1), END (0) returns the index of the
        // second END. ELSE paragraphs do not change the depth.
        int tiefe = 0;
        for (int j = start; j < elemente.size(); j++) {
            if (!(elemente.get(j) instanceof CTP ctp))
                continue;
            String a = new RunCollector(absatz(ctp), this).getTableDescriptor();
            if (a == null)
                continue;
            String w = erstesWort(a);
            if (w.equals("FOR") || w.equals("IF"))
                tiefe++;
            else if (w.equals("END") && --tiefe == 0)
                return j;
        }
        return -1;
    }

    private void block(String anweisung, String wort, List<XmlObject> inhalt, CTP anfang, CTP ende) {
        // An independent copy of the caller's sublist view; the IF branch takes its own sublists
        // from this copy.
        List<XmlObject> teil = new ArrayList<>(inhalt);
        try {
            if (wort.equals("FOR")) {
                // Splits at the first " IN " or " in " with limit 2, so the expression may contain
                // the word again. Example: "FOR pos IN M.positionen" becomes ["pos",
                // "M.positionen"]; mixed case such as "In" does not split.
                String[] s = anweisung.substring(3).trim().split("\\s+IN\\s+|\\s+in\\s+", 2);
                if (s.length != 2)
                    throw new Exception("FOR variable IN ausdruck erwartet");
                // A null collection yields an empty iterator, so the loop makes no copies and the
                // block disappears.
                Iterator<?> it = iterator(evaluate(s[1]));
                while (it.hasNext()) {
                    Map<String, Object> v = new HashMap<>();
                    // The loop variable is stored in upper case; variable upper-cases each lookup,
                    // so the name matches regardless of case.
                    v.put(s[0].trim().toUpperCase(Locale.ROOT), it.next());
                    variablen.push(v);
                    try {
                        // Each pass copies the template elements in front of the END paragraph, so
                        // the copies pile up in element order, and only the copies are processed;
                        // the originals stay unchanged as the template for the next pass.
                        verarbeite(kopieren(teil, ende));
                    } finally {
                        // Popping in finally keeps the scope stack balanced when a pass throws.
                        variablen.pop();
                    }
                }
                // After the last pass the template elements are removed, leaving only the
                // processed copies.
                entfernen(teil);
            } else {
                // IF: der Teil vor {{ELSE}} oder danach bleibt
                int sonst = sonstIndex(teil);
                // Without ELSE the whole content is the then-part and the else-part is empty.
                List<XmlObject> dann = sonst < 0 ? teil : teil.subList(0, sonst);
                List<XmlObject> andernfalls = sonst < 0 ? List.of() : teil.subList(sonst + 1, teil.size());
                // substring(2) drops the IF keyword: "IF NOT M.leer" evaluates "NOT M.leer".
                boolean wahr = wahr(evaluate(anweisung.substring(2).trim()));
                if (sonst >= 0)
                    entfernen(List.of(teil.get(sonst)));
                // The branch not taken is removed from the XML; the chosen one is processed in
                // place, without copying.
                entfernen(wahr ? andernfalls : dann);
                verarbeite(new ArrayList<>(wahr ? dann : andernfalls));
            }
        } catch (Exception ex) {
            fehler(anweisung, ex);
            entfernen(teil);
        }
        // The opening and END paragraphs are removed on success and on failure.
        entfernen(List.of(anfang, ende));
    }

    /**
     * The content does not include the opening IF, so the depth starts at zero; an ELSE counts
     * only at depth zero, which skips the ELSE of nested IF blocks. The first such ELSE is taken.
     */
    private int sonstIndex(List<XmlObject> teil) {
        int tiefe = 0;
        for (int j = 0; j < teil.size(); j++) {
            if (!(teil.get(j) instanceof CTP ctp))
                continue;
            String a = new RunCollector(absatz(ctp), this).getTableDescriptor();
            if (a == null)
                continue;
            String w = erstesWort(a);
            if (w.equals("FOR") || w.equals("IF"))
                tiefe++;
            else if (w.equals("END"))
                tiefe--;
            else if (w.equals("ELSE") && tiefe == 0)
                return j;
        }
        return -1;
    }

    /**
     * Kopiert die Elemente in ihrer Reihenfolge vor das Element vor.
     */
    private static List<XmlObject> kopieren(List<XmlObject> elemente, XmlObject vor) {
        List<XmlObject> result = new ArrayList<>();
        for (XmlObject e : elemente) {
            XmlCursor quelle = e.newCursor();
            XmlCursor ziel = vor.newCursor();
            try {
                quelle.copyXml(ziel);
            } finally {
                quelle.dispose();
                ziel.dispose();
            }
            XmlCursor neu = vor.newCursor();
            try {
                neu.toPrevSibling();
                result.add(neu.getObject());
            } finally {
                neu.dispose();
            }
        }
        return result;
    }

    private static void entfernen(List<XmlObject> elemente) {
        for (XmlObject e : elemente) {
            XmlCursor c = e.newCursor();
            try {
                // removeXml removes the element at the cursor together with all its content.
                c.removeXml();
            } finally {
                c.dispose();
            }
        }
    }

    private void vorlageEinfuegen(CTP ctp, String vorlage) {
        try {
            // A missing loader and a loader returning null are both reported as template not
            // found.
            byte[] daten = templateLoader == null ? null : templateLoader.apply(vorlage);
            if (daten == null)
                throw new Exception("Vorlage " + vorlage + " nicht gefunden");
            // Only the body's paragraphs and tables are copied, each in front of the VORLAGE
            // paragraph in their order; try-with-resources closes the loaded document after
            // copying. The inserted elements are not in the list verarbeite is walking, so VORLAGE
            // tags inside them are not expanded in this pass.
            try (XWPFDocument sub = new XWPFDocument(new ByteArrayInputStream(daten))) {
                for (XmlObject e : kinder(sub.getDocument().getBody())) {
                    XmlCursor quelle = e.newCursor();
                    XmlCursor ziel = ctp.newCursor();
                    try {
                        quelle.copyXml(ziel);
                    } finally {
                        quelle.dispose();
                        ziel.dispose();
                    }
                }
            }
            // Removed only after a successful copy; on failure the VORLAGE paragraph stays where
            // it is and the error is recorded.
            entfernen(List.of(ctp));
        } catch (Exception ex) {
            fehler("VORLAGE " + vorlage, ex);
        }
    }

    private void verarbeiteTabelle(CTTbl tbl) {
        // A wrapper over the existing table XML, used only to read the first cell.
        XWPFTable t = new XWPFTable(tbl, doc);
        if (t.getNumberOfRows() > 0 && t.getRow(0).getTableCells().size() > 0) {
            String deskriptor = deskriptor(t.getRow(0).getCell(0).getCTTc());
            // A PROPS table is left in place in stage 1 and removed in stage 2; in both stages its
            // cells are not processed.
            if (deskriptor != null && TagMetaData.extractTagNameAndFormat(deskriptor)[0].equals("PROPS")) {
                if (stage == 2)
                    entfernen(List.of(tbl));
                return;
            }
        }
        // A snapshot of the rows, since zeilenBlock inserts copies and removes rows while the loop
        // runs; inserted copies are not visited again by this loop.
        for (CTRow row : new ArrayList<>(Arrays.asList(tbl.getTrArray()))) {
            CTTc[] zellen = row.getTcArray();
            // Row instructions apply only in stage 2; in stage 1 every row goes to
            // verarbeiteZeile, so VORLAGE paragraphs inside cells are still expanded.
            String anweisung = stage == 2 && zellen.length > 0 ? deskriptorAnfang(zellen[0]) : null;
            String wort = anweisung == null ? "" : erstesWort(anweisung);
            if (wort.equals("FOR") || wort.equals("IF"))
                zeilenBlock(anweisung, wort, row);
            else
                verarbeiteZeile(row);
        }
    }

    /**
     * Each cell is a region of its own, so nested tables and paragraph blocks inside a cell run
     * through the same loop.
     */
    private void verarbeiteZeile(CTRow row) {
        for (CTTc tc : row.getTcArray())
            verarbeiteBereich(tc);
    }

    /**
     * Wiederholt (FOR) oder behält (IF) eine Tabellenzeile; die Anweisung steht am Anfang der
     * ersten Zelle, ein {{END}} darin wird entfernt.
     */
    private void zeilenBlock(String anweisung, String wort, CTRow row) {
        try {
            if (wort.equals("FOR")) {
                String[] s = anweisung.substring(3).trim().split("\\s+IN\\s+|\\s+in\\s+", 2);
                if (s.length != 2)
                    throw new Exception("FOR variable IN ausdruck erwartet");
                Iterator<?> it = iterator(evaluate(s[1]));
                while (it.hasNext()) {
                    Map<String, Object> v = new HashMap<>();
                    v.put(s[0].trim().toUpperCase(Locale.ROOT), it.next());
                    variablen.push(v);
                    try {
                        // The copy is inserted before the original row, so the copies appear above
                        // it in element order. Its FOR and END tags are removed before processing;
                        // otherwise verarbeiteAbsatz would evaluate the FOR tag as an ordinary
                        // value tag.
                        CTRow kopie = (CTRow) kopieren(List.of(row), row).get(0);
                        anweisungenEntfernen(kopie);
                        verarbeiteZeile(kopie);
                    } finally {
                        variablen.pop();
                    }
                }
                // Only the copies remain; when the collection is empty the row disappears.
                entfernen(List.of(row));
            } else {
                if (wahr(evaluate(anweisung.substring(2).trim()))) {
                    // A true condition keeps the original row, with its tags removed, and
                    // processes it in place.
                    anweisungenEntfernen(row);
                    verarbeiteZeile(row);
                } else
                    entfernen(List.of(row));
            }
        } catch (Exception ex) {
            fehler(anweisung, ex);
            entfernen(List.of(row));
        }
    }

    /**
     * Entfernt das FOR/IF-Tag am Anfang der Zeile und ein {{END}} darin.
     */
    private void anweisungenEntfernen(CTRow row) {
        // erstes is true only for the first paragraph of the first cell, so only there is a
        // leading FOR or IF removed; END tags are removed anywhere in the row. Example: "{{FOR p
        // IN L}}{{p.name}}" in the first cell and "{{p.preis}}{{END}}" in the last become
        // "{{p.name}}" and "{{p.preis}}".
        boolean erstes = true;
        for (CTTc tc : row.getTcArray()) {
            for (XmlObject o : kinder(tc)) {
                if (!(o instanceof CTP ctp))
                    continue;
                RunCollector rc = new RunCollector(absatz(ctp), this);
                List<int[]> tags = rc.findTags();
                // Going from the last tag to the first keeps the offsets of earlier tags valid
                // after each replace.
                for (int k = tags.size() - 1; k >= 0; k--) {
                    String w = erstesWort(rc.tagInhalt(tags.get(k)));
                    if (w.equals("END") || (erstes && k == 0 && (w.equals("FOR") || w.equals("IF"))))
                        rc.replace(tags.get(k)[0], tags.get(k)[1], "");
                }
                erstes = false;
            }
        }
    }

    private String deskriptor(CTTc tc) {
        List<XmlObject> k = kinder(tc);
        // Only a paragraph as the first child of the cell counts; a cell that starts with a table
        // has no descriptor.
        if (k.isEmpty() || !(k.get(0) instanceof CTP ctp))
            return null;
        return new RunCollector(absatz(ctp), this).getTableDescriptor();
    }

    /**
     * Unlike deskriptor, this allows text after the tag, but only blanks before it: "  {{IF
     * x}}Name" gives "IF x", while "Nr. {{IF x}}" gives null. Each tag is a start and end offset
     * into the paragraph's text.
     */
    private String deskriptorAnfang(CTTc tc) {
        List<XmlObject> k = kinder(tc);
        if (k.isEmpty() || !(k.get(0) instanceof CTP ctp))
            return null;
        RunCollector rc = new RunCollector(absatz(ctp), this);
        List<int[]> tags = rc.findTags();
        if (tags.isEmpty() || !rc.getText().substring(0, tags.get(0)[0]).isBlank())
            return null;
        return rc.tagInhalt(tags.get(0));
    }

    private XWPFParagraph absatz(CTP ctp) {
        // A new wrapper over the same XML on every call; no wrapper is cached.
        return new XWPFParagraph(ctp, doc);
    }

    /**
     * Ersetzt die Tags eines Absatzes durch ihre Werte bzw. führt ihre Anweisungen aus.
     */
    private void verarbeiteAbsatz(CTP ctp) {
        RunCollector rc = new RunCollector(absatz(ctp), this);
        List<int[]> tags = rc.findTags();
        // Tags are handled from the last to the first so that replacing one does not shift the
        // offsets of those before it.
        for (int k = tags.size() - 1; k >= 0; k--) {
            int[] t = tags.get(k);
            String inhalt = rc.tagInhalt(t);
            try {
                String wort = erstesWort(inhalt);
                // Upper-casing can lengthen a word (ß becomes SS), so the minimum keeps substring
                // within the string.
                String rest = inhalt.substring(Math.min(wort.length(), inhalt.length())).trim();
                // Keywords match regardless of case because wort is upper case; BILD and LOG
                // evaluate their argument, while the other keywords take the rest as a literal
                // name.
                RunInstruction ri = switch (wort) {
                    case "TEXTMARKE" -> new Bookmark(rest);
                    case "SEITE" -> new PageRef(PageRef.PageRefType.SEITE, rest);
                    case "KAPITEL" -> new PageRef(PageRef.PageRefType.KAPITEL, rest);
                    case "VERWEIS" -> new PageRef(PageRef.PageRefType.TEXT, rest);
                    case "SEITENUMBRUCH" -> new PageBreak();
                    case "BILD" -> new Image(evaluate(rest));
                    case "LOG" -> new Log(text(evaluate(rest), null));
                    default -> null;
                };
                if (ri == null) {
                    // Any other tag is a value: the first part is evaluated and the second is
                    // passed to text as the format.
                    String[] nf = TagMetaData.extractTagNameAndFormat(inhalt);
                    rc.replace(t[0], t[1], text(evaluate(nf[0]), nf[1]));
                } else {
                    // LOG writes its text to the protocol at the moment the tag is processed,
                    // prefixed with the template name.
                    if (ri instanceof Log log)
                        B2Protocol.getInstance().info(name + ": " + log.getText());
                    // The tag's text gets a run of its own so the instruction can be attached to
                    // it; a page reference first shows the text "0".
                    RunText rt = rc.isolate(t[0], t[1]);
                    if (ri instanceof PageRef)
                        rt.setText("0");
                    rt.setInstruction(ctp, ri);
                }
            } catch (Exception ex) {
                fehler(inhalt, ex);
                // With fehlerImDokument the tag is replaced by its text plus the message and
                // highlighted red, otherwise by an empty string; the highlight is skipped when
                // replace returns null.
                RunText rt = rc.replace(t[0], t[1], fehlerImDokument ? "{{" + inhalt + ": " + ex.getMessage() + "}}" : "");
                if (fehlerImDokument && rt != null)
                    rt.setHighlightColor("red");
            }
        }
    }

    private void fehler(String tag, Throwable t) {
        errors.put(name + ": {{" + tag + "}}", t);
        B2Protocol.getInstance().warning(name + ": {{" + tag + "}}: " + t.getMessage());
    }

    /*
     * Ausdrücke
     */

    /**
     * Wertet einen Ausdruck aus (siehe Klassenbeschreibung).
     */
    public Object evaluate(String ausdruck) throws Exception {
        // The order of checks sets precedence: NOT is tested first, so "NOT M.art == \"X\"" means
        // NOT (M.art == "X"); "NOT " needs a trailing space. Comparisons are split before literals
        // are checked, so quoted operands on either side work.
        String a = ausdruck.trim();
        if (a.toUpperCase(Locale.ROOT).startsWith("NOT "))
            return !wahr(evaluate(a.substring(4)));
        int vgl = ausserhalb(a, "==");
        if (vgl >= 0)
            return gleich(evaluate(a.substring(0, vgl)), evaluate(a.substring(vgl + 2)));
        vgl = ausserhalb(a, "!=");
        if (vgl >= 0)
            return !gleich(evaluate(a.substring(0, vgl)), evaluate(a.substring(vgl + 2)));
        // Strips the outer quotes with no escape handling; the length check rejects a lone quote
        // character, which starts and ends with a quote.
        if (a.startsWith("\"") && a.endsWith("\"") && a.length() >= 2)
            return a.substring(1, a.length() - 1);
        if (a.equalsIgnoreCase("true") || a.equalsIgnoreCase("false"))
            return Boolean.valueOf(a);
        // Only plain decimals such as 12 or -3.5 become BigDecimal; forms like ".5" or "1e3" fall
        // through and are parsed as names.
        if (a.matches("-?\\d+(\\.\\d+)?"))
            return new BigDecimal(a);

        List<String> teile = teile(a);
        String erster = teile.get(0);
        Object wert;
        // The first part must be a bare name, so "summe(x)" fails while "F.summe(x)" calls a
        // function.
        if (erster.contains("("))
            throw new Exception("Ausdruck muss mit einem Namen beginnen: " + a);
        wert = variable(erster);
        // Each part is applied to the previous value; a null anywhere stays null through glied, so
        // M.a.b with a null a gives null.
        for (int i = 1; i < teile.size(); i++)
            wert = glied(wert, teile.get(i));
        return wert;
    }

    private static boolean gleich(Object a, Object b) {
        // Numbers compare by value, so 2 and 2.00 are equal; other numeric types go through their
        // text into BigDecimal.
        if (a instanceof BigDecimal x && b instanceof BigDecimal y)
            return x.compareTo(y) == 0;
        if (a instanceof Number x && b instanceof Number y) {
            try {
                return new BigDecimal(x.toString()).compareTo(new BigDecimal(y.toString())) == 0;
            } catch (NumberFormatException ex) {
                // NaN/Infinity: Vergleich als Text
            }
        }
        // Everything else compares as trimmed text, so the number 5 and the string "5" are equal.
        return String.valueOf(a).trim().equals(String.valueOf(b).trim());
    }

    /**
     * Position von s außerhalb von Anführungszeichen und Klammern, -1 wenn nicht vorhanden.
     */
    private static int ausserhalb(String a, String s) {
        // Quotes toggle string mode and parentheses count depth; s matches only outside strings at
        // depth zero. Example: searching "." in F.f("a.b").x finds position 1, not the dot inside
        // the quotes.
        boolean inString = false;
        int klammern = 0;
        for (int i = 0; i < a.length(); i++) {
            char c = a.charAt(i);
            if (c == '"')
                inString = !inString;
            else if (!inString && c == '(')
                klammern++;
            else if (!inString && c == ')')
                klammern--;
            else if (!inString && klammern == 0 && a.startsWith(s, i))
                return i;
        }
        return -1;
    }

    /**
     * Zerlegt einen Pfad an den Punkten außerhalb von Anführungszeichen und Klammern.
     */
    private static List<String> teile(String a) {
        // Example: F.fmt(M.a, "x.y").wert gives ["F", "fmt(M.a, \"x.y\")", "wert"].
        List<String> result = new ArrayList<>();
        int pos = 0;
        int p;
        String rest = a;
        while ((p = ausserhalb(rest, ".")) >= 0) {
            result.add(rest.substring(0, p).trim());
            rest = rest.substring(p + 1);
        }
        result.add(rest.trim());
        return result;
    }

    /**
     * Lookup order: loop variables from innermost outward, then parameters, then globals, then F;
     * a parameter or global named F therefore hides the functions. A name that is present with a
     * null value yields null, while an unknown name throws.
     */
    private Object variable(String n) throws Exception {
        String gross = n.toUpperCase(Locale.ROOT);
        for (Map<String, Object> v : variablen)
            if (v.containsKey(gross))
                return v.get(gross);
        for (Map.Entry<String, Object> e : parameter.entrySet())
            if (e.getKey().equalsIgnoreCase(n))
                return e.getValue();
        for (Map.Entry<String, Object> e : globals.entrySet())
            if (e.getKey().equalsIgnoreCase(n))
                return e.getValue();
        if (gross.equals("F") && docFunctions != null)
            return docFunctions;
        throw new Exception("Unbekannter Name: " + n);
    }

    /**
     * Ein Glied eines Pfades auf wert: name, name(argumente) oder ein Schlüssel der Map.
     */
    private Object glied(Object wert, String glied) throws Exception {
        // A null value makes the rest of the path null instead of an error.
        if (wert == null)
            return null;
        String n = glied;
        List<Object> args = new ArrayList<>();
        // A name followed by a parenthesised list: the text between the first '(' and the final
        // ')' is split at top-level commas and each argument is evaluated recursively. Example:
        // getF("nummer") gives the name getF and one argument, "nummer".
        int k = glied.indexOf('(');
        if (k >= 0 && glied.endsWith(")")) {
            n = glied.substring(0, k).trim();
            String innen = glied.substring(k + 1, glied.length() - 1).trim();
            if (!innen.isEmpty()) {
                String rest = innen;
                int p;
                while ((p = ausserhalb(rest, ",")) >= 0) {
                    args.add(evaluate(rest.substring(0, p)));
                    rest = rest.substring(p + 1);
                }
                args.add(evaluate(rest));
            }
        }
        // Without arguments a map key is matched case-insensitively against the key's text; if
        // none matches, the map's own methods, such as size, are tried next.
        if (wert instanceof Map<?, ?> map && args.isEmpty()) {
            for (Map.Entry<?, ?> e : map.entrySet())
                if (String.valueOf(e.getKey()).equalsIgnoreCase(n))
                    return e.getValue();
        }
        // Public non-static methods with the same number of parameters are searched for the name
        // itself or with a get or is prefix, ignoring case. getMethods returns methods in no
        // particular order, so between overloads with equal counts any one may be taken.
        for (Method m : wert.getClass().getMethods()) {
            String mn = m.getName();
            if (m.getParameterCount() != args.size() || Modifier.isStatic(m.getModifiers()))
                continue;
            if (mn.equalsIgnoreCase(n) || mn.equalsIgnoreCase("get" + n) || mn.equalsIgnoreCase("is" + n)) {
                Object[] a = new Object[args.size()];
                Class<?>[] typen = m.getParameterTypes();
                for (int i = 0; i < a.length; i++) {
                    Object arg = args.get(i);
                    // Null and matching values pass unchanged, and a non-BigDecimal value for a
                    // primitive parameter is left to reflection's unboxing; anything else, such as
                    // the literal 3 (a BigDecimal) for an int parameter, goes through
                    // WordUtils.convertTo.
                    a[i] = arg == null || typen[i].isInstance(arg) || (typen[i].isPrimitive() && !(arg instanceof BigDecimal))
                            ? arg : WordUtils.convertTo(arg, typen[i]);
                }
                // getAccessibleMethod finds the method through a public type so that public
                // methods of non-public classes can be invoked; an exception thrown by the method
                // propagates and becomes an error of the tag.
                Method zugang = MethodUtils.getAccessibleMethod(m);
                if (zugang == null)
                    m.setAccessible(true);
                return (zugang != null ? zugang : m).invoke(wert, a);
            }
        }
        // Public fields are the last resort, and only without arguments.
        if (args.isEmpty()) {
            for (Field f : wert.getClass().getFields())
                if (f.getName().equalsIgnoreCase(n))
                    return f.get(wert);
        }
        throw new Exception("Unbekannt: " + glied + " in " + wert.getClass().getSimpleName());
    }

    private static Iterator<?> iterator(Object o) throws Exception {
        // Null gives an empty iteration; a map iterates its values; a stream can be iterated only
        // once. Primitive arrays such as int[] are not Object[] and are rejected.
        if (o == null)
            return List.of().iterator();
        if (o instanceof Iterable<?> it)
            return it.iterator();
        if (o instanceof Stream<?> s)
            return s.iterator();
        if (o instanceof Map<?, ?> m)
            return m.values().iterator();
        if (o instanceof Object[] a)
            return Arrays.asList(a).iterator();
        if (o instanceof Iterator<?> it)
            return it;
        throw new Exception("Keine Liste: " + o.getClass().getSimpleName());
    }

    /**
     * Truthiness: null, false, zero, blank strings and empty collections or maps are false; every
     * other object is true, including the string "0" and empty arrays.
     */
    private static boolean wahr(Object o) {
        if (o == null)
            return false;
        if (o instanceof Boolean b)
            return b;
        if (o instanceof BigDecimal bd)
            return bd.signum() != 0;
        if (o instanceof Number n)
            return n.doubleValue() != 0;
        if (o instanceof String s)
            return !s.isBlank();
        if (o instanceof Collection<?> c)
            return !c.isEmpty();
        if (o instanceof Map<?, ?> m)
            return !m.isEmpty();
        return true;
    }

    /**
     * Die Ausgabe eines Wertes, mit format (DecimalFormat, SimpleDateFormat oder "ja;nein").
     */
    private static String text(Object o, String format) {
        // Null prints as an empty string, also for elements inside a collection.
        if (o == null)
            return "";
        if (o instanceof Number n) {
            if (format != null)
                return new DecimalFormat(format, SYMBOLE).format(n);
            if (o instanceof BigDecimal bd)
                return new DecimalFormat("#,##0.##########", SYMBOLE).format(bd);
            return n.toString();
        }
        if (o instanceof Date d)
            return new SimpleDateFormat(format == null ? "dd.MM.yyyy" : format).format(d);
        // java.time values are formatted only when a format is given; without one they fall
        // through to toString.
        if (o instanceof TemporalAccessor ta && format != null)
            return java.time.format.DateTimeFormatter.ofPattern(format).format(ta);
        if (o instanceof Boolean b) {
            // The format lists the texts for true and false separated by ";"; limit -1 keeps empty
            // parts, so "X;" prints "X" or nothing, and a format without ";" prints nothing for
            // false.
            String[] s = (format == null ? "Ja;Nein" : format).split(";", -1);
            return b ? s[0] : (s.length > 1 ? s[1] : "");
        }
        if (o instanceof Collection<?> c)
            return c.stream().map(x -> text(x, format)).collect(Collectors.joining(", "));
        return o.toString();
    }
}
