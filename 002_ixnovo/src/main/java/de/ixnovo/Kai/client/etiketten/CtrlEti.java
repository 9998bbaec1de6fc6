/*
 * Drives a dialog for label types (paper size and label grid), label layouts and the positioned
 * elements of a layout, through four stacked contexts: query list, type, layout and position.
 * handleContext reacts to an operation code on whichever context is on top of the stack. It pushes
 * a child context, pops back, or writes through EtiTypCache, EtiLayCache and EtiPosCache.
 * onInitContext fills a newly entered context from the one beneath it, and onUpdateContext copies
 * the outcome of a left context into the list or table of the context below. Each path ends in the
 * matching initButtons overload, which recomputes visibility flags from modus, selection and
 * whether the record's ManHH equals the user's. The remaining public methods are small helpers for
 * the dialog, the label size arithmetic, a formula check and a test preview.
 */
package de.ixnovo.Kai.client.etiketten;

import de.ixnovo.Basics.B2ProgressBar;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Basics.FileDialog;
import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.Kai.cache.EtiLayCache;
import de.ixnovo.Kai.cache.EtiPosCache;
import de.ixnovo.Kai.cache.EtiTypCache;
import de.ixnovo.Kai.cache.cacheFilter.CacheFilterModes;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.client.SubCtrl;
import de.ixnovo.Kai.client.barcodes.BarcodeModes;
import de.ixnovo.Kai.client.freeitemsdef.FidMethods;
import de.ixnovo.Kai.data.DtaEtiLay;
import de.ixnovo.Kai.data.DtaEtiPos;
import de.ixnovo.Kai.data.DtaEtiTyp;
import de.ixnovo.Kai.data.DtaFreeItem;
import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.Kai.formatter.InvNumFormatterFactory;
import de.ixnovo.Kai.formatter.StandardPattern;
import de.ixnovo.Kai.freeItems.FormelParser;
import de.ixnovo.Kai.freeItems.FreeItem;
import de.ixnovo.Kai.print.layouts.LayoutBarcode3;
import de.ixnovo.Kai.utils.comparator.DtaEtiPosComparator;
import de.ixnovo.ScreenItems2.B2DialogContext;
import de.ixnovo.jGoodies.look.LookAndFeel;
import de.ixnovo.jGoodies.table.model.XmlTableModel;
import de.ixnovo.javaPrint.output.Preview;

import java.awt.Font;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.TreeMap;

import javax.swing.JOptionPane;

import org.springframework.stereotype.Component;

/**
 * Spring component holding no dialog state of its own: all mutable state lives in the context
 * objects passed in, while dc supplies the cache manager and the logged-in user.
 */
@Component
public class CtrlEti extends SubCtrl {

    /**
     * Shared formatter with default settings; getEtikettengroesseText uses it to render the
     * computed label sizes.
     */
    private final static DecimalFormat decimalFormat = new DecimalFormat();

    public CtrlEti() {
        // Hands the superclass the four context classes this controller answers for; handleContext
        // and both context hooks dispatch on exactly these types with instanceof.
        super(ContextEtiQry.class,
                ContextEtiTyp.class,
                ContextEtiLay.class,
                ContextEtiPos.class);
    }

