/*
 * Builds one field definition of an Anl table from one of three sources: an internal DTA record, a
 * pojo field definition, or an XML element. Each source's declared data type becomes a one-element
 * array of data element items: string, key, date, integer or decimal, or boolean. Each constructor
 * fills the inherited FreeItem fields and the local flags, then calls a createDataItem overload
 * and throws FreeItemException when it returns null for an unknown type. The mode and four
 * per-origin visibilities are linked, because setMode copies the mode into every visibility whose
 * has-flag is false. Those flags must therefore be set before setMode runs.
 */
package de.ixnovo.Kai.freeItems;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.DataItems.B2DataElementBooleanItem;
import de.ixnovo.DataItems.B2DataElementDateItem;
import de.ixnovo.DataItems.B2DataElementDecimalItem;
import de.ixnovo.DataItems.B2DataElementIntegerItem;
import de.ixnovo.DataItems.B2DataElementItem;
import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.Kai.PojoConverter;
import de.ixnovo.Kai.data.DtaAnlTabField;
import de.ixnovo.Kai.pojo.AnlTabFeldDef;

import org.jdom2.Element;

/**
 * Definition eines Anl-Feldes
 *
 */
public class AnlTabField extends FreeItem {

    /**
     * Filled only from the XML "ref" child. They stay null when that child is absent and are empty
     * strings for the DTA and pojo sources.
     */
    private String dialogref;
    private String dialogrefLookup;
    private String source;
    private String mode;
    private String oldfiname;
    private String action;
    private boolean isPKey;
    private boolean isSKey;
    private boolean isData;
    private boolean isQueryDisplay;
    private boolean isAdditiv;
    private boolean isIncKeyPart;
    private boolean onlyAdmin;
    /**
     * True when the source gave this visibility explicitly. setMode then leaves the matching
     * visibility unchanged instead of copying the mode into it.
     */
    private boolean hasVisibilitySKey;
    private boolean hasVisibilityPKeyZuord;
    private boolean hasVisibilityPKeyInv;
    private boolean hasVisibilityPKeyAnl;
    /**
     * Visibilities returned by getMode for origins 1 to 4. Any visibility without a set has-flag
     * mirrors the current mode.
     */
    private String visibilitySKey;
    private String visibilityPKeyZuord;
    private String visibilityPKeyInv;
    private String visibilityPKeyAnl;
    private String updateMode;

    /**
     * Konstruktor für DTA-Quelle
     * @param dtaAtf entspricht einem einzelnen Feld im internen Tabellendesign
     * @throws FreeItemException wenn das DataItem nicht erzeugt werden kann
     */
    public AnlTabField(DtaAnlTabField dtaAtf) throws FreeItemException {

        // The DTA source sets none of the has-flags, so all four visibilities follow the mode.
        name = dtaAtf.pKey.fieldName.toString().trim();
        bucKr = dtaAtf.pKey.tabKey.manHH.haushalt.toString();
        haupttyp = "";
        untertyp = "";
        bezeichnung = dtaAtf.data.bezeichnung.toString().trim();
        oldfiname = "";
        action = "";
        // Runs while every has-flag is still false, so setMode copies this mode into all four
        // visibilities.
        setMode(dtaAtf.data.modus.toString().trim());
        kategorie = dtaAtf.data.kategorie.toString().trim();
        formel = dtaAtf.data.formel.toString().trim();
        source = dtaAtf.data.source.toString().trim();
        dialogref = "";
        dialogrefLookup = "";
        isPKey = false;
        isSKey = false;
        isData = false;
        isQueryDisplay = false;
        isAdditiv = false;
        isIncKeyPart = false;
        onlyAdmin = false;
        updateMode = "";
        visibilitySKey = mode;
        visibilityPKeyZuord = mode;
        visibilityPKeyInv = mode;
        visibilityPKeyAnl = mode;

        // createDataItem also sets dataType. A null result means the datatyp text matched none of
        // the known types.
        dataItem = createDataItem(dtaAtf);
        if (dataItem == null)
            throw new FreeItemException(this,"Fehler beim Erzeugen des AnlBu-Felds: " + name);
    }

