/*
 * Supplies the print blocks (B2PaperElement) for a LayoutInvListe report. Page and group head and
 * foot hooks default to empty one-column elements, strich and strichKurz draw rules, and
 * printGroupFootField builds a group footer from the current node. Callers set the layout with
 * setLayout and the node with setNode before building the footer, because both are read from
 * fields. printGroupFootField prints the count and quantities, then calls sortFieldsNode to
 * rebuild the shared sort maps from the node's free fields, and walks those maps in sort-key
 * order. Subclasses supply getSortFields and override the hooks they need.
 */
package de.ixnovo.Kai.print.factories;

import de.ixnovo.Basics.B2Convert;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.DataItems.B2DataElementBooleanItem;
import de.ixnovo.DataItems.B2DataElementDateItem;
import de.ixnovo.DataItems.B2DataElementDecimalItem;
import de.ixnovo.DataItems.B2DataElementNumericItem;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.PojoConverter;
import de.ixnovo.Kai.cache.KeyConverter;
import de.ixnovo.Kai.cache.RubrikCache;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.client.freeitemsdef.FidMethods;
import de.ixnovo.Kai.data.DtaFreeItem;
import de.ixnovo.Kai.data.DtaMandant;
import de.ixnovo.Kai.data.DtaRubrik;
import de.ixnovo.Kai.print.layouts.LayoutInvListe;
import de.ixnovo.javaPrint.B2Constants;
import de.ixnovo.javaPrint.B2InfoNode;
import de.ixnovo.javaPrint.B2LayoutDef;
import de.ixnovo.javaPrint.B2PaperElement;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public abstract class PEFactory
        implements B2Constants {

    static int[] columns = {400, 400, 400, 350, 350, 100};
    static int[] columnsG = {1900, 100};
    /**
     * Five-column row used by printGroupFootField, which writes every label and value into column
     * 2 and the quantity unit into column 3.
     */
    static int[] columnsSumme = {430, 240, 860, 70, 350};
    static int[] columnsUeber = {430, 240, 860, 420};
    boolean top = false;
    B2InfoNode activeNode;
    LayoutInvListe ldef;

    /**
     * Maps a sort key to a node data name. sortFieldsNode builds each key as rubric sort key,
     * field sort key and field name, so the TreeMap orders fields by rubric position, then field
     * position, then name.
     */
    TreeMap<String, String> mSortField = new TreeMap<>();
    /**
     * Data name to its rubric label, filled by sortFieldsNode together with mSortField for the
     * same names.
     */
    TreeMap<String, String> mFieldData = new TreeMap<>();
    /**
     * Data name to the free-item definition sortFieldsNode resolved for it; printGroupFootField
     * reads the label from it.
     */
    private TreeMap<String, DtaFreeItem> mFieldDef = new TreeMap<>();

    /**
     * Set from the singleton when the object is built. The constructor body reads dc.user after
     * this initialiser has run, so replacing dc with setDC later does not change dtaMandant.
     */
    DialogController dc = DialogController.getInstance();

    protected DtaMandant dtaMandant;


    PEFactory() {
        this("");
    }

    PEFactory(String variante) {
        dtaMandant = PojoConverter.convertToDataGroup(dc.user.getBuckrParams(), DtaMandant.class);

    }

    /**
     * Kopfzeilen für das Layout
     */
    public B2PaperElement createPageTop()
            throws Exception {
        // The default hooks return an initialized, empty one-column element, so a factory that
        // does not override them adds no content.
        return createEmptyElement();
    }

    /**
     * Kopfzeilen für das Layout
     */
    public B2PaperElement createPageHead()
            throws Exception {
        return createEmptyElement();
    }

    /**
     * Fußzeilen für das Layout
     */
    public B2PaperElement createPageFoot()
            throws Exception {
        return createEmptyElement();
    }

    /**
     * Fußzeilen für das Layout
     */
    public B2PaperElement createPageBottom()
            throws Exception {
        return createEmptyElement();
    }

    /**
     * Kopfzeilen pro Gruppe
     */
    public B2PaperElement createGroupTop()
            throws Exception {
        return createEmptyElement();
    }

    /**
     * Kopfzeilen pro Gruppe
     */
    public ArrayList createGroupHead()
            throws Exception {
        // Unlike the other hooks, this default returns an empty list rather than an element.
        return new ArrayList();
    }

    /**
     * Fußzeilen pro Gruppe
     */
    public B2PaperElement createGroupFoot() throws Exception {
        return createEmptyElement();
    }

    /**
     * Needs ldef and activeNode set beforehand. The first row shows the node's "?anzahl" value
     * under the label "Anzahl".
     */
    public B2PaperElement printGroupFootField()
            throws Exception {

        B2PaperElement paperEl = new B2PaperElement(ldef, columnsSumme);
        paperEl.put(2, 1, 12, "Anzahl", 0);
        paperEl.put(2, 1, 12, activeNode.getData("?anzahl"), 1);

        // Summen / Mengenfelder enstprechend der Parametrisierung ausgeben

        for (Iterator<?> mengeIt = ldef.mMengenFelder.keySet().iterator(); mengeIt.hasNext(); ) {
            String key = mengeIt.next().toString();
            String einheit = ldef.mMengenFelder.get(key);

            try {
                // mMengenFelder maps a node field to its unit text. A quantity line is added only
                // when the field exists and its unscaled value is above zero, so zero or negative
                // amounts print nothing. A field that is not a decimal item fails the cast; the
                // failure is logged and the loop moves on to the next quantity.
                if (activeNode.existField(key)) {
                    B2DataElementDecimalItem mengeWert = (B2DataElementDecimalItem) activeNode.getItem(key);
                    if (mengeWert.getContentUnscaled() > 0) {
                        paperEl.newLine((double) 1);
                        paperEl.put(2, 1, 12, "Menge", 0);
                        paperEl.put(2, 1, 12, mengeWert, 1);
                        paperEl.put(3, 1, 12, " " + einheit, 0);
                    }
                }
            } catch (Exception ex) {
                B2Protocol.getInstance().severe("---- Fehler bei Mengen Ausgabe von " + key + " " + ex.toString());
                B2Protocol.getInstance().printError(ex);
            }
        }

        // Freifelder nach Rubrik- und Feldposition sortiert ausgeben
        sortFieldsNode(activeNode);

        // Runs in TreeMap key order, which follows rubric position, then field position, then
        // name, because of how sortFieldsNode built the keys.
        for (Iterator<?> boolIt = mSortField.keySet().iterator(); boolIt.hasNext(); ) {
            String key = boolIt.next().toString();
            String name = mSortField.get(key);
            try {

                // Each free field starts a new line, even when its label comes out empty and is
                // skipped.
                paperEl.newLine((double) 1);
                // Ausgabe der Feldbezeichnung
                if ((name.length() > 0) && name.substring(0, 1).equals("#")) {
                    Map<String, DtaFreeItem> dfiMap = ldef.mapFreeDef.get(name.substring(1));
                    // The label is taken from the definition sortFieldsNode chose for this node,
                    // else from the first definition for this name. The label is cut to
                    // 650 with "..." at the end.
                    DtaFreeItem dfiSel = mFieldDef.get(name);
                    if (dfiSel == null) {
                        dfiSel = dfiMap.entrySet().iterator().next().getValue();
                    }
                    String[] strc = B2Utils.getWrappedString(dfiSel.data.bezeichnung.toString().trim(),
                            650, ldef.getFont(12), "...");
                    if (strc[0].trim().length() > 0) {
                        paperEl.put(2, 1, 12, strc[0].trim(), 0);
                    }
                }

                // Numeric, date and free-text items are all written the same way: getData(name)
                // goes into column 2.
                if (activeNode.getItem(name) instanceof B2DataElementNumericItem) {
                    paperEl.put(2, 1, 12, activeNode.getData(name), 1);
                    continue;
                }
                if (activeNode.getItem(name) instanceof B2DataElementDateItem) {
                    paperEl.put(2, 1, 12, activeNode.getData(name), 1);

                    continue;
                } else { // is freitext
                    paperEl.put(2, 1, 12, activeNode.getData(name), 1);

                }
            } catch (Exception ex) {
                B2Protocol.getInstance().severe("---- Fehler bei Mengen Ausgabe von " + key + " " + ex.toString());
                B2Protocol.getInstance().printError(ex);
            }
        }

        return paperEl;
    }

    /**
     * Fußzeilen pro Gruppe
     */
    public B2PaperElement createGroupBottom()
            throws Exception {
        return createEmptyElement();
    }

    /**
     * Standard Strich hinmalen
     */
    public B2PaperElement strich()
            throws Exception {
        return strich(1);
    }

    /**
     * Standard Strich hinmalen
     *
     * @param dicke Strichstärke
     */
    public B2PaperElement strich(int dicke)
            throws Exception {

        // Full-width rule. columnsG splits the row into 1900 and 100, and the line is put from
        // column 0 over 2 columns. The element moves up one unit before drawing and back down
        // afterwards.
        B2PaperElement strich = new B2PaperElement(ldef, columnsG);
        strich.initialize();
        strich.down(-1);
        strich.putHLine(0, 2, dicke);
        strich.down(1);
        return strich;
    }

    /**
     * Standard Strich hinmalen mit Offset links
     */
    public B2PaperElement strichKurz()
            throws Exception {
        // The 430 offset equals the first column of columnsSumme and columnsUeber. The short rule
        // therefore starts where their second column starts and covers only the 1470 column.
        int[] columns = {430, 1470, 100};
        B2PaperElement strich = new B2PaperElement(ldef, columns);
        strich.initialize();
        strich.down(-1);
        strich.putHLine(1, 1, 1);
        strich.down(1);
        return strich;
    }

    protected B2PaperElement createEmptyElement() {
        B2PaperElement paperEl = new B2PaperElement(ldef, new int[]{1});
        paperEl.initialize();
        return paperEl;
    }

    // sortiere Felder eines Nodes
    public void sortFieldsNode(B2InfoNode activeNode) {

        // The maps are replaced on every call, so the results of an earlier node never carry over
        // into this one.
        mSortField = new TreeMap<>();
        mFieldData = new TreeMap<>();
        mFieldDef = new TreeMap<>();

        // Only names starting with "#" are considered. The part after "#" must match an entry of
        // ldef.stringFreeItem once both are trimmed. The inner loop breaks at the first match, so
        // each name is resolved at most once.
        for (Enumeration<?> names = activeNode.dataNames(); names.hasMoreElements(); ) {
            String name = (String) names.nextElement();
            StringBuffer sb = new StringBuffer();

            if ((name.length() > 0) && name.substring(0, 1).equals("#")) {
                String dbName = name.substring(1);
                for (int i = 0; i < ldef.stringFreeItem.length; i++) {

                    if (ldef.stringFreeItem[i].trim().equals(dbName.trim())) {
                        try {
                            Map<String, DtaFreeItem> fiMap = ldef.mapFreeDef.get(dbName);
                            DtaFreeItem dfi = null;
                            // Definition keys are built from 3 characters of haupttyp, 3 of
                            // untertyp and the name filled to 8, with three spaces for an absent
                            // type. Lookup runs from most to least specific. With both types
                            // present it tries htyp+utyp+name, then htyp+"   "+name, then "
                            // "+name.
                            String nname = B2Convert.fill(dbName, 8);
                            if (!activeNode.existField("haupttyp")) {
                                dfi = fiMap.get("      " + nname);
                            } else if (!activeNode.existField("untertyp")) {
                                String htyp = B2Convert.fill(activeNode.getData("haupttyp"), 3);
                                dfi = fiMap.get(htyp + "   " + nname);
                            } else {
                                String htyp = B2Convert.fill(activeNode.getData("haupttyp"), 3);
                                String utyp = B2Convert.fill(activeNode.getData("untertyp"), 3);
                                dfi = fiMap.get(htyp + utyp + nname);
                                if (dfi == null)
                                    dfi = fiMap.get(htyp + "   " + nname);
                                if (dfi == null)
                                    dfi = fiMap.get("      " + nname);
                            }
                            // As a last resort, take the first entry, in the map's iteration
                            // order, whose key from position 6 onward equals the filled name,
                            // whatever its type prefix.
                            if (dfi == null) {
                                for (Map.Entry<String, DtaFreeItem> entry : fiMap.entrySet()) {
                                    if (entry.getKey().substring(6).equals(nname)) {
                                        dfi = entry.getValue();
                                        break;
                                    }
                                }

                            }

                            if (dfi != null) {
                                // nur Felder aus sichtbaren Rubriken übernehmen
                                DtaRubrik dtaRubrik = dc.cacheManager.get(RubrikCache.class).get(KeyConverter.getRubrikKey(dfi));
                                // A field is listed only when its rubric is found in the rubric
                                // cache and the node's boolean item "RubrikSichtbar-" plus the
                                // rubric is true. An exception here, such as a null map or a
                                // missing item, is logged below and the field is left out.
                                if (dtaRubrik != null) {
                                    B2DataElementBooleanItem sichtbar = (B2DataElementBooleanItem) activeNode.getItem("RubrikSichtbar-" + dfi.data.rubrik.getContent());
                                    if (sichtbar.isTrue()) {

                                        sb.append(Methods.getRubrikSortKey(dtaRubrik, "Position"));
                                        sb.append(FidMethods.getSortKey(dfi, "Position"));
                                        sb.append(dbName);

                                        mSortField.put(sb.toString(), name);
                                        mFieldData.put(name, dtaRubrik.data.bezeichnung.toExternalString().trim());
                                        mFieldDef.put(name, dfi);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // An error drops only this one field; the break below still ends the
                            // search for this name.
                            B2Protocol.getInstance().printError(e);
                        }
                        break;
                    }
                }
            }
        }
    }

    public void setNode(B2InfoNode activeNode) {
        this.activeNode = activeNode;
    }

    public String getVariante() {
        return "";
    }

    public void setLayout(B2LayoutDef ldef) {
        // The cast means any layout other than a LayoutInvListe throws ClassCastException here.
        this.ldef = (LayoutInvListe) ldef;
    }

    public void setGroupTop(boolean top) {
        this.top = top;
    }

    public void setDC(DialogController dc) {
        this.dc = dc;
    }

    // das muss jede Factory bereitstellen
    public abstract String getSortFields();
}