    /**
     * Prepares a freshly entered context. The opecod that caused the transition and the context
     * underneath (oldContext) decide the modus (1 new, 3 show) and the initial data. A new query
     * context is rebuilt whatever lies beneath it, while type, layout and position contexts are
     * only filled when entered from their expected parent.
     */
    public void onInitContext(String opecod, B2DialogContext oldContext, B2DialogContext newContext) {
        if (newContext instanceof ContextEtiQry) {
            ContextEtiQry contextEtiQry = (ContextEtiQry) newContext;
            // Filterliste initialisieren
            contextEtiQry.cacheFilterModesList = new ArrayList<>();
            // Liste der Papier- und Etikettenformate anfordern
            Map<String, DtaEtiTyp> etikettenLayoutMap =
                    dc.cacheManager.get(EtiTypCache.class)
                            .getAll(dc.user.getManHH(), contextEtiQry.cacheFilterModesList);
            // Only label types become rows here; their layouts are added when a type is expanded
            // with PLUS. The filter list starts empty and is the same list object that PLUS and
            // ERWE later pass to the caches, so adding EXTENDEDVIEW to it changes those later
            // loads.
            ArrayList<AbstractEtiValue<?>> etiValues = new ArrayList<>();
            for (DtaEtiTyp dtaEtiTyp : etikettenLayoutMap.values()) {
                etiValues.add(new EtiTyp(dtaEtiTyp));
            }
            // erweitert starts false, and the ERWE branch of handleContext acts on this flag, so
            // the extended view is off whenever the list is opened.
            contextEtiQry.erweitert = false;
            // One model holds both EtiTyp and EtiLay rows, ordered by EtiValueComparator; every
            // later add, update and remove on the query list goes through this model.
            contextEtiQry.model = new XmlTableModel<>(etiValues, new EtiValueComparator());
            // Sichtbarkeit der Buttons setzen
            initButtons(contextEtiQry);
        } else if(newContext instanceof ContextEtiTyp) {
            ContextEtiTyp contextEtiTyp = (ContextEtiTyp) newContext;
            // Only entering from the query list initialises the type context; from any other
            // context it is left as it is.
            if(oldContext instanceof ContextEtiQry) {
                ContextEtiQry contextEtiQry = (ContextEtiQry) oldContext;
                contextEtiTyp.setCaption("Etikettentyp");
                // A blank record stamped with the user's ManHH is created first. INEU then copies
                // only the template's data, so the key stays the user's. IANZ copies the whole
                // record and so overwrites that key.
                contextEtiTyp.dtaEtiTyp = new DtaEtiTyp();
                contextEtiTyp.dtaEtiTyp.pKey.manHH.copyFrom(dc.user.getManHH());
                // INEU opens a new type in modus 1. With a type row selected, its data serve as
                // template and are forced changeable; otherwise a single-label A4 default is used.
                if (opecod.equals("INEU")) {
                    contextEtiTyp.modus = 1;
                    // selectedValue is checked for null because INEU can also be triggered with
                    // nothing selected in the list.
                    if (contextEtiQry.selectedValue != null && contextEtiQry.selectedValue.getValue() instanceof DtaEtiTyp) {
                        contextEtiTyp.dtaEtiTyp.data.copyFrom(((DtaEtiTyp) contextEtiQry.selectedValue.getValue()).data);
                        contextEtiTyp.dtaEtiTyp.data.veraenderbar.setTrue();
                    } else {
                        // default
                        contextEtiTyp.dtaEtiTyp.data.papierbreite.setContent(2100);
                        // 2100 by 2970 is the pair that the IANZ branch and CHPF treat as portrait
                        // A4, so this default shows as A4 again when reopened.
                        contextEtiTyp.dtaEtiTyp.data.papierhoehe.setContent(2970);
                        // One column and one row make a single label covering the usable page
                        // area.
                        contextEtiTyp.dtaEtiTyp.data.anzahlspalten.setContent(1);
                        contextEtiTyp.dtaEtiTyp.data.anzahlzeilen.setContent(1);
                        contextEtiTyp.dtaEtiTyp.data.veraenderbar.setContent(true);
                        // Papierformat setzen
                        contextEtiTyp.papierFormat = "A4";
                    }
                } else if (opecod.equals("IANZ")) {
                    // IANZ shows an existing type in modus 3 as a full copy of the selected
                    // record. The cast has no null or type check, which relies on handleContext
                    // pushing this context for IANZ only when a changeable EtiTyp is selected.
                    contextEtiTyp.modus = 3;
                    // Daten aus Kontext holen
                    contextEtiTyp.dtaEtiTyp.copyFrom((B2DataItem) contextEtiQry.selectedValue.getValue());
                    // Papiertyp setzen
                    if (contextEtiTyp.dtaEtiTyp.data.papierbreite.getContent() == 2100 && contextEtiTyp.dtaEtiTyp.data.papierhoehe.getContent() == 2970 && contextEtiTyp.dtaEtiTyp.data.papierausrichtung.getContent().equals("H")) {
                        // The paper format is reconstructed from stored sizes: 2100x2970 with H or
                        // 2970x2100 with Q counts as A4. Example: 2970x2100 stored with H matches
                        // neither and falls to the last entry of papierFormate, the entry
                        // isBenutzerdefiniert tests for.
                        contextEtiTyp.papierFormat = "A4";
                    } else if (contextEtiTyp.dtaEtiTyp.data.papierbreite.getContent() == 2970 && contextEtiTyp.dtaEtiTyp.data.papierhoehe.getContent() == 2100 && contextEtiTyp.dtaEtiTyp.data.papierausrichtung.getContent().equals("Q")) {
                        contextEtiTyp.papierFormat = "A4";
                    } else {
                        // benutzerdefiniert annehmen
                        contextEtiTyp.papierFormat = contextEtiTyp.papierFormate.get(contextEtiTyp.papierFormate.size() - 1);
                    }
                    // Papierausrichtung setzen
                    if (contextEtiTyp.dtaEtiTyp.data.papierausrichtung.getContent().equals("H")) {
                        // Any orientation other than H, including an empty one, is shown as
                        // Querformat.
                        contextEtiTyp.papierOrientierung = "Hochformat";
                    } else {
                        contextEtiTyp.papierOrientierung = "Querformat";
                    }
                }
                // Runs after the record is filled, so the form opens with width and height derived
                // from the current margins, gaps and counts rather than stale values.
                calcEtiketten(contextEtiTyp);
                initButtons(contextEtiTyp);
            }
        } else if(newContext instanceof ContextEtiLay) {
            // A layout context is only filled when entered from the query list.
            ContextEtiLay contextEtiLay = (ContextEtiLay) newContext;
            if(oldContext instanceof ContextEtiQry) {
                ContextEtiQry contextEtiQry = (ContextEtiQry) oldContext;
                contextEtiLay.setCaption("Etikettenlayout");
                // Neu
                if (opecod.equals("ENEU")) {
                    // ENEU creates a new layout in modus 1, either under the selected type or as a
                    // copy of the selected layout together with its positions.
                    contextEtiLay.modus = 1;
                    contextEtiLay.dtaEtiTyp = new DtaEtiTyp();
                    contextEtiLay.dtaEtiLay = new DtaEtiLay();
                    // With a type selected, the layout is keyed by the user's ManHH and that
                    // type's etityp. It defaults to an inventory label because
                    // initButtons(ContextEtiLay) offers position buttons only while at least one
                    // of the three label kinds is set.
                    if (contextEtiQry.selectedValue instanceof EtiTyp) {
                        // Etikettentyp setzen
                        contextEtiLay.dtaEtiTyp.copyFrom((DtaEtiTyp) contextEtiQry.selectedValue.getValue());
                        contextEtiLay.dtaEtiLay.pKey.etiTypPKey.manHH.copyFrom(dc.user.getManHH());
                        contextEtiLay.dtaEtiLay.pKey.etiTypPKey.etityp.copyFrom(contextEtiLay.dtaEtiTyp.pKey.etityp);
                        // default Inventaretikett
                        contextEtiLay.dtaEtiLay.data.invetikett.setTrue();
                        contextEtiLay.dtaEtiLay.data.raumetikett.setFalse();
                        contextEtiLay.dtaEtiLay.data.anlagenetikett.setFalse();
                        contextEtiLay.dtaEtiLay.data.veraenderbar.setContent(true);
                        // Types named @Datei (trimmed, any case) give file layouts. Their table
                        // keeps insertion order instead of DtaEtiPosComparator order, because IWRT
                        // numbers file positions by row index.
                        contextEtiLay.isDatei = contextEtiLay.dtaEtiLay.pKey.etiTypPKey.etityp.toString().trim().equalsIgnoreCase("@Datei");
                        if (contextEtiLay.isDatei) {
                            contextEtiLay.model = new XmlTableModel<DtaEtiPos>(new ArrayList<DtaEtiPos>());
                        } else {
                            contextEtiLay.model = new XmlTableModel<DtaEtiPos>(new ArrayList<DtaEtiPos>(), DtaEtiPosComparator.getInstance());
                        }
                    } else if (contextEtiQry.selectedValue instanceof EtiLay) {
                        // Copying a layout: the type row is found by scanning the query list for
                        // an EtiTyp whose key equals the layout's first key part. If none matches,
                        // dtaEtiTyp stays the blank record created above.
                        DtaEtiLay dtaEtiLay = ((EtiLay) contextEtiQry.selectedValue).getValue();
                        // Etikettentyp ermitteln
                        for (AbstractEtiValue<?> dtaEtiTyp : contextEtiQry.model.rowValues()) {
                            if ((dtaEtiTyp.getValue() instanceof DtaEtiTyp) && dtaEtiTyp.getKey().equals(dtaEtiLay.getKey()[0])) {
                                contextEtiLay.dtaEtiTyp.copyFrom((DtaEtiTyp) dtaEtiTyp.getValue());
                                break;
                            }
                        }
                        // Only the source's data are copied; the key is rebuilt from the user's
                        // ManHH and the source's etityp, so the copy belongs to the current user
                        // even when the source does not.
                        contextEtiLay.dtaEtiLay.pKey.etiTypPKey.manHH.copyFrom(dc.user.getManHH());
                        contextEtiLay.dtaEtiLay.pKey.etiTypPKey.etityp.copyFrom(dtaEtiLay.pKey.etiTypPKey.etityp);
                        contextEtiLay.dtaEtiLay.data.copyFrom(dtaEtiLay.data);
                        // Die Elemente kommen bereits in richtiger Reihenfolge
                        Map<String, DtaEtiPos> positionEintraegeMap = dc.cacheManager.get(EtiPosCache.class)
                                .getAll(dtaEtiLay.pKey);
                        // Positions are read under the source layout's key. They reach the new
                        // layout only when IWRT reinserts every table row under the saved key.
                        contextEtiLay.isDatei = contextEtiLay.dtaEtiLay.pKey.etiTypPKey.etityp.toString().trim().equalsIgnoreCase("@Datei");
                        if (contextEtiLay.isDatei) {
                            contextEtiLay.model = new XmlTableModel<DtaEtiPos>(positionEintraegeMap.values());
                        } else {
                            contextEtiLay.model = new XmlTableModel<DtaEtiPos>(positionEintraegeMap.values(), DtaEtiPosComparator.getInstance());
                        }
                    }
                } else if (opecod.equals("EANZ") || opecod.equals("IANZ")) {
                    // EANZ and IANZ both show the selected layout read-only in modus 3.
                    // handleContext pushes this context for them only with a non-@Zebra EtiLay
                    // selected, which the casts below rely on.
                    contextEtiLay.modus = 3;
                    contextEtiLay.dtaEtiTyp = new DtaEtiTyp();
                    contextEtiLay.dtaEtiLay = new DtaEtiLay();
                    // Daten aus Kontext holen
                    contextEtiLay.dtaEtiLay.copyFrom((B2DataItem) contextEtiQry.selectedValue.getValue());
                    // The context works on a copy, while the list's own instance serves only for
                    // the type lookup below.
                    DtaEtiLay dtaEtiLay = (DtaEtiLay) contextEtiQry.selectedValue.getValue();
                    // Etikettentyp ermitteln
                    for (AbstractEtiValue<?> dtaEtiTyp : contextEtiQry.model.rowValues()) {
                        if ((dtaEtiTyp.getValue() instanceof DtaEtiTyp) && dtaEtiTyp.getKey().equals(dtaEtiLay.getKey()[0])) {
                            contextEtiLay.dtaEtiTyp.copyFrom((DtaEtiTyp) dtaEtiTyp.getValue());
                            break;
                        }
                    }
                    // Die Einträge sind bereits in der richtigen Reihenfolge
                    Map<String, DtaEtiPos> positionEintraegeMap = dc.cacheManager.get(EtiPosCache.class).getAll(contextEtiLay.dtaEtiLay.pKey);
                    // Same @Datei test as in the ENEU branch; it decides whether the table is
                    // ordered by the comparator.
                    contextEtiLay.isDatei = contextEtiLay.dtaEtiLay.pKey.etiTypPKey.etityp.toString().trim().equalsIgnoreCase("@Datei");
                    if (contextEtiLay.isDatei) {
                        contextEtiLay.model = new XmlTableModel<DtaEtiPos>(positionEintraegeMap.values());
                    } else {
                        contextEtiLay.model = new XmlTableModel<DtaEtiPos>(positionEintraegeMap.values(), DtaEtiPosComparator.getInstance());
                    }
                }
                // Runs after model is set, since initButtons reads its row count for the test
                // button.
                initButtons(contextEtiLay);
            }
        } else if(newContext instanceof ContextEtiPos) {
            ContextEtiPos contextEtiPos = (ContextEtiPos) newContext;
            if(oldContext instanceof ContextEtiLay) {
                ContextEtiLay contextEtiLay = (ContextEtiLay) oldContext;
                // The position context inherits isDatei, which skips the size checks in TAKE and
                // the template copy below.
                contextEtiPos.isDatei = contextEtiLay.isDatei;
                // POSH adds a new element in modus 1. The position context shares the layout's
                // table model and layout record by reference, so the duplicate check in TAKE and
                // the insert in onUpdateContext see the same rows.
                if (opecod.equals("POSH")) {
                    contextEtiPos.modus = 1;
                    contextEtiPos.model = contextEtiLay.model;
                    contextEtiPos.dtaEtiLay = contextEtiLay.dtaEtiLay;
                    contextEtiPos.dtaEtiPos = new DtaEtiPos();
                    // Only the layout part of the key is preset; x and y come from the form.
                    contextEtiPos.dtaEtiPos.pKey.etiLayPKey.copyFrom(contextEtiLay.dtaEtiLay.pKey);
                    if (!contextEtiPos.isDatei) {
                        // A selected row serves as template for the data only; its x and y key
                        // values are not copied.
                        if (contextEtiLay.selectedValue != null) {
                            contextEtiPos.dtaEtiPos.data.copyFrom(contextEtiLay.selectedValue.data);
                        } else {
                            // Without a template, the first entry of the context's font list and
                            // size 10 are used.
                            contextEtiPos.dtaEtiPos.data.schrift.fromExternalString(contextEtiPos.schriften.get(0));
                            contextEtiPos.dtaEtiPos.data.groesse.setContent(10);
                        }
                    }
                } else {
                    // Any opcode other than POSH edits or shows the selected row in the layout's
                    // own modus. It works on a copy, while original keeps the table's instance so
                    // TAKE can tell an unchanged key from a clash.
                    contextEtiPos.modus = contextEtiLay.modus;
                    contextEtiPos.dtaEtiLay = contextEtiLay.dtaEtiLay;
                    contextEtiPos.dtaEtiPos = new DtaEtiPos();
                    contextEtiPos.dtaEtiPos.copyFrom(contextEtiLay.selectedValue);
                    contextEtiPos.original = contextEtiLay.selectedValue;
                    contextEtiPos.model = contextEtiLay.model;
                    // ausrichtung is stored as an index into AUSRICHTUNGEN; here it becomes the
                    // display text, and TAKE turns it back with indexOf.
                    contextEtiPos.ausrichtung = ContextEtiPos.AUSRICHTUNGEN.get(contextEtiPos.dtaEtiPos.data.ausrichtung.getContent());
                }
                // Recomputed on every entry, so the accept button disappears in read-only modus 3.
                initButtons(contextEtiPos);
            }
        }
    }