    /**
     * Konstruktor für die Felddefinition eines Tableaus (Pojo)
     * @param atfd Felddefinition aus Tableau-XML und Tabelle anltabfields
     * @throws FreeItemException wenn das DataItem nicht erzeugt werden kann
     */
    public AnlTabField(AnlTabFeldDef atfd) throws FreeItemException {
        name = trim(atfd.getFieldname());
        // A missing Buchungskreis becomes an empty string, while missing texts become empty
        // through trim.
        bucKr = atfd.getBuckr() == null ? "" : atfd.getBuckr();
        haupttyp = "";
        untertyp = "";
        bezeichnung = trim(atfd.getBezeichnung());
        oldfiname = "";
        action = trim(atfd.getAction());
        // Defaults to "Manuell" when the definition has no category, the same default the XML
        // source uses.
        kategorie = atfd.getKategorie() == null ? "Manuell" : atfd.getKategorie().trim();
        formel = trim(atfd.getFormel());
        werte = trim(atfd.getWerte());
        source = trim(atfd.getSource());
        dialogref = "";
        dialogrefLookup = "";
        // Boolean.TRUE.equals treats a null wrapper as false, so absent flags never throw on
        // unboxing.
        isPKey = Boolean.TRUE.equals(atfd.getIspkey());
        isAdditiv = Boolean.TRUE.equals(atfd.getIsadditiv());
        isQueryDisplay = Boolean.TRUE.equals(atfd.getIsquerydisplay());
        onlyAdmin = Boolean.TRUE.equals(atfd.getOnlyadmin());
        updateMode = trim(atfd.getUpdatemode());
        // Wie bei der XML-Quelle: angegebene Sichtbarkeiten bleiben fest, die übrigen folgen dem Modus.
        visibilitySKey = atfd.getModusskey();
        visibilityPKeyZuord = atfd.getModuspkeyzuord();
        visibilityPKeyInv = atfd.getModuspkeyinv();
        visibilityPKeyAnl = atfd.getModuspkeyanl();
        // Computed before setMode runs. For example, with modusskey "L" and modus null, the mode
        // becomes "A", visibilitySKey stays "L", and the other three visibilities become "A".
        hasVisibilitySKey = visibilitySKey != null;
        hasVisibilityPKeyZuord = visibilityPKeyZuord != null;
        hasVisibilityPKeyInv = visibilityPKeyInv != null;
        hasVisibilityPKeyAnl = visibilityPKeyAnl != null;
        setMode(atfd.getModus() == null ? "A" : atfd.getModus().trim());

        // The pojo is converted into a DtaAnlTabField data group and goes through the DTA overload
        // of createDataItem. That overload sets only the field name.
        dataItem = createDataItem(PojoConverter.convertToDataGroup(atfd, DtaAnlTabField.class));
        if (dataItem == null)
            throw new FreeItemException(this,"Fehler beim Erzeugen des AnlBu-Felds: " + name);
        // The pojo's database column name replaces the one on element 0 only when it is non-blank
        // after trimming.
        if (atfd.getDbfieldname() != null && atfd.getDbfieldname().trim().length() > 0)
            dataItem[0].setDbFieldName(atfd.getDbfieldname().trim());
    }

    /**
     * Maps null to an empty string, so callers never have to check these values for null.
     */
    private static String trim(String s) {
        return s == null ? "" : s.trim();
    }

