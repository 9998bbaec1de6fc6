/*
 * Represents one configurable extra field: its definition metadata plus an array of typed data
 * elements that hold its value. Each constructor copies the definition from a Freifeld pojo or a
 * DtaFreeItem record, then builds the elements with createDataItemArray, and throws
 * FreeItemException when that returns null, as it does for a data type matching none of its cases.
 * setStringValue and getStringValue move values between the elements and one flat string. The
 * static helpers pack a map of fields into compressed tagged text and unpack it again.
 * getWerteVorrat yields the selectable values, evaluating formulas through FormelParser on clones
 * of the given fields for the "Werte2" category.
 */
package de.ixnovo.Kai.freeItems;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.DataItems.B2DataElementBooleanItem;
import de.ixnovo.DataItems.B2DataElementDateItem;
import de.ixnovo.DataItems.B2DataElementDecimalItem;
import de.ixnovo.DataItems.B2DataElementIntegerItem;
import de.ixnovo.DataItems.B2DataElementItem;
import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B2DataElementNumericItem;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.PojoConverter;
import de.ixnovo.Kai.data.DtaFreeItem;
import de.ixnovo.Kai.data.DtaFreeItemData;
import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.Kai.data.DtaRubrik;
import de.ixnovo.Kai.pojo.Freifeld;
import de.ixnovo.Kai.pojo.FreifeldDef;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FreeItem implements Comparable<FreeItem>, Cloneable {

    protected String name;
    protected String bucKr;
    protected String haupttyp;
    protected String untertyp;
    protected String bezeichnung;
    protected String dataType;
    protected String rubrik;
    /**
     * -1 when the definition gives no position; compareTo sorts position 0 after every other
     * position.
     */
    protected int fieldPos = -1;
    protected boolean laptoppflichtfeld;
    protected boolean laptopsyncfeld;
    protected String kategorie;
    protected String formel;
    /**
     * Holds a ';'-separated String, a Map or, after setWerteVorrat, a String[]; getWerteVorrat
     * branches on which one it finds.
     */
    protected Object werte;
    protected String numtyp;
    protected String musterFlag;
    /**
     * -1 when the definition gives no search field number.
     */
    protected int suchfeldNr = -1;


    /**
     * One element for every data type except "Multi", which gets one string element per width
     * listed in the split definition.
     */
    protected B2DataElementItem[] dataItem;


    /**
     * Leaves every field at its default, including a null dataItem, so any method that reads the
     * elements needs a subclass to fill it first.
     */
    protected FreeItem() {

    }

    public FreeItem(Freifeld ff) throws FreeItemException {
        FreifeldDef ffd = ff.getFreifeldDef();
        name = ffd.getName();
        bucKr = ffd.getBuckr();
        haupttyp = ffd.getHaupttyp();
        untertyp = ffd.getUntertyp();
        bezeichnung = ffd.getBezeichnung();
        dataType = ffd.getDatatyp();
        rubrik = ffd.getRubrik();
        fieldPos = ffd.getPos() == null ? -1 : ffd.getPos();
        // True only for a stored value of exactly 1; null or any other number gives false.
        laptoppflichtfeld = Integer.valueOf(1).equals(ffd.getLaptoppflichtfeld());
        laptopsyncfeld = Boolean.TRUE.equals(ffd.getLaptopsyncfeld());
        kategorie = ffd.getKategorie();
        formel = ffd.getFormel();
        werte = ffd.getWerte();
        numtyp = ffd.getNumtyp();
        musterFlag = ffd.getMusterflag();
        suchfeldNr = ffd.getSuchfeldnr() == null ? -1 : ffd.getSuchfeldnr();
        // Converting the definition into DtaFreeItemData lets both constructors share one element
        // factory.
        dataItem = createDataItemArray(PojoConverter.convertToDataGroup(ffd, DtaFreeItemData.class));
        if (dataItem == null) throw new FreeItemException(this, "Fehler beim Erzeugen des Freifelds: "+name);
        for (B2DataElementItem item : dataItem) item.setFieldName(name);
    }

    public FreeItem(DtaFreeItem dfi) throws FreeItemException {

        // Name and data strings are trimmed from the record, while the three key parts are taken
        // as they are.
        name = dfi.pKey.name.toString().trim();
        bucKr = dfi.pKey.typeKey.hauptTypeKey.manHH.haushalt.toString();
        haupttyp = dfi.pKey.typeKey.hauptTypeKey.haupttyp.toString();
        untertyp = dfi.pKey.typeKey.untertyp.toString();
        bezeichnung	= dfi.data.bezeichnung.toString().trim();
        dataType = dfi.data.datatyp.toString().trim();
        rubrik = dfi.data.rubrik.getContent();
        fieldPos = dfi.data.pos.getContent();
        laptoppflichtfeld = dfi.data.laptoppflichtfeld.getContent() == 1;
        laptopsyncfeld = dfi.data.laptopsyncfeld.isTrue();
        kategorie = dfi.data.kategorie.toString().trim();
        formel = dfi.data.formel.toString().trim();
        werte = dfi.data.werte.toString().trim();
        numtyp = dfi.data.numtyp.toString().trim();
        musterFlag = dfi.data.musterflag.toString().trim();
        suchfeldNr = dfi.data.suchfeldnr.getContent();

        dataItem = createDataItemArray(dfi.data);
        if (dataItem == null) throw new FreeItemException(this, "Fehler beim Erzeugen des Freifelds: "+name);
        for (B2DataElementItem item : dataItem) item.setFieldName(name);
    }

    public Object getWerteVorrat() {
        return getWerteVorrat(0);
    }

    public Object getWerteVorrat(int index) {
        return getWerteVorrat(index, null, null);
    }

    /**
     * Merges both maps into one TreeMap, so for the same name the entry from fiMap2 wins; neither
     * map may be null, because putAll on null throws.
     */
    public Object getWerteVorrat(int index, DtaInv inv,
                                 Map<String, FreeItem> fiMap1,
                                 Map<String, FreeItem> fiMap2) {
        Map<String, FreeItem> fiMap = new TreeMap<>();
        fiMap.putAll(fiMap1);
        fiMap.putAll(fiMap2);
        return getWerteVorrat(index, inv, fiMap);
    }

    public Object getWerteVorrat(int index, DtaInv inv,
            Map<String, FreeItem> fiMap) {

        return getWerteVorrat(index, inv, fiMap, (List<String>) null);
    }

    /**
     * For "Werte" the list comes from werte directly: a String is split on ';' using the element
     * at index, and a Map yields its keys. Any other category, any other type of werte, or any
     * exception gives an empty String[].
     */
    public Object getWerteVorrat(int index, DtaInv inv,
            Map<String, FreeItem> fiMap, List<String> errors) {

        try {
            if (kategorie.equals("Werte2")) {
                FormelParser fp = new FormelParser();
                if (fiMap != null) {
                    Map<String, FreeItem> computeFiMap = new TreeMap<>();
                    // Formulas run on deep clones, so computing them leaves the caller's fields
                    // and their values unchanged.
                    for (FreeItem fi: fiMap.values()) computeFiMap.put(fi.name, (FreeItem)fi.clone());
                    fp.init(inv, computeFiMap, null);
                    List<String> el = fp.computeAllFormeln(false);
                    // Formula errors are collected only when the caller passed a list.
                    if (errors != null && el != null) errors.addAll(el);
                    // Only this field's computed values are taken over from the clones.
                    werte = computeFiMap.get(name).werte;
                } else {
                    fp.init(inv, null, null);
                    List<String> el = fp.computeAllFormeln(false);
                    if (errors != null && el != null) errors.addAll(el);
                }
                if (werte instanceof Map) {
                    // A clone of the first element formats the keys, so the field's own value is
                    // not overwritten.
                    B2DataElementItem convertItem = (B2DataElementItem) dataItem[0].clone();
                    Map<String, Object> viewMap = new TreeMap<>();
                    for (Map.Entry<?, ?> entry: ((Map<?, ?>) werte).entrySet()) {
                        try {
                            if (convertItem instanceof B2DataElementDecimalItem) {
                                // Blank keys become zero for numeric elements; otherwise a decimal
                                // element parses the trimmed key, e.g. " 5 " becomes BigDecimal 5
                                // and is then re-keyed by the element's external format.
                                if (entry.getKey().toString().trim().length() > 0) {
                                    BigDecimal bd = new BigDecimal(entry.getKey().toString().trim());
                                    ((B2DataElementDecimalItem)convertItem).setContent(bd);
                                } else {
                                    ((B2DataElementDecimalItem)convertItem).setContent(0L);
                                }
                            } else if (convertItem instanceof B2DataElementIntegerItem) {
                                if (entry.getKey().toString().trim().length() > 0) {
                                    ((B2DataElementIntegerItem)convertItem).setContent(new Integer(entry.getKey().toString().trim()));
                                } else {
                                    ((B2DataElementIntegerItem)convertItem).setContent(0);
                                }
                            } else
                                convertItem.fromExternalString(entry.getKey().toString());
                            viewMap.put(convertItem.toExternalString(), entry.getValue());
                        } catch (Exception e) {
                            // Rethrowing hands the failure to the outer catch, so one unparsable
                            // key discards the whole list and yields an empty array.
                            throw e;
                        }
                    }
                    // The formatted map replaces werte, so later calls start from
                    // already-formatted keys.
                    werte = viewMap;
                }
                return werte;
            } else if (kategorie.equals("Werte")) {
                if (werte instanceof String)
                    return Methods.split(werte.toString(), ';', dataItem[index]);
                if (werte instanceof Map)
                    return Methods.getKeyArray((Map) werte);
            }
        } catch (Exception e) {
            B2Protocol.getInstance().error(e);
        }
        return new String[0];
    }


    /**
     * For a "Schlüssel" field given a String[], every entry is rewritten in place into the key
     * format, which also changes the caller's array.
     */
    public void setWerteVorrat(Object werte) {
        // Sonderfall Schlüssel: Werte ins Schlüsselformat bringen
        if (werte instanceof String[] && dataType.equals("Schlüssel")) {
            B2DataElementKeyItem tempItem = (B2DataElementKeyItem) dataItem[0].clone();
            String[] s = (String[])werte;
            for (int i=0; i<s.length; i++) {
                tempItem.fromExternalString(s[i]);
                s[i] = tempItem.toExternalString();
            }
        }
        this.werte = werte;
    }

    public String getFormel() {
        return formel;
    }

    public String getName() {
        return name;
    }

    public String getBucKr() {
        return bucKr;
    }

    public String getHaupttyp() {
        return haupttyp;
    }

    public String getUntertyp() {
        return untertyp;
    }

    public String getBezeichnung() {
        return bezeichnung;
    }

    public String getRubrik() {
        return rubrik;
    }

    public String getDataType() {
        return dataType;
    }

    public String getKategorie() {
        return kategorie;
    }

    public String getMusterFlag() {
        return musterFlag;
    }

    public int getSuchfeldNr() {
        return suchfeldNr;
    }

    public int getPosition() {
        return fieldPos;
    }

    public boolean isLaptopPflichtfeld() {
        return laptoppflichtfeld;
    }

    public boolean isLaptopSyncfeld() {
        return laptopsyncfeld;
    }

    public String getNumTyp() {
        return numtyp;
    }

    public B2DataElementItem getDataItem() {
        return getDataItem(0);
    }

    public B2DataElementItem getDataItem(int index) {
        return dataItem[index];
    }

    /**
     * A single element is trimmed; several elements are joined with "-" untrimmed, e.g. elements
     * "AB", "12" and "X" give "AB-12-X".
     */
    public String getPrintValue() {

        StringBuffer sb = new StringBuffer();
        if (dataItem.length == 1) {
            sb.append(dataItem[0].toString().trim());
        } else {
            for (int i=0; i<dataItem.length-1; i++) {
                sb.append(dataItem[i].toString()).append("-");
            }
            sb.append(dataItem[dataItem.length-1]);
        }

        return sb.toString();
    }

    /**
     * Elements are concatenated untrimmed, so each keeps its fixed width and setStringValue can
     * split the text again.
     */
    public String getStringValue() {

        StringBuffer sb = new StringBuffer();
        if (dataItem.length == 1) {
            sb.append(dataItem[0].toString().trim());
        } else {
            for (int i=0; i<dataItem.length; i++) {
                sb.append(dataItem[i].toString());
            }
        }

        return sb.toString();
    }

    /**
     * Each element is given the whole remaining text, then its extLen characters are cut off for
     * the next one. For widths 3 and 2, "ABCD" gives element 0 "ABCD" and leaves "D"; element 1
     * gets "D", and since 1 < 2 the loop stops, blanking any later elements.
     */
    public void setStringValue(String value) {

        for (int i=0; i<dataItem.length; i++) {
            
            dataItem[i].fromExternalString(value);
            
            if (value.length() < dataItem[i].extLen()) {
                for (int j=i+1; j<dataItem.length; j++) {
                    dataItem[j].fromExternalString("");
                }
                break;
            } else
                value = value.substring(dataItem[i].extLen());
        }
    }

    public int getDataItemCount() {
        return dataItem.length;
    }

    /**
     * Numeric elements count as empty when zero, all others when their content is empty; the field
     * is empty only if every element is.
     */
    public boolean isEmpty() {
        for (int i=0; i<dataItem.length; i++) {
            if (!isEmpty(i)) return false;
        }
        return true;
    }

    public boolean isEmpty(int index) {
        if (
                dataItem[index] instanceof B2DataElementNumericItem) {
            return ((B2DataElementNumericItem)dataItem[index]).isContentZero();
        } else {
            return dataItem[index].isContentEmpty();
        }
    }

    /**
     * Sorts by position ascending and by bezeichnung on equal positions, but position 0 goes last,
     * e.g. positions 3, 0, 1 sort as 1, 3, 0.
     */
    public int compareTo(FreeItem that) {
        int d = this.fieldPos - that.fieldPos;

        if (d == 0) {
            return this.bezeichnung.compareTo(that.bezeichnung);
        }

        if (this.fieldPos == 0) return 1;
        if (that.fieldPos == 0) return -1;

        return d;
    }

    /**
     * Maps the data type name to its element array and returns null for an unmatched type.
     */
    public static B2DataElementItem[] createDataItemArray(DtaFreeItemData dfd) {

        B2DataElementItem[] result = null;

        String dataType = dfd.datatyp.toString().trim();

        if (dataType.equals("Text")) {
            result = new B2DataElementItem[] {new B2DataElementStringItem(dfd.len.getContent())};
        } else if (dataType.equals("Schlüssel")) {
            // Any key format other than "alle Zeichen" (case ignored) gives '9'; any alignment
            // other than "rechts" gives fill type 2.
            char type = dfd.keyformat.toString().trim().equalsIgnoreCase("alle Zeichen") ? 'X' : '9';
            int fillType = dfd.alignment.toString().trim().equals("rechts") ? 1 : 2;
            result = new B2DataElementItem[] {
                    new B2DataElementKeyItem(
                            dfd.len.getContent(),
                            type,
                            dfd.fillchar.toString().charAt(0),
                            fillType,
                            dfd.blankwhenzeroes.isTrue(),
                            false)};
        } else if (dataType.equals("Datum")) {
            // t stays -1 when the date format matches none of the three patterns.
            int t = -1;
            if (dfd.dateformat.getContent().trim().equals("12.2004")) t = 5;
            else if (dfd.dateformat.getContent().trim().equals("31.12.2004")) t = 4;
            else if (dfd.dateformat.getContent().trim().equals("2004")) t = 7;
            result = new B2DataElementItem[] {new B2DataElementDateItem(t)};
        } else if (dataType.equals("Zahlen")) {
            result = new B2DataElementItem[] {
                    new B2DataElementDecimalItem(
                            dfd.len.getContent(),
                            dfd.scale.getContent(),
                            dfd.withsign.isTrue() ? 1 : 0,
                            dfd.withthousandseparator.isTrue(),
                            dfd.withleadingzeroes.isTrue(),
                            dfd.blankwhenzeroes.isTrue())
            };
        } else if (dataType.equals("Url")) {
            result = new B2DataElementItem[] {new B2DataElementStringItem(255)};
        } else if (dataType.equals("Multi")) {
            try {
                // Each ';'-separated entry of the split definition is the width of one string
                // element; parse failures are logged rather than thrown.
                String[] auft = Methods.split(dfd.aufteilung.toString().trim(), ';'); 
                result = new B2DataElementItem[auft.length];
                for (int i=0; i<result.length; i++)
                    result[i] = new B2DataElementStringItem(Integer.valueOf(auft[i].trim()));
            } catch (Exception e) {
                B2Protocol.getInstance().error(e);
            }
        } else if (dataType.equals("Schalter")) {
            result = new B2DataElementItem[] {new B2DataElementBooleanItem()};
        }

        return result;
    }

    /**
     * Accepts only single-element types and throws for a "Multi" definition.
     */
    public static B2DataElementItem createDataItem(DtaFreeItem dtaFreeItem) {
        B2DataElementItem[] items = createDataItemArray(dtaFreeItem.data); 
        if (items.length > 1) throw new RuntimeException("Multi-Felder werden nicht unterstützt.");
        else return items[0];
    }

    /**
     * Writes each non-empty field as <name>value</name> and compresses the result, skipping fields
     * whose rubric has the bewegung flag set. An empty map returns "" without compressing.
     */
    public static String freeItemsToXMLString(Map<String, FreeItem> freeItems, Map<String, DtaRubrik> rubriken) throws Exception {
        if (freeItems.size() > 0) {
            StringBuffer xmlString = new StringBuffer();
            for (FreeItem fi: freeItems.values()) {
                if (rubriken != null) {
                    DtaRubrik rubrik = rubriken.get(fi.getRubrik().toString());
                    if (rubrik != null && rubrik.data.bewegung.getContent()) continue;
                }
                if (!fi.isEmpty())
                    xmlString.append("<").append(fi.name).append(">").append(fi.getStringValue()).append("</").append(fi.name).append(">");
            }
            return compress(xmlString.toString());
        } else return "";
    }

    /**
     * Decompresses, then sets every field in the map from its tag; a missing tag blanks the field.
     * A tag pair that is not intact is logged under code 110 and the field is cleared. Empty input
     * leaves all fields unchanged.
     */
    public static void xmlStringToFreeItems(String xmlString, Map<String, FreeItem> freeItems) {

        if (xmlString.length() > 0) {
            xmlString = B2Utils.decompress(xmlString);
            for (FreeItem fi: freeItems.values()) {
                try {
                    fi.setStringValue(extractDataFromXmlString(fi.name, xmlString));
                } catch (Exception e) {
                    B2Protocol.protocol(110, fi.name+": "+e.getMessage());
                    fi.setStringValue("");
                }
            }
        }
    }

    /**
     * Uses the first opening and first closing tag, e.g. "<A>12</A>" for "A" gives start 0 + 3 = 3
     * and end 5, returning "12". If both tags are missing it returns ""; if only one is found it
     * throws.
     */
    public static String extractDataFromXmlString(String fiName, String xmlString) {
        if (xmlString.length() > 0) {
            StringBuffer start = new StringBuffer();
            StringBuffer end = new StringBuffer();

            start.append("<").append(fiName).append(">");
            end.append("</").append(fiName).append(">");
            int startIdx = xmlString.indexOf(start.toString());
            int endIdx   = xmlString.indexOf(end.toString());

            if (startIdx != -1 && endIdx != -1) {
                startIdx += start.length();
                return xmlString.substring(startIdx, endIdx);
            } else {
                if (startIdx == -1 && endIdx == -1)
                    return "";
                else
                    throw new RuntimeException("xmlStringToFreeItems: XML-Daten fehlerhaft: "+fiName);
            }
        }
        return "";
    }

    /**
     * Works on uncompressed text: it removes the first tag pair for the name and appends the
     * trimmed data at the end, e.g. "<A>1</A><B>2</B>" updated for A with "3" gives
     * "<B>2</B><A>3</A>". Null or blank data only removes the pair.
     */
    public static String updateDataInXmlString(String fiName, String data, String xmlString) {
        StringBuffer start = new StringBuffer();
        StringBuffer end = new StringBuffer();

        start.append("<").append(fiName).append(">");
        end.append("</").append(fiName).append(">");
        int startIdx = xmlString.indexOf(start.toString());
        int endIdx   = xmlString.indexOf(end.toString());

        if (startIdx != -1 && endIdx != -1) {
            endIdx += end.length();
            xmlString = xmlString.substring(0, startIdx) + xmlString.substring(endIdx);
        }

        if (data != null && data.trim().length() > 0) {
            StringBuffer b = new StringBuffer(xmlString);
            b.append("<").append(fiName).append(">").append(data.trim()).append("</").append(fiName).append(">");
            xmlString = b.toString();
        }
        return xmlString;
    }

    /**
     * The 64000 limit applies to the compressed length; exceeding it throws a RuntimeException.
     */
    public static String compress(String xmlString) throws IOException {

        String result = B2Utils.compress(xmlString);

        if (result.length() > 64000)
            throw new RuntimeException("Limit für Freifelddaten überschritten ("+result.length()+">"+64000+").");

        return result;
    }

    /**
     * super.clone copies fields shallowly, so the element array is rebuilt with cloned elements to
     * make values independent, while werte stays shared.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        FreeItem fid = (FreeItem)super.clone();
        fid.dataItem = new B2DataElementItem[dataItem.length];
        for (int i=0; i<fid.dataItem.length; i++) {
            fid.dataItem[i] = (B2DataElementItem)dataItem[i].clone();
        }
        return fid;
    }

    public String toString() {
        return getBezeichnung();
    }
}