    /**
     * Merges the result of a left child context into the context now on top. IWRT from a type or
     * layout context and TAKE from a position context update the parent's list. Any other opcode
     * only refreshes the parent's buttons. The child's record is read as it stands, which for IWRT
     * is the value the cache insert or update returned.
     */
    @SuppressWarnings("unchecked")
    public void onUpdateContext(String opecod, B2DialogContext oldContext, B2DialogContext newContext) throws Exception {
        if(newContext instanceof ContextEtiQry) {
            ContextEtiQry contextEtiQry = (ContextEtiQry) newContext;
            if(oldContext instanceof ContextEtiTyp) {
                ContextEtiTyp contextEtiTyp = (ContextEtiTyp) oldContext;
                if (opecod.equals("IWRT")) {
                    // Liste aktualisieren
                    if (contextEtiTyp.modus == 1) {
                        // Modus 1 appends and selects the saved type; in any other modus the
                        // selected row, from which the type context was opened, is replaced in
                        // place.
                        EtiTyp value = new EtiTyp(contextEtiTyp.dtaEtiTyp);
                        contextEtiQry.model.addRowValue(value);
                        contextEtiQry.selectedValue = value;
                    } else {
                        EtiTyp value = new EtiTyp(contextEtiTyp.dtaEtiTyp);
                        contextEtiQry.model.updateRowValue(contextEtiQry.selectedValue, value);
                    }
                }
                // Sichtbarkeit der Buttons setzen
                initButtons(contextEtiQry);
            } else if(oldContext instanceof ContextEtiLay) {
                ContextEtiLay contextEtiLay = (ContextEtiLay) oldContext;
                if (opecod.equals("IWRT")) {
                    // Liste aktualisieren
                    if (contextEtiLay.modus == 1) {
                        // A new layout is added and selected, and attached as child to each EtiTyp
                        // row whose key equals its etityp, which is then marked expanded. A later
                        // PLUS then collapses and removes it with the others.
                        EtiLay value = new EtiLay(contextEtiLay.dtaEtiLay);
                        contextEtiQry.model.addRowValue(value);
                        contextEtiQry.selectedValue = value;
                        // das Layout gehört zu seinem Typ (aufgeklappt), sonst zeigt PLUS es doppelt
                        for (AbstractEtiValue<?> typ : contextEtiQry.model.rowValues())
                            if (typ instanceof EtiTyp && typ.getKey().equals(value.getValue().pKey.etiTypPKey.etityp.getContent())) {
                                typ.addChild(value);
                                ((EtiTyp) typ).setButtonText("-");
                            }
                    } else {
                        // An updated layout replaces the selected row; the type row's child list
                        // is not changed here.
                        EtiLay value = new EtiLay(contextEtiLay.dtaEtiLay);
                        contextEtiQry.model.updateRowValue(contextEtiQry.selectedValue, value);
                    }
                }
                // Sichtbarkeit der Buttons setzen
                initButtons(contextEtiQry);
            }
        } else if(newContext instanceof ContextEtiLay) {
            ContextEtiLay contextEtiLay = (ContextEtiLay) newContext;
            if(oldContext instanceof ContextEtiPos) {
                ContextEtiPos contextEtiPos = (ContextEtiPos) oldContext;
                // TAKE from the position context writes the accepted element into the layout's
                // table, which the position context shares.
                if (opecod.equals("TAKE")) {
                    // Modell pflegen
                    if (contextEtiPos.modus == 1 && contextEtiLay.model.getRowIndexFrom(contextEtiPos.dtaEtiPos) < 0) {
                        // For a new element not yet in the table: file layouts insert it at the
                        // selected row's index, pushing that row down, or append it when nothing
                        // is selected; other layouts add it and the comparator places it. Example:
                        // selected row at index 2 gives the new element index 2 and the old row 3.
                        if (contextEtiLay.isDatei) {
                            int idx = contextEtiLay.model.getRowIndexFrom(contextEtiLay.selectedValue);
                            if (idx == -1) {
                                contextEtiLay.model.addRowValue(contextEtiPos.dtaEtiPos);
                            } else {
                                contextEtiLay.model.insertRowValue(idx, contextEtiPos.dtaEtiPos);
                            }
                        } else {
                            contextEtiLay.model.addRowValue(contextEtiPos.dtaEtiPos);
                        }
                    } else {
                        // Otherwise the selected row is replaced and the changed element becomes
                        // the selection, so table and buttons stay on it.
                        contextEtiLay.model.updateRowValue(contextEtiLay.selectedValue, contextEtiPos.dtaEtiPos);
                        // geänderten wieder auswählen
                        contextEtiLay.selectedValue = contextEtiPos.dtaEtiPos;
                    }
                }
                // Sichtbarkeit der Buttons setzen
                initButtons(contextEtiLay);
            }
        }
    }

    private void initButtons(ContextEtiQry context) {
        context.isEtiTypHinzufuegenSichtbar = false;
        context.isEtiTypAnzeigenSichtbar = false;
        context.isEtiTypLoeschenSichtbar = false;
        context.isEtiLayHinzufuegenSichtbar = false;
        context.isEtiLayAnzeigenSichtbar = false;
        context.isEtiLayLoeschenSichtbar = false;
        if (context.selectedValue == null) {
            context.isEtiTypHinzufuegenSichtbar = true;
        } else if (context.selectedValue instanceof EtiTyp) {
            DtaEtiTyp etiTyp = ((EtiTyp) context.selectedValue).getValue();
            boolean isZebra = etiTyp.pKey.etityp.toString().trim().equalsIgnoreCase("@Zebra");
            boolean isDatei = etiTyp.pKey.etityp.toString().trim().equalsIgnoreCase("@Datei");
            // With a type selected, adding a type means copying it as template, see INEU in
            // onInitContext.
            context.isEtiTypHinzufuegenSichtbar = !isZebra && !isDatei;
            context.isEtiTypAnzeigenSichtbar    = !isZebra && !isDatei;
            context.isEtiTypLoeschenSichtbar    = !isZebra && !isDatei && etiTyp.pKey.manHH.isContentEqual(dc.user.getManHH());
            // Layouts may be added under @Datei types but not under @Zebra ones, and only for the
            // user's own ManHH or a BucKr equal to "0000".
            context.isEtiLayHinzufuegenSichtbar = !isZebra && (etiTyp.pKey.manHH.isContentEqual(dc.user.getManHH()) || etiTyp.pKey.manHH.getBucKr().equals("0000"));
        } else if (context.selectedValue instanceof EtiLay) {
            DtaEtiLay etiLay = ((EtiLay) context.selectedValue).getValue();
            boolean isZebra = etiLay.pKey.etiTypPKey.etityp.toString().trim().equalsIgnoreCase("@Zebra");
            context.isEtiLayHinzufuegenSichtbar = !isZebra && (etiLay.pKey.etiTypPKey.manHH.isContentEqual(dc.user.getManHH()) || etiLay.pKey.etiTypPKey.manHH.getBucKr().equals("0000"));
            // @Zebra layouts offer no actions; IANZ and EANZ in handleContext repeat this test
            // before pushing.
            context.isEtiLayAnzeigenSichtbar = !isZebra;
            context.isEtiLayLoeschenSichtbar = !isZebra && etiLay.pKey.etiTypPKey.manHH.isContentEqual(dc.user.getManHH());
        }
    }