    /**
     * Konstruktor für XML-Quelle
     * @param element entspricht einem einzelnen Element der AnlTabField-Liste
     * @throws FreeItemException wenn das DataItem nicht erzeugt werden kann
     */
    public AnlTabField(Element element) throws FreeItemException {
        // Name, bezeichnung and oldfiname come straight from the XML. getChildText returns null
        // for an absent child, so these can stay null.
        name = element.getAttributeValue("name");
        bucKr = "?";
        haupttyp = "";
        untertyp = "";
        bezeichnung = element.getChildText("bezeichnung");

        oldfiname = element.getChildText("oldfiname");
        action = element.getChildText("action");
        if (action == null) action = "";
        // An absent "modus" child gives mode "A".
        mode = element.getChildText("modus");
        if (mode == null) mode = "A";

        // Each flag is true only when the attribute text is exactly "X", and false when the
        // attribute is absent.
        isPKey = getBooleanAttributeValue(element, "isPKey", false);
        isSKey = getBooleanAttributeValue(element, "isSKey", false);
        isData = getBooleanAttributeValue(element, "isData", false);
        isQueryDisplay = getBooleanAttributeValue(element, "isQueryDisplay", false);
        isAdditiv = getBooleanAttributeValue(element, "isadditiv", false);
        isIncKeyPart = getBooleanAttributeValue(element, "isIncKeyPart", false);
        onlyAdmin = getBooleanAttributeValue(element, "onlyadmin", false);

        // Without a "ref" child, both dialogref fields keep their null default. The lookup
        // attribute can be null even when "ref" is present.
        Element refElement = element.getChild("ref");
        if (refElement != null) {
            dialogref = refElement.getText();
            dialogrefLookup = refElement.getAttributeValue("lookup");
        }

        formel = "";
        source = "";
        updateMode = "";

        // Visibility
        Element visibilityElement = element.getChild("visibility");
        // Without a "visibility" child, all four visibilities remain null here, so their has-flags
        // become false below.
        if (visibilityElement != null) {
            visibilitySKey = visibilityElement.getAttributeValue("skey");
            visibilityPKeyZuord = visibilityElement.getAttributeValue("pkeyZuord");
            visibilityPKeyInv = visibilityElement.getAttributeValue("pkeyInv");
            visibilityPKeyAnl = visibilityElement.getAttributeValue("pkeyAnl");
        }
        // The flags must be set before setMode runs at the end of the constructor. Otherwise the
        // explicit visibilities would be overwritten by the mode.
        hasVisibilitySKey = visibilitySKey != null;
        hasVisibilityPKeyZuord = visibilityPKeyZuord != null;
        hasVisibilityPKeyInv = visibilityPKeyInv != null;
        hasVisibilityPKeyAnl = visibilityPKeyAnl != null;

        // Fills every visibility that was not given explicitly with the mode read above.
        setMode(mode);

        // Parse errors in the definition arrive as a RuntimeException from createDataItem. Only an
        // unknown data type reaches the null check.
        dataItem = createDataItem(element);
        if (dataItem == null)
            throw new FreeItemException(this,"Fehler beim Erzeugen des AnlBu-Felds: " + name);
    }

    /**
     * liefert TRUE/FALSE für ein boolsches Attribut. Wenn das Attribut
     * nicht existiert, wird der default value zurückgegeben.
     * @param element das Element, in dem sich das Attribut befindet
     * @param attrName der Name des Attributs
     * @param defaultValue der Standardwert
     * @return der Wert des Attributs
     */
    private boolean getBooleanAttributeValue(Element element, String attrName, boolean defaultValue) {
        String attrValue = element.getAttributeValue(attrName);
        // Only the exact text "X" counts as true. Any other present value, such as "x" or "true",
        // gives false rather than the default.
        if (attrValue != null) return attrValue.equals("X");
        else return defaultValue;
    }

    /**
     * liefert TRUE/FALSE für ein boolsches Child. Wenn das Kind
     * nicht existiert, wird der default value zurückgegeben.
     * @param element das Element
     * @param childName der Name des Childs
     * @param defaultValue der Standardwert
     * @return der Wert des Childs
     */
    private boolean getBooleanChildValue(Element element, String childName, boolean defaultValue) {
        // An empty child gives the text "", which yields false rather than the default. Only a
        // missing child yields the default.
        String childValue = element.getChildText(childName);
        if (childValue != null) return childValue.equals("X");
        else return defaultValue;
    }

    /**
     * Update von Werten, die nicht im Originaltabellendesign vorhanden sind
     * @param dta Quelle der Werte
     */
    public void updateAnlTabField(DtaAnlTabField dta) {
        // Refreshes type, mode and formula settings from a DTA record but does not rebuild
        // dataItem. The existing item keeps the format it was created with.
        dataType = dta.data.datatyp.toString().trim();
        // Goes through setMode, so visibilities without a set has-flag follow the new mode.
        setMode(dta.data.modus.toString().trim());
        kategorie = dta.data.kategorie.toString().trim();
        formel = dta.data.formel.toString().trim();
        werte = dta.data.werte.toString().trim();
        source = dta.data.source.toString().trim();
        updateMode = dta.data.updatemode.toString().trim();
    }

