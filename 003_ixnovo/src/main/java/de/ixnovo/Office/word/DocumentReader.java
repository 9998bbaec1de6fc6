/*
 * Collects tag names from a Word document by walking the header parts, then the main body, then
 * the footer parts, so the returned list follows that order and keeps duplicates. Paragraphs are
 * handed to RunCollector, which yields their tags. Tables are walked row by row and cell by cell,
 * and each element in a cell goes back through the same dispatch, so tables nested inside cells
 * are covered too.
 */
package de.ixnovo.Office.word;

import de.ixnovo.Basics.B2Protocol;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFFooter;
import org.apache.poi.xwpf.usermodel.XWPFHeader;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;

public class DocumentReader {

    /**
     * Sammelt alle Tags im Dokument (Kopfzeilen, Body, Fußzeilen). Speichert im Dokument nichts.
     * @param d das zu durchsuchende Dokument
     * @return die gefundenen Tags
     */
    public List<String> processDocument(XWPFDocument d) {
        List<String> result = new ArrayList<String>();

        // Headers
        for (XWPFHeader h : d.getHeaderList()) {
            for (IBodyElement be : h.getBodyElements()) {
                result.addAll(processBodyElement(be));
            }
        }

        // Body des Dokuments
        for (IBodyElement be : d.getBodyElements()) {
            result.addAll(processBodyElement(be));
        }

        // Footers
        for (XWPFFooter f : d.getFooterList()) {
            for (IBodyElement be : f.getBodyElements()) {
                result.addAll(processBodyElement(be));
            }
        }

        return result;
    }

    /**
     * Each element gets a fresh list that the caller appends. An element that is neither a
     * paragraph nor a table only produces a severe log entry with its element type and adds no
     * tags.
     */
    private List<String> processBodyElement(IBodyElement bodyElement) {
        List<String> result = new ArrayList<String>();

        if (bodyElement instanceof XWPFParagraph) {
            result.addAll(processParagraph((XWPFParagraph)bodyElement));
        }
        else if (bodyElement instanceof XWPFTable) {
            result.addAll(processTable((XWPFTable) bodyElement));
        }
        else
            B2Protocol.getInstance().severe(""+bodyElement.getElementType());

        return result;
    }

    private List<String> processParagraph(XWPFParagraph p) {
        return new RunCollector(p, null).getTagList();
    }

    private List<String> processTable(XWPFTable t) {
        List<String> result = new ArrayList<String>();
        for (XWPFTableRow row : t.getRows()) {
            for (XWPFTableCell cell : row.getTableCells()) {
                for (IBodyElement be : cell.getBodyElements()) {
                    result.addAll(processBodyElement(be));
                }
            }
        }
        return result;
    }
}