    /**
     * The three flags are exclusive by modus (1 add, 2 change, 3 open for change) and all need the
     * type's ManHH to equal the user's, so a foreign type in modus 3 offers no action.
     */
    private void initButtons(ContextEtiTyp context) {
        context.isEtiTypHinzufuegenSichtbar = context.modus == 1 && (context.dtaEtiTyp.pKey.manHH.isContentEqual(dc.user.getManHH()));
        context.isEtiTypAendernSichtbar = context.modus == 2 && (context.dtaEtiTyp.pKey.manHH.isContentEqual(dc.user.getManHH()));
        context.isEtiTypOeffnenSichtbar = context.modus == 3 && (context.dtaEtiTyp.pKey.manHH.isContentEqual(dc.user.getManHH()));
    }

    private void initButtons(ContextEtiLay context) {
        // Saving and choosing the label kinds are possible only while adding or changing.
        context.isEtiLaySpeichernSichtbar = context.modus == 1 || context.modus == 2;
        context.isEtiLayBearbeitenSichtbar = context.modus == 3 && (context.dtaEtiLay.pKey.etiTypPKey.manHH.isContentEqual(dc.user.getManHH()));
        // Auswahl ermöglichen
        context.isEtiLayTypEnabled = context.modus == 1 || context.modus == 2;
        // Mindestens eine Art muss ausgewählt sein
        boolean isEtiLayTypSet =
                context.dtaEtiLay.data.invetikett.isTrue()
                        || context.dtaEtiLay.data.raumetikett.isTrue()
                        || context.dtaEtiLay.data.anlagenetikett.isTrue();
        // Position buttons need at least one label kind ticked; STYP reruns this method, so they
        // appear as soon as a kind is chosen.
        context.isPosNeuSichtbar = isEtiLayTypSet && (context.modus == 1 || context.modus == 2);
        // Show is offered only read-only in modus 3, change and delete only while editing, each
        // needing a selected row.
        context.isPosAnzSichtbar = context.selectedValue != null && isEtiLayTypSet && (context.modus == 3);
        context.isPosAenSichtbar = context.selectedValue != null && isEtiLayTypSet && (context.modus == 1  || context.modus == 2);
        context.isPosDelSichtbar = context.selectedValue != null && isEtiLayTypSet && (context.modus == 1  || context.modus == 2);
        boolean isDatei = context.dtaEtiTyp.pKey.etityp.toString().trim().equalsIgnoreCase("@Datei");
        // The test print needs an inventory label, at least one position and a type other than
        // @Datei. The type name comes from dtaEtiTyp, which stays blank when onInitContext found
        // no matching type row.
        context.isEtiLayTestenSichtbar = !isDatei && context.dtaEtiLay.data.invetikett.isTrue() && context.model.getRowCount() > 0;
    }

    /**
     * Accept is hidden only in read-only modus 3; isNichtBarcode and isNichtQRCode read this flag
     * as well.
     */
    private void initButtons(ContextEtiPos context) {
        context.isBtnUebernehmenSichtbar = context.modus != 3;
    }