    /**
     * Erzeugen eines DataItems aus entsprechender XML-Quelle
     * @param element das Feld-Element
     * @return das DataItem oder null bei unbekanntem Datentyp
     */
    public B2DataElementItem[] createDataItem(Element element) {
        try {
            B2DataElementItem result[] = null;
            // The "definition" child is required. If it is missing, the next call throws a
            // NullPointerException, which the catch below turns into a RuntimeException naming the
            // field.
            Element definitionElement = element.getChild("definition");
            kategorie = definitionElement.getChildText("kategorie");
            if (kategorie == null) kategorie = "Manuell";
            dataType = definitionElement.getChildText("datatyp");
            if (dataType == null) throw new Exception("Tag datatyp fehlt.");

            // The data type text selects the item class. "len" is parsed with Integer.valueOf, so
            // a missing or non-numeric length fails through the catch.
            if (dataType.equals("Text")) {
                result = new B2DataElementItem[]{
                        new B2DataElementStringItem(Integer.valueOf(definitionElement.getChildText("len")))
                };
            }
            else if (dataType.equals("Schlüssel")) {
                // A keyformat of "alle Zeichen", compared case-insensitively, selects type 'X';
                // any other keyformat selects '9'. A missing keyformat throws.
                char type = definitionElement.getChildText("keyformat").equalsIgnoreCase("alle Zeichen") ? 'X' : '9';
                String fillchar = definitionElement.getChildText("fillchar");
                // Defaults to a blank, so the charAt(0) below always has a character.
                if (fillchar == null || fillchar.length() == 0) {
                    fillchar = " ";
                }
                String alignment = definitionElement.getChildText("alignment");
                if (alignment == null || alignment.length() == 0) {
                    alignment = "links";
                }
                int len = Integer.valueOf(definitionElement.getChildText("len"));
                int fillType = 0;
                // fillchar is never null at this point, so the fill type is 1 for "rechts" and 2
                // for every other alignment.
                if (fillchar != null) {
                    fillType = alignment.equals("rechts") ? 1 : 2;
                }
                // For keys, leading zeroes default to on. The flag is passed inverted as the last
                // constructor argument.
                boolean withleadingzeroes = getBooleanChildValue(definitionElement, "withleadingzeroes", true);
                boolean blankwhenzeroes = getBooleanChildValue(definitionElement, "blankwhenzeroes", false);

                result = new B2DataElementItem[]{
                        new B2DataElementKeyItem(len, type, fillchar.charAt(0), fillType, blankwhenzeroes, !withleadingzeroes)
                };
            }
            else if (dataType.equals("Datum")) {
                // An absent dateformat or "31.12.2004" gives 4, "12.2004" gives 5, "2004" gives 7,
                // and any other text gives -1.
                int t = - 1;
                String dateformat = definitionElement.getChildText("dateformat");
                if (dateformat != null && !dateformat.equals("31.12.2004")) {
                    if (dateformat.equals("12.2004")) t = 5;
                    else if (dateformat.equals("2004")) t = 7;
                }
                else {
                    t = 4;
                }
                result = new B2DataElementItem[]{new B2DataElementDateItem(t)};
            }
            else if (dataType.equals("Zahlen")) {
                // The scale defaults to 0 when absent. The sign then defaults to on only for a
                // non-zero scale.
                int len = Integer.valueOf(definitionElement.getChildText("len"));
                String scaleText = definitionElement.getChildText("scale");
                int scale = 0;
                if (scaleText != null)
                    scale = Integer.valueOf(scaleText);
                boolean withsign = getBooleanChildValue(definitionElement, "withsign", scale != 0);
                boolean withthousandseparator = getBooleanChildValue(definitionElement, "withthousandseparator", false);
                boolean withleadingzeroes = getBooleanChildValue(definitionElement, "withleadingzeroes", false);
                boolean blankwhenzeroes = getBooleanChildValue(definitionElement, "blankwhenzeroes", false);
                int sign = withsign ? 1 : 0;

                // Uses an integer item only without decimals and with fewer than 11 digits
                // excluding the sign. For example, len 10 with sign gives 9, so an integer item;
                // len 12 without sign gives 12, so a decimal item with scale 0.
                if (scale == 0 && len - sign < 11) {
                    result = new B2DataElementItem[]{
                        new B2DataElementIntegerItem(len, sign, withthousandseparator, withleadingzeroes, blankwhenzeroes)
                    };
                }
                else {
                    result = new B2DataElementItem[]{
                        new B2DataElementDecimalItem(len, scale, sign, withthousandseparator, withleadingzeroes, blankwhenzeroes)
                    };
                }
            }
            else if (dataType.equals("Schalter")) {
                result = new B2DataElementItem[] { new B2DataElementBooleanItem() };
            }
            else result = null;

            if (result != null && result[0]!=null) {
            	// The database settings are read from the field element itself, not from its
            	// definition child, and are applied only when dbfieldname is non-empty.
            	String dbFieldName = element.getChildText("dbfieldname");
                if (dbFieldName != null && dbFieldName.length()>0) {
                	result[0].setFieldName(element.getAttributeValue("name").trim());
                	result[0].setDbFieldName(dbFieldName.trim());
                	String dbNativeType = element.getChildText("dbfieldtype");
                	// A non-numeric dbfieldtype throws and is reported through the catch.
                	if (dbNativeType!=null) 
                		result[0].setDbNativeType(Integer.valueOf(dbNativeType.trim()));
                	String dbExternalFormat = element.getChildText("dbexternalformat");
                	if (dbExternalFormat!=null) 
                		result[0].setDBExternalFormat(dbExternalFormat.trim());
                	String dbNullIfEmpty = element.getChildText("dbnullifempty");
                	// Unlike the "X" rule for flags, any non-blank text here turns the option on.
                	result[0].setDBNullIfEmpty(dbNullIfEmpty!=null && dbNullIfEmpty.trim().length()!=0);
                	String dbTrimStrings = element.getChildText("dbtrimstrings");
                	result[0].setDBTrimStrings(dbTrimStrings!=null && dbTrimStrings.trim().length()!=0);
                }
                else {
                	result[0].setFieldName(element.getAttributeValue("name").trim());
                }
            }
            return result;
        }
        catch (Exception e) {
            // The error is logged before being rethrown with the field name prefixed.
            B2Protocol.getInstance().error(e);
            throw new RuntimeException(name + ": " + e.toString());
        }
    }

    /**
     * Erzeugen eines DataItems aus entsprechender DTA-Quelle
     * @param dta das Feld im internen Tabellendesign
     * @return das DataItem oder null bei unbekanntem Datentyp
     */
    public B2DataElementItem[] createDataItem(DtaAnlTabField dta) {
        B2DataElementItem result[] = null;
        // Unlike the XML overload, the DTA overload reads the type parameters directly from the
        // record fields, without defaults.
        dataType = dta.data.datatyp.toString().trim();

        if (dataType.equals("Text")) {
            result = new B2DataElementItem[]{
                    new B2DataElementStringItem(dta.data.len.getContent())
            };
        }
        else if (dataType.equals("Schlüssel")) {
            char type = dta.data.keyformat.toString().trim().equalsIgnoreCase("alle Zeichen") ? 'X' : '9';
            // The fill character is not trimmed, so its first character, including a blank, is
            // used as the fill character.
            String fillchar = dta.data.fillchar.toString();
            String alignment = dta.data.alignment.toString().trim();
            int len = dta.data.len.getContent();
            int fillType = 0;
            // A fill type is chosen only when the fill character is blank: 1 for "rechts",
            // otherwise 2. A non-blank fill character keeps fill type 0, unlike the XML source.
            if (fillchar.trim().length() == 0) {
                fillType = alignment.equals("rechts") ? 1 : 2;
            }
            // The blank-when-zero and no-leading-zero options are always false for keys from this
            // source.
            result = new B2DataElementItem[]{
                    new B2DataElementKeyItem(len, type, fillchar.charAt(0), fillType,false, false)
            };
        }
        else if (dataType.equals("Datum")) {
            // The same codes as the XML source, except that an empty dateformat gives -1 instead
            // of 4.
            int t = -1;
            String dateformat = dta.data.dateformat.toString().trim();
            if (dateformat.equals("12.2004")) {
                t = 5;
            }
            else if (dateformat.equals("31.12.2004")) {
                t = 4;
            }
            else if (dateformat.equals("2004")) {
                t = 7;
            }
            result = new B2DataElementItem[]{new B2DataElementDateItem(t)};
        }
        else if (dataType.equals("Zahlen")) {
            int len = dta.data.len.getContent();
            int scale = dta.data.scale.getContent();
            boolean withthousandseparator = dta.data.withthousandseparator.isTrue();
            boolean withleadingzeroes = dta.data.withleadingzeroes.isTrue();
            boolean blankwhenzeroes = dta.data.blankwhenzeroes.isTrue();
            // The sign is taken only from the withsign flag. There is no scale-based default as in
            // the XML source.
            int sign = dta.data.withsign.isTrue() ? 1 : 0;

            // The same integer-versus-decimal rule as the XML overload: scale 0 and fewer than 11
            // digits excluding the sign.
            if (scale == 0 && len - sign < 11) {
                result = new B2DataElementItem[]{
                    new B2DataElementIntegerItem(len, sign, withthousandseparator, withleadingzeroes, blankwhenzeroes)
                };
            }
            else {
                result = new B2DataElementItem[]{
                    new B2DataElementDecimalItem(len, scale, sign, withthousandseparator, withleadingzeroes, blankwhenzeroes)
                };
            }
        }
        else if (dataType.equals("Schalter")) {
            result = new B2DataElementItem[] { new B2DataElementBooleanItem() };
        }
        else result = null;

        // Only the field name is set here. Any database column name is applied by the pojo
        // constructor afterwards.
        if (result != null && result[0]!=null) result[0].setFieldName(dta.pKey.fieldName.toString().trim());

        return result;
    }