    /**
     * Dispatches an operation code to the context on top of the stack. Returns true when handled
     * and false for opcodes or contexts outside this controller. Opcodes that switch context only
     * push or pop here; the setup and merge happen in onInitContext and onUpdateContext.
     */
    @SuppressWarnings("unchecked")
    public boolean handleContext(final String opecod, B2DataItem currentDataItem, Stack<B2DialogContext> contextStack) throws Exception {
        if(contextStack.peek() instanceof ContextEtiQry) {
            ContextEtiQry contextEtiQry = (ContextEtiQry) contextStack.peek();
            // INEU pushes a type context whatever is selected; onInitContext then chooses between
            // copying a template and the default.
            if (opecod.equals("INEU")) {
                contextEtiQry.getWindow().pushContext(new ContextEtiTyp());
            } else if (opecod.equals("ISEL")) {
                // ISEL is the list selection change; only the button flags depend on it.
                initButtons(contextEtiQry);
            } else if (opecod.equals("IANZ")) {
                // IANZ opens a type only when it is changeable and a layout only when its type is
                // not @Zebra (trimmed, compared case-sensitively). Otherwise nothing happens, yet
                // true is still returned.
                if (contextEtiQry.selectedValue != null) {
                    if (contextEtiQry.selectedValue instanceof EtiTyp && ((EtiTyp) contextEtiQry.selectedValue).getValue().data.veraenderbar.isTrue()) {
                        contextEtiQry.getWindow().pushContext(new ContextEtiTyp());
                    } else if (contextEtiQry.selectedValue instanceof EtiLay && !((EtiLay) contextEtiQry.selectedValue).getValue().pKey.etiTypPKey.etityp.getContent().trim().equals("@Zebra")) {
                        contextEtiQry.getWindow().pushContext(new ContextEtiLay());
                    }
                }
            } else if (opecod.equals("IDEL")) {
                // Type deletion asks first. The neighbour to select afterwards is looked up before
                // deleting, next before previous, while the record still exists in the cache.
                int rc = JOptionPane.showConfirmDialog(contextEtiQry.getWindow().getDesktopPane(),
                        "Soll der Etikettentyp wirklich gelöscht werden?", "Etikettentyp löschen",
                        JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                if (rc == JOptionPane.YES_OPTION) {
                    EtiTypCache cache = dc.cacheManager.get(EtiTypCache.class);
                    // Neighbours are looked up with a fresh empty filter list, not the query's
                    // cacheFilterModesList.
                    DtaEtiTyp next = cache.getNext((DtaEtiTyp) contextEtiQry.selectedValue.getValue(), new ArrayList());
                    if (next == null) {
                        next = cache.getPrev((DtaEtiTyp) contextEtiQry.selectedValue.getValue(), new ArrayList());
                    }
                    try {
                        // If delete throws, the catch shows the exception message and the list
                        // stays unchanged.
                        cache.delete(((DtaEtiTyp) contextEtiQry.selectedValue.getValue()).pKey);
                        // Statuszeile pflegen
                        contextEtiQry.getWindow().setStatusText(cache.getLastMessage());
                        // aus Liste entfernen
                        contextEtiQry.model.removeRowValue(contextEtiQry.selectedValue);
                        // Etikettenlayouts entfernen
                        for (int i = contextEtiQry.model.getRowCount() - 1; i > 0; --i) {
                            // Layout rows of the deleted type are removed walking backwards, so
                            // removeRow does not shift rows still to be visited; a row matches
                            // when its etiTypPKey equals the deleted type's key.
                            AbstractEtiValue<DtaEtiLay> etiLay = (AbstractEtiValue<DtaEtiLay>) contextEtiQry.model.getRowValue(i);
                            if(etiLay instanceof EtiLay && etiLay.getValue().pKey.etiTypPKey.isContentEqual(((DtaEtiTyp) contextEtiQry.selectedValue.getValue()).pKey)) {
                                contextEtiQry.model.removeRow(i);
                            }
                        }
                        // Zeile neu selektieren
                        if (next != null) {
                            // The neighbour is matched by identity (==) against row values, so the
                            // selection moves only when the cache returned the same instance the
                            // list holds.
                            for (int i = 0; i < contextEtiQry.model.getRowCount(); ++i) {
                                if (((AbstractEtiValue<DtaEtiTyp>) contextEtiQry.model.getRowValue(i)).getValue() == next) {
                                    contextEtiQry.selectedValue = (AbstractEtiValue<Object>) contextEtiQry.model.getRowValue(i);
                                    break;
                                }
                            }
                            // Returns early when a neighbour exists; without one it falls through
                            // to the final return true, so both paths report the opcode as
                            // handled.
                            return true;
                        }
                    } catch (Exception e) {
                        // Statuszeile pflegen
                        contextEtiQry.getWindow().setStatusText(e.getMessage());
                    }
                }
            } else if (opecod.equals("EDEL")) {
                // Layout deletion follows IDEL: confirm, look up a neighbour in EtiLayCache,
                // delete, remove the row, reselect by identity.
                int rc = JOptionPane.showConfirmDialog(contextEtiQry.getWindow().getDesktopPane(),
                        "Soll das Etikettenlayout wirklich gelöscht werden?", "Etikettenlayout löschen",
                        JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                if (rc == JOptionPane.YES_OPTION) {
                    EtiLayCache cache = dc.cacheManager.get(EtiLayCache.class);
                    DtaEtiLay next = cache.getNext((DtaEtiLay) contextEtiQry.selectedValue.getValue(), new ArrayList());
                    if (next == null) {
                        next = cache.getPrev((DtaEtiLay) contextEtiQry.selectedValue.getValue(), new ArrayList());
                    }
                    try {
                        cache.delete(((DtaEtiLay) contextEtiQry.selectedValue.getValue()).pKey);
                        // Statuszeile pflegen
                        contextEtiQry.getWindow().setStatusText(cache.getLastMessage());
                        // aus Liste entfernen
                        contextEtiQry.model.removeRowValue(contextEtiQry.selectedValue);
                        // Zeile neu selektieren
                        if (next != null) {
                            for (int i = 0; i < contextEtiQry.model.getRowCount(); ++i) {
                                if (((AbstractEtiValue<DtaEtiLay>) contextEtiQry.model.getRowValue(i)).getValue() == next) {
                                    contextEtiQry.selectedValue = (AbstractEtiValue<Object>) contextEtiQry.model.getRowValue(i);
                                    break;
                                }
                            }
                            return true;
                        }
                    } catch (Exception e) {
                        // Statuszeile pflegen
                        contextEtiQry.getWindow().setStatusText(e.getMessage());
                    }
                }
            } else if (opecod.equals("PLUS")) {
                // PLUS toggles one type row, taken from the action object rather than the
                // selection; the button text "+" or "-" stores whether the row is expanded.
                EtiTyp etiTyp = (EtiTyp) contextEtiQry.getAction().getActionObject();
                if (etiTyp.getButtonText().equals("+")) {
                    // Expanding loads the type's layouts for the user's BucKreis with the query's
                    // current filter list and adds each as child and as list row.
                    Map<String, DtaEtiLay> etikettenBeschreibungMap =
                            dc.cacheManager.get(EtiLayCache.class)
                                    .getAll(etiTyp.getValue().pKey, dc.user.getBucKreisString(), contextEtiQry.cacheFilterModesList);
                    for (DtaEtiLay dtaEtiLay : etikettenBeschreibungMap.values()) {
                        EtiLay etiLay = new EtiLay(dtaEtiLay);
                        etiTyp.addChild(etiLay);
                        contextEtiQry.model.addRowValue(etiLay);
                    }
                    etiTyp.setButtonText("-");
                } else {
                    // Collapsing removes each child row, clearing the selection first if it was
                    // one of them, then empties the child list so the next expansion starts fresh.
                    for (AbstractEtiValue<?> dtaEtiLay : etiTyp.getChildren()) {
                        if (dtaEtiLay == contextEtiQry.selectedValue) {
                            contextEtiQry.selectedValue = null;
                        }
                        contextEtiQry.model.removeRowValue(dtaEtiLay);
                    }
                    etiTyp.initChildren();
                    etiTyp.setButtonText("+");
                }
            } else if (opecod.equals("ENEU")) {
                // ENEU pushes regardless of selection; onInitContext fills the layout only for a
                // selected type or layout.
                contextEtiQry.getWindow().pushContext(new ContextEtiLay());
            } else if (opecod.equals("EANZ")) {
                if (contextEtiQry.selectedValue != null) {
                    // Same @Zebra guard as IANZ before showing a layout.
                    if (contextEtiQry.selectedValue instanceof EtiLay && !((EtiLay) contextEtiQry.selectedValue).getValue().pKey.etiTypPKey.etityp.getContent().trim().equals("@Zebra")) {
                        contextEtiQry.getWindow().pushContext(new ContextEtiLay());
                    }
                }
            } else if (opecod.equals("ERWE")) {
                // ERWE acts on the current value of erweitert: when set, expanded types get their
                // EXTENDEDVIEW layouts and more types are loaded; when clear, everything outside
                // "0000" is dropped.
                if (contextEtiQry.erweitert) {
                    // Layouts nachladen, die erweitert einsehbar sein dürfen
                    for (AbstractEtiValue<?> etiValue : contextEtiQry.model.rowValues()) {
                        if (etiValue instanceof EtiTyp && etiValue.getChildren().size() > 0) {
                            EtiTyp etiTyp = (EtiTyp) etiValue;
                            Map<String, DtaEtiLay> etikettenBeschreibungMap =
                                    dc.cacheManager.get(EtiLayCache.class)
                                            .getAll(etiTyp.getValue().pKey, dc.user.getBucKreisString(), CacheFilterModes.EXTENDEDVIEW);
                            for (DtaEtiLay dtaEtiLay : etikettenBeschreibungMap.values()) {
                                EtiLay etiLay = new EtiLay(dtaEtiLay);
                                etiTyp.addChild(etiLay);
                                contextEtiQry.model.addRowValue(etiLay);
                            }
                        }
                    }
                    // neue Etiketten nachladen und Liste erweitern
                    contextEtiQry.cacheFilterModesList.add(CacheFilterModes.EXTENDEDVIEW);
                    // EXTENDEDVIEW is already in the filter list when types are reloaded, and
                    // types whose BucKr is "0000" are skipped here.
                    Map<String, DtaEtiTyp> papierLayoutMap =
                            dc.cacheManager.get(EtiTypCache.class)
                                    .getAll(dc.user.getManHH(), dc.user.getBucKreisString(), contextEtiQry.cacheFilterModesList);
                    for (DtaEtiTyp dtaEtiTyp : papierLayoutMap.values()) {
                        if (!dtaEtiTyp.getBucKr().equals("0000")) {
                            EtiTyp etiTyp = new EtiTyp(dtaEtiTyp);
                            contextEtiQry.model.addRowValue(etiTyp);
                        }
                    }
                } else {
                    // Switching off removes EXTENDEDVIEW from the filter list, then every type or
                    // layout row whose Haushalt is not "0000", and clears the selection if it was
                    // such a row.
                    contextEtiQry.cacheFilterModesList.remove(CacheFilterModes.EXTENDEDVIEW);
                    // alle Einträge entfernen, deren Haushalt nicht 0000 ist
                    for (AbstractEtiValue<?> etiValue : contextEtiQry.model.rowValues()) {
                        if (!etiValue.getHaushalt().equals("0000")) {
                            contextEtiQry.model.removeRowValue(etiValue);
                        }
                    }
                    // Selektion entfernen
                    if (contextEtiQry.selectedValue != null && !contextEtiQry.selectedValue.getHaushalt().equals("0000")) {
                        contextEtiQry.selectedValue = null;
                    }
                }
            } else {
                return false;
            }
        } else if(contextStack.peek() instanceof ContextEtiTyp) {
            ContextEtiTyp contextEtiTyp = (ContextEtiTyp) contextStack.peek();
            // CHPF reacts to a paper format change. A4 sets the sizes from the stored orientation
            // (H gives 2100x2970, otherwise 2970x2100). Any other format keeps the entered sizes,
            // and the label size is recalculated either way.
            if (opecod.equals("CHPF")) {
                if (contextEtiTyp.papierFormat.equals("A4")) {
                    // Papiermaße je nach Ausrichtung setzen
                    if (contextEtiTyp.dtaEtiTyp.data.papierausrichtung.getContent().equals("H")) {
                        contextEtiTyp.dtaEtiTyp.data.papierbreite.setContent(2100);
                        contextEtiTyp.dtaEtiTyp.data.papierhoehe.setContent(2970);
                    } else {
                        contextEtiTyp.dtaEtiTyp.data.papierbreite.setContent(2970);
                        contextEtiTyp.dtaEtiTyp.data.papierhoehe.setContent(2100);
                    }
                }
                calcEtiketten(contextEtiTyp);
            } else if (opecod.equals("IWRT")) {
                // The orientation combo text is written back as H or Q before saving, since the
                // record holds it in that form.
                if (contextEtiTyp.papierOrientierung.equals("Hochformat")) {
                    contextEtiTyp.dtaEtiTyp.data.papierausrichtung.setContent("H");
                } else {
                    contextEtiTyp.dtaEtiTyp.data.papierausrichtung.setContent("Q");
                }

                EtiTypCache cache = dc.cacheManager.get(EtiTypCache.class);
                if (contextEtiTyp.modus == 1) {
                    // A new type is saved under the user's ManHH whatever the form shows.
                    contextEtiTyp.dtaEtiTyp.pKey.manHH.copyFrom(dc.user.getManHH());
                    try {
                        // The context keeps the record returned by insert, which onUpdateContext
                        // wraps into the list row after popContext.
                        contextEtiTyp.dtaEtiTyp = cache.insert(contextEtiTyp.dtaEtiTyp);
                        contextEtiTyp.getWindow().setStatusText(cache.getLastMessage());
                        contextEtiTyp.getWindow().popContext();
                    } catch (Exception e) {
                        // On failure the etityp key field gets attribute 'X' and the context stays
                        // open, showing the message in the status line.
                        contextEtiTyp.dtaEtiTyp.pKey.etityp.setFAttribut('X');
                        contextEtiTyp.getWindow().setStatusText(e.getMessage());
                    }
                } else {
                    try {
                        // Any modus other than 1 updates; on failure the context stays open with
                        // the message shown.
                        contextEtiTyp.dtaEtiTyp = cache.update(contextEtiTyp.dtaEtiTyp);
                        contextEtiTyp.getWindow().setStatusText(cache.getLastMessage());
                        contextEtiTyp.getWindow().popContext();
                    } catch(Exception e) {
                        contextEtiTyp.getWindow().setStatusText(e.getMessage());
                    }
                }
            } else if (opecod.equals("CNCL")) {
                // CNCL leaves without saving; onUpdateContext then changes nothing in the list
                // because the opcode is not IWRT.
                contextEtiTyp.getWindow().popContext();
            } else if (opecod.equals("CALC")) {
                // CALC recomputes the label size after margins, counts or gaps change.
                calcEtiketten(contextEtiTyp);
            } else if (opecod.equals("IAEN")) {
                // IAEN switches from showing to changing (modus 2) without reloading data.
                contextEtiTyp.modus = 2;
                initButtons(contextEtiTyp);
            } else {
                return false;
            }
        } else if(contextStack.peek() instanceof ContextEtiLay) {
            ContextEtiLay contextEtiLay = (ContextEtiLay) contextStack.peek();
            // Layout save: insert in modus 1, otherwise update; a failure here propagates with
            // modus unchanged. Afterwards all stored positions are replaced by the table rows.
            if (opecod.equals("IWRT")) {
                EtiLayCache etiLayCache = dc.cacheManager.get(EtiLayCache.class);
                EtiPosCache etiPosCache = dc.cacheManager.get(EtiPosCache.class);
                if (contextEtiLay.modus == 1) {
                    contextEtiLay.dtaEtiLay = etiLayCache.insert(contextEtiLay.dtaEtiLay);
                    contextEtiLay.getWindow().setStatusText(etiLayCache.getLastMessage());
                } else {
                    contextEtiLay.dtaEtiLay = etiLayCache.update(contextEtiLay.dtaEtiLay);
                    contextEtiLay.getWindow().setStatusText(etiLayCache.getLastMessage());
                }
                try {
                    // Stored positions are deleted first and each row is inserted again as a clone
                    // under the saved layout key. This also moves a copied layout's positions to
                    // its new key and drops rows removed from the table.
                    etiPosCache.deleteAll(contextEtiLay.dtaEtiLay.pKey);
                    for (int i = 0; i < contextEtiLay.model.getRowCount(); i++) {
                        DtaEtiPos pos = contextEtiLay.model.getRowValue(i);
                        DtaEtiPos newPos = (DtaEtiPos) pos.clone();
                        newPos.pKey.etiLayPKey.copyFrom(contextEtiLay.dtaEtiLay.pKey);
                        // bei Dateien Position neu setzen
                        if (contextEtiLay.isDatei) {
                            // File layouts are positioned by row order: x becomes the row index
                            // and y 0, so the third row is stored at 2/0.
                            newPos.pKey.xpos.setContent(i);
                            newPos.pKey.ypos.setContent(0);
                        }
                        newPos = etiPosCache.insert(newPos);
                    }
                    // The context closes only after every position has been written.
                    contextEtiLay.getWindow().popContext();
                } catch (Exception e) {
                    // bei Fehler im Bearbeitungsmodus bleiben
                    contextEtiLay.modus = 2;
                    throw e;
                }
                initButtons(contextEtiLay);
            } else if (opecod.equals("CNCL")) {
                contextEtiLay.getWindow().popContext();
            } else if (opecod.equals("IDIR")) {
                // A non-empty stored folder seeds the dialog's default directory; a cancelled
                // dialog returns null and keeps the old folder.
                if (!contextEtiLay.dtaEtiLay.data.ordner.isContentEmpty()) {
                    FileDialog.setDefaultDirectory(contextEtiLay.dtaEtiLay.data.ordner.toString().trim());
                }
                String dir = FileDialog.execute(contextEtiLay.getWindow().getDesktopPane(), "Barcode-Verzeichnis", "Übernehmen");
                if (dir != null) {
                    contextEtiLay.dtaEtiLay.data.ordner.setContent(dir);
                }
            } else if (opecod.equals("IAEN")) {
                contextEtiLay.modus = 2;
                initButtons(contextEtiLay);
            } else if (opecod.equals("STYP")) {
                // Label kind (STYP) or row selection (PSEL) changed; only the button flags depend
                // on them.
                initButtons(contextEtiLay);
            } else if (opecod.equals("PSEL")) {
                initButtons(contextEtiLay);
            } else if (opecod.equals("PDSL")) {
                // PDSL, POSH, POSA and POSB push the same position context; onInitContext tells
                // them apart by opecod, POSH creating a new element and the others editing or
                // showing the selection.
                contextEtiLay.getWindow().pushContext(new ContextEtiPos());
                initButtons(contextEtiLay);
            } else if (opecod.equals("POSH")) {
                contextEtiLay.getWindow().pushContext(new ContextEtiPos());
                initButtons(contextEtiLay);
            } else if (opecod.equals("POSA")) {
                contextEtiLay.getWindow().pushContext(new ContextEtiPos());
                initButtons(contextEtiLay);
            } else if (opecod.equals("POSB")) {
                contextEtiLay.getWindow().pushContext(new ContextEtiPos());
                initButtons(contextEtiLay);
            } else if (opecod.equals("POSL")) {
                // After removing the selected row, the selection moves to the row now at the same
                // index, to the previous row when the last one was removed, or to null when the
                // table is empty. Example: three rows, index 2 removed, two remain and idx becomes
                // 1.
                int rc = JOptionPane.showConfirmDialog(contextEtiLay.getWindow().getDesktopPane(),
                        "Soll das Element gelöscht werden?", "Element löschen",
                        JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                if (rc == JOptionPane.YES_OPTION) {
                    int idx = contextEtiLay.model.getRowIndexFrom(contextEtiLay.selectedValue);
                    contextEtiLay.model.removeRowValue(contextEtiLay.selectedValue);
                    if (idx >= contextEtiLay.model.getRowCount()) {
                        idx--;
                    }
                    if (idx > -1) {
                        contextEtiLay.selectedValue = contextEtiLay.model.getRowValue(idx);
                    } else {
                        contextEtiLay.selectedValue = null;
                    }
                    initButtons(contextEtiLay);
                }
            } else if (opecod.equals("ETST")) {
                // Positions are keyed as "x|y" from the internal string forms in a TreeMap, so the
                // preview gets them in key order and, for equal x and y, only the last row.
                Map<String,DtaEtiPos> posMap = new TreeMap<>();
                contextEtiLay.model.rowValues().forEach(d -> {
                    posMap.put(d.pKey.xpos.toInternalString() + "|" + d.pKey.ypos.toInternalString(), d);
                });
                // The progress bar receives this class, the name of the static testEtiketten
                // method and its parameter array; an error is read from getLastException
                // afterwards and shown as error message instead of being thrown.
                B2ProgressBar pb = new B2ProgressBar("Test Etiketten", CtrlEti.class, "testEtiketten", new Object[] { contextEtiLay.dtaEtiTyp, contextEtiLay.dtaEtiLay, posMap});
                pb.start();
                if (pb.getLastException() != null) {
                    dc.setFehlermeldung(pb.getLastException().toString());
                }
            } else {
                return false;
            }
        } else if(contextStack.peek() instanceof ContextEtiPos) {
            ContextEtiPos contextEtiPos = (ContextEtiPos) contextStack.peek();
            // Outside file layouts the element must fit the label: x plus width may not exceed the
            // label width, and y may not exceed the label height. Example: label width 616.67
            // becomes 616 by intValue, so x 580 with width 40 passes and width 41 is rejected.
            if (opecod.equals("TAKE")) {
                if (!contextEtiPos.isDatei) {
                    DtaEtiTyp dtaEtiTyp =
                            dc.cacheManager.get(EtiTypCache.class)
                                    .get(contextEtiPos.dtaEtiPos.pKey.etiLayPKey.etiTypPKey);
                    if (contextEtiPos.dtaEtiPos.data.breite.getContent() + contextEtiPos.dtaEtiPos.pKey.xpos.getContent() > this.getEtikettenBreite(dtaEtiTyp).intValue()) {
                        throw new RuntimeException("Position ist zu breit.");
                    }
                    if (contextEtiPos.dtaEtiPos.pKey.ypos.getContent() > this.getEtikettenHoehe(dtaEtiTyp).intValue()) {
                        throw new RuntimeException("Position ist zu tief.");
                    }
                }
                // A formula error only shows the message, logged at level 200 and above, and keeps
                // the position context open; returning true marks the opcode as handled.
                try {
                    checkFormula(contextEtiPos.dtaEtiLay, contextEtiPos.dtaEtiPos);
                } catch(Exception e) {
                    if (B2Protocol.getLogLevel() >= 200) {
                        B2Protocol.getInstance().error(e);
                    }
                    contextEtiPos.getWindow().setStatusText(e.getMessage());
                    return true;
                }
                // Ausrichtung aktualisieren
                contextEtiPos.dtaEtiPos.data.ausrichtung.setContent(ContextEtiPos.AUSRICHTUNGEN.indexOf(contextEtiPos.ausrichtung));
                // Closing is allowed when the key, per DtaEtiPosComparator, equals the original
                // row's. Otherwise a key already in the shared table marks x and y with attribute
                // 'X' and keeps the context open. New elements have no original, so only the
                // second test applies.
                if (contextEtiPos.original != null && DtaEtiPosComparator.getInstance().compare(contextEtiPos.dtaEtiPos, contextEtiPos.original) == 0) {
                    contextEtiPos.getWindow().popContext();
                } else if (contextEtiPos.model.getRowIndexFrom(contextEtiPos.dtaEtiPos) >= 0) {
                    contextEtiPos.getWindow().setStatusText("Position existiert bereits");
                    contextEtiPos.dtaEtiPos.pKey.xpos.setFAttribut('X');
                    contextEtiPos.dtaEtiPos.pKey.ypos.setFAttribut('X');
                } else {
                    contextEtiPos.getWindow().popContext();
                }
            } else if (opecod.equals("CNCL")) {
                contextEtiPos.getWindow().popContext();
            } else if (opecod.equals("CHFONT")) {
                // Barcode and QR-Code (trimmed) take no bold, italic or underline, so those flags
                // are cleared when such a font is picked; isNichtBarcode disables the same
                // controls.
                if (contextEtiPos.dtaEtiPos.data.schrift.getContent().trim().equals("Barcode")
                        || contextEtiPos.dtaEtiPos.data.schrift.getContent().trim().equals("QR-Code")
                ) {
                    // Attribute für Barcode nicht möglich
                    contextEtiPos.dtaEtiPos.data.fett.setContent(false);
                    contextEtiPos.dtaEtiPos.data.kursiv.setContent(false);
                    contextEtiPos.dtaEtiPos.data.unterstrichen.setContent(false);
                }
            } else {
                return false;
            }
        } else {
            // None of the four contexts is on top, so the opcode is not handled here.
            return false;
        }

        return true;
    }

    /**
     * Writes the orientation from the combo text into the record, then the derived per-label width
     * and height into the context. Any exception from the size methods, such as a negative sum or
     * a division by a zero count, sets isValidEtikett false and leaves the size fields as they
     * were.
     */
    private void calcEtiketten(ContextEtiTyp contextEtiTyp) {
        contextEtiTyp.isValidEtikett = true;
        try {
            // Papierausrichtung setzen
            if (contextEtiTyp.papierOrientierung.equals("Hochformat")) {
                contextEtiTyp.dtaEtiTyp.data.papierausrichtung.setContent("H");
            } else {
                contextEtiTyp.dtaEtiTyp.data.papierausrichtung.setContent("Q");
            }
            // Breite und Höhe berechnen
            contextEtiTyp.etikettenBreite.setContent(getEtikettenBreite(contextEtiTyp.dtaEtiTyp));
            contextEtiTyp.etikettenHoehe.setContent(getEtikettenHoehe(contextEtiTyp.dtaEtiTyp));
        } catch (Exception e) {
            contextEtiTyp.isValidEtikett = false;
        }
    }

    /**
     * Per-label width: paper width minus left and right margins, minus (columns − 1) column gaps,
     * divided by the column count to two decimals, half-down. Example: 2100 − 100 − 100 = 1900; 3
     * columns with gap 25 give 1900 − 50 = 1850 and 1850 / 3 = 616.67. A negative sum throws, and
     * zero columns make the divide throw ArithmeticException.
     */
    public static BigDecimal getEtikettenBreite(DtaEtiTyp dtaEtiTyp) throws Exception {
        // Papierbreite
        BigDecimal papierbreite = new BigDecimal(dtaEtiTyp.data.papierbreite.getContent());
        // Nutzbreite verringert um L/R-Rand
        BigDecimal nutzbreite =
                papierbreite.subtract(new BigDecimal(dtaEtiTyp.data.papierrandlinks.getContent()))
                        .subtract(new BigDecimal(dtaEtiTyp.data.papierrandrechts.getContent()));
        // Gesamtbreite der Etiketten verringert um Spaltenabstände
        BigDecimal summeEtikettenBreite =
                nutzbreite.subtract(new BigDecimal(dtaEtiTyp.data.anzahlspalten.getContent() - 1).multiply(new BigDecimal(dtaEtiTyp.data.etikettenspaltenabstand.getContent())));
        if (summeEtikettenBreite.compareTo(new BigDecimal(0)) < 0) {
            throw new Exception("Etiketten-Breite < 0");
        }
        // Breite des Etiketts setzen
        BigDecimal etikettenBreite = summeEtikettenBreite.divide(new BigDecimal(dtaEtiTyp.data.anzahlspalten.getContent()),2,BigDecimal.ROUND_HALF_DOWN);
        return etikettenBreite;
    }

    /**
     * Same scheme vertically with top and bottom margins, row count and row gap. Example: 2970 −
     * 50 − 50 = 2870; 8 rows with gap 0 give 2870 / 8 = 358.75.
     */
    private BigDecimal getEtikettenHoehe(DtaEtiTyp dtaEtiTyp) throws Exception {
        // Papierhöhe
        BigDecimal papierhoehe = new BigDecimal(dtaEtiTyp.data.papierhoehe.getContent());
        // Nutzhöhe verringert um O/U-Rand
        BigDecimal nutzhoehe =
                papierhoehe.subtract(new BigDecimal(dtaEtiTyp.data.papierrandoben.getContent()))
                        .subtract(new BigDecimal(dtaEtiTyp.data.papierrandunten.getContent()));
        // Gesamthöhe der Etiketten verringert um Zeilenabstände
        BigDecimal summeEtikettenHoehe =
                nutzhoehe.subtract(new BigDecimal(dtaEtiTyp.data.anzahlzeilen.getContent() - 1).multiply(new BigDecimal(dtaEtiTyp.data.etikettenzeilenabstand.getContent())));
        if (summeEtikettenHoehe.compareTo(new BigDecimal(0)) < 0) {
            throw new Exception("Etiketten-Höhe < 0");
        }
        // Höhe des Etiketts setzen
        BigDecimal etikettenHoehe = summeEtikettenHoehe.divide(new BigDecimal(dtaEtiTyp.data.anzahlzeilen.getContent()),2,BigDecimal.ROUND_HALF_DOWN);
        return etikettenHoehe;
    }

    /**
     * Asks EtiLayCache whether the type has layouts for the user's BucKreis, counting EXTENDEDVIEW
     * ones only while erweitert is set.
     */
    public boolean isEtikettenLayoutVorhanden(ContextEtiQry context, EtiTyp etiTyp) {
        EtiLayCache etiLayCache = dc.cacheManager.get(EtiLayCache.class);
        if (context.erweitert) {
            return etiLayCache.size(etiTyp.getValue().pKey, dc.user.getBucKreisString(), CacheFilterModes.EXTENDEDVIEW) > 0;
        } else {
            return etiLayCache.size(etiTyp.getValue().pKey, dc.user.getBucKreisString()) > 0;
        }
    }

    /**
     * Overloads chosen by row class: true for type rows, while the EtiLay overload returns false.
     */
    public boolean isEtikettenTyp(EtiTyp value) {
        return true;
    }

    public boolean isEtikettenTyp(EtiLay value) {
        return false;
    }

    /**
     * The action button is hidden for records whose veraenderbar reports false, and shown in every
     * other case.
     */
    public boolean isBtnVisible(EtiLay value) {
        if (value.getValue().data.veraenderbar.isFalse()) {
            return false;
        }
        return true;
    }

    public boolean isBtnVisible(EtiTyp value) {
        if (value.getValue().data.veraenderbar.isFalse()) {
            return false;
        }
        return true;
    }

    /**
     * The household is shown only for rows whose Haushalt differs from the user's BucKreis.
     */
    public boolean isHaushaltAnzeigen(EtiTyp value) {
        return !value.getHaushalt().equals(dc.user.getBucKreisString());
    }

    public boolean isHaushaltAnzeigen(EtiLay value) {
        return !value.getHaushalt().equals(dc.user.getBucKreisString());
    }

    public boolean isBk0000() {
        return dc.user.getBucKreisString().equals("0000");
    }

    /**
     * True only while adding or changing (modus 1 or 2) with the last entry of papierFormate
     * chosen, the entry the IANZ branch picks for sizes that are not A4.
     */
    public boolean isBenutzerdefiniert(ContextEtiTyp contextEtiTyp) {
        return (contextEtiTyp.modus == 1 || contextEtiTyp.modus == 2) &&
                contextEtiTyp.papierFormate.get(contextEtiTyp.papierFormate.size() - 1).equals(contextEtiTyp.papierFormat);
    }

    public boolean isBearbeitenPosition(ContextEtiLay contextEtiLay) {
        return (contextEtiLay.selectedValue != null);
    }

    /**
     * Joins the x and y key contents with a slash, e.g. 120/40.
     */
    public String getPosition(DtaEtiPos dtaEtiPos) {
        return dtaEtiPos.pKey.xpos.getContent() + "/" + dtaEtiPos.pKey.ypos.getContent();
    }

    public String getAusrichtung(DtaEtiPos dtaEtiPos) {
        return ContextEtiPos.AUSRICHTUNGEN.get(dtaEtiPos.data.ausrichtung.getContent());
    }

    /**
     * Builds a summary such as "Dialog(10) - Fett - Kursiv"; QR-Code entries show no size in
     * brackets.
     */
    public String getSchrift(DtaEtiPos dtaEtiPos) {
        StringBuffer result = new StringBuffer();
        result.append(dtaEtiPos.data.schrift.getContent().trim());
        if(!dtaEtiPos.data.schrift.getContent().trim().equals("QR-Code")) {
            result.append("(");
            result.append((dtaEtiPos.data.groesse.getContent()));
            result.append(")");
        }
        if(dtaEtiPos.data.fett.isTrue()) {
            result.append(" - Fett");
        }
        if(dtaEtiPos.data.kursiv.isTrue()) {
            result.append(" - Kursiv");
        }
        if(dtaEtiPos.data.unterstrichen.isTrue()) {
            result.append(" - Unterstrichen");
        }
        return result.toString();
    }

    public String getFormel(DtaEtiPos dtaEtiPos) {
        return dtaEtiPos.data.formel.toString().trim();
    }

    /**
     * HTML caption of a layout's label size: its type is looked up in EtiTypCache and both
     * computed dimensions are formatted with the shared DecimalFormat.
     */
    public String getEtikettengroesseText(DtaEtiLay dtaEtiLay) throws Exception {
        DtaEtiTyp dtaEtiTyp =
                dc.cacheManager.get(EtiTypCache.class).get(dtaEtiLay.pKey.etiTypPKey);
        return "<html>" + decimalFormat.format(getEtikettenBreite(dtaEtiTyp)) +
                " mm<sup>-1</sup> * " + decimalFormat.format(getEtikettenHoehe(dtaEtiTyp)) +
                " mm<sup>-1</sup></html>";
    }

    /**
     * Checks a position's formula by running it through a FormelParser. For inventory labels the
     * free items of the user's Mandant and BucKreis are loaded so the formula can refer to them;
     * otherwise the map starts empty. The formula is wrapped as a Text free item of length 255 in
     * category Formel and added under its name, then all formulas are computed against an empty
     * DtaInv. Any exception from this propagates to the caller.
     */
    public static void checkFormula(DtaEtiLay dtaEtiLay, DtaEtiPos dtaEtiPos) throws Exception {
        DialogController dc = DialogController.getInstance();
        Map<String, FreeItem> fiMap;
        if (dtaEtiLay.data.invetikett.isTrue()) {
            fiMap = FidMethods.createFreeItems(dc.cacheManager, dc.user.getMandantString(), dc.user.getBucKreisString(), "", "", null);
        } else {
            fiMap = new HashMap<>();
        }
        DtaFreeItem dfi = new DtaFreeItem();
        dfi.data.datatyp.fromExternalString("Text");
        dfi.data.len.setContent(255);
        dfi.data.kategorie.fromExternalString("Formel");
        dfi.data.formel.fromExternalString(dtaEtiPos.data.formel.getContent().trim());
        final FreeItem newFi = new FreeItem(dfi);
        fiMap.put(newFi.getName(), newFi);

        final FormelParser fp = new FormelParser();
        fp.init(new DtaInv(), fiMap, dc.user.getUserID());
        // The print variables @BARCODE, @KOPF, @FUSS and @DUPLIKAT are defined as empty strings
        // for the check.
        fp.putVariable("@BARCODE", "");
        fp.putVariable("@KOPF", "");
        fp.putVariable("@FUSS", "");
        fp.putVariable("@DUPLIKAT", "");
        fp.computeAllFormeln(true);
    }

    /**
     * These controls are enabled only for fonts other than Barcode and QR-Code and while accept is
     * visible, so read-only modus 3 disables them too.
     */
    public boolean isNichtBarcode(ContextEtiPos contextEtiPos) {
        return !contextEtiPos.dtaEtiPos.data.schrift.getContent().trim().equals("Barcode")
                && !contextEtiPos.dtaEtiPos.data.schrift.getContent().trim().equals("QR-Code")
                && contextEtiPos.isBtnUebernehmenSichtbar;
    }

    /**
     * Only QR-Code disables these controls, together with read-only modus 3.
     */
    public boolean isNichtQRCode(ContextEtiPos contextEtiPos) {
        return !contextEtiPos.dtaEtiPos.data.schrift.getContent().trim().equals("QR-Code")
                && contextEtiPos.isBtnUebernehmenSichtbar;
    }

    /**
     * Unit captions are HTML so Swing renders the exponent as superscript.
     */
    public String getEinheit() {
        return "<html>mm<sup>-1</sup></html>";
    }

    public String getPositionEinheit() {
        return "<html>Position (X/Y) in mm<sup>-1</sup></html>";
    }

    public String getBreiteEinheit() {
        return "<html>Breite in mm<sup>-1</sup></html>";
    }

    /**
     * Rows of the user's own BucKreis use the default font, all others the italic one.
     */
    public Font getFont(EtiLay etiLay) {
        if (etiLay.getHaushalt().equals(dc.user.getBucKreisString())) {
            return LookAndFeel.getInstance().getDefaultFont();
        } else {
            return LookAndFeel.getInstance().getDefaultFontItalic();
        }
    }

    public Font getFont(EtiTyp etiTyp) {
        if (etiTyp.getHaushalt().equals(dc.user.getBucKreisString())) {
            return LookAndFeel.getInstance().getDefaultFont();
        } else {
            return LookAndFeel.getInstance().getDefaultFontItalic();
        }
    }

    /**
     * Background job behind ETST; params hold type, layout and position map in that order. It sets
     * StandardPattern on the shared formatter factory, then previews as many labels as the grid
     * holds, columns times rows (e.g. 3 x 8 = 24), each filled with a fixed sample number.
     */
    public static void testEtiketten(B2ProgressBar sender, Object[] params) throws Exception {
        DtaEtiTyp etiTyp = (DtaEtiTyp) params[0];
        DtaEtiLay etiLay = (DtaEtiLay) params[1];
        Map<String,DtaEtiPos> positionenMap = (Map<String,DtaEtiPos>) params[2];
        InvNumFormatterFactory.getInstance().setFormatter(StandardPattern.class.getName());
        int anz = etiTyp.data.anzahlspalten.getContent() * etiTyp.data.anzahlzeilen.getContent();
        new Preview().execute(null, "Test Etiketten", 1, 1, -1,
                new LayoutBarcode3(sender, etiTyp, positionenMap, "0000000019", anz, 0, 0, false, false, BarcodeModes.INVENTAR, false, false, true));

    }
}