    /**
     * Origins 1 to 4 select the SKey, PKeyZuord, PKeyInv and PKeyAnl visibilities. Any other
     * number returns the plain mode.
     */
    public String getMode(int origin) {
        if (origin == 1) return visibilitySKey;
        if (origin == 2) return visibilityPKeyZuord;
        if (origin == 3) return visibilityPKeyInv;
        if (origin == 4) return visibilityPKeyAnl;
        return mode;
    }

    /**
     * Visibilities fixed by their source keep their value. All the others take the new mode, which
     * can be null if the caller passes null.
     */
    public void setMode(String value) {
        mode = value;
        if (!hasVisibilitySKey) visibilitySKey = mode;
        if (!hasVisibilityPKeyZuord) visibilityPKeyZuord = mode;
        if (!hasVisibilityPKeyInv) visibilityPKeyInv = mode;
        if (!hasVisibilityPKeyAnl) visibilityPKeyAnl = mode;
    }

    /**
     * Liefert immer den aktuellen Inhalt des Feldobjekts
     */
    @Override
    public String toString() {
        return getStringValue();
    }

    public boolean isPKey() {
        return isPKey;
    }

    public boolean isSKey() {
        return isSKey;
    }

    public boolean isData() {
        return isData;
    }

    public boolean isQueryDisplay() {
        return isQueryDisplay;
    }

    public boolean isAdditiv() {
        return isAdditiv;
    }

    public String getOldFiName() {
        return oldfiname;
    }

    public String getAction() {
        return action;
    }

    public boolean isIncKeyPart() {
        return isIncKeyPart;
    }

    public boolean onlyAdmin() {
        return onlyAdmin;
    }

    public String getSource() {
        return source;
    }

    public String getDialogRef() {
        return dialogref;
    }

    public String getDialogRefLookup() {
        return dialogrefLookup;
    }

    public void setKategorie(String value) {
        kategorie = value;
    }

    public String getUpdateMode() {
        return updateMode;
    }

    public void setUpdateMode(String value) {
        updateMode = value;
    }
}
