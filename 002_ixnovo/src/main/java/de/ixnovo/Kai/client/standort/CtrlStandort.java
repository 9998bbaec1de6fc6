/*
 * Runs the dialog for a tenant's location hierarchy of buildings, floors and rooms. onInitContext
 * prepares a ContextStandort, and handleContext dispatches operation codes against the context on
 * top of the stack: writing, changing and deleting records, expanding rows, filtering, printing
 * and opening sub-dialogs. The displayed tree is context.tableValues, a sorted map from building
 * to a sorted map from floor to a list of rooms; initGebaeudeList rebuilds it from the caches
 * whenever data, filter text or view mode change. context.selectedItem decides which level the
 * edit records belong to: resetEditFields derives them from it, and the private update writes them
 * back through the matching cache. The static update overloads run the same cache operations
 * without a dialog.
 */
package de.ixnovo.Kai.client.standort;

import de.ixnovo.DataItems.B2DataElementBooleanItem;
import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.PojoConverter;
import de.ixnovo.Kai.cache.EtageCache;
import de.ixnovo.Kai.cache.GebaeudeCache;
import de.ixnovo.Kai.cache.RaumCache;
import de.ixnovo.Kai.cache.TabellenCache;
import de.ixnovo.Kai.cache.cacheFilter.CacheFilterModes;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.client.SubCtrl;
import de.ixnovo.Kai.client.barcodes.ContextBarcodes;
import de.ixnovo.Kai.client.druckAuswahlStammInfo.ContextDruckAuswahl;
import de.ixnovo.Kai.client.tabellen.ContextTabellen;
import de.ixnovo.Kai.client.tabellen.CtrlTabellen;
import de.ixnovo.Kai.data.DtaEtage;
import de.ixnovo.Kai.data.DtaGebaeude;
import de.ixnovo.Kai.data.DtaMandant;
import de.ixnovo.Kai.data.DtaRaum;
import de.ixnovo.Kai.data.DtaTabellenSKey;
import de.ixnovo.Kai.print.layouts.LayoutStammStandort;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.utils.comparator.DtaEtageComparator;
import de.ixnovo.Kai.utils.comparator.DtaGebaeudeComparator;
import de.ixnovo.ScreenItems2.B2Action;
import de.ixnovo.ScreenItems2.B2ActionQueue;
import de.ixnovo.ScreenItems2.B2DialogContext;
import de.ixnovo.javaPrint.B2LayoutDef;
import de.ixnovo.javaPrint.output.Preview;

import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Map;
import java.util.Stack;
import java.util.TreeMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring-managed controller that hands ContextStandort.class to the SubCtrl constructor; user,
 * connection and cache access all go through dc.
 */
@Component
public class CtrlStandort extends SubCtrl {
    /**
     * Filled by Spring field injection.
     */
    @Autowired
    private ServiceProvider serviceProvider;

    /**
     * Binds this controller to the ContextStandort context type through the superclass
     * constructor.
     */
    public CtrlStandort() {
        super(ContextStandort.class);
    }

    public void onInitContext(String opecod, B2DialogContext context, B2DialogContext newContext) throws ServiceException {
        // The order matters: dtaMandant must be set before its pKey is copied into the table
        // search key below, and cacheFilterModesList must exist before initGebaeudeList reads it.
        ContextStandort contextStandort = (ContextStandort) newContext;

        // Daten des angemeldeten Mandanten
        contextStandort.dtaMandant = PojoConverter.convertToDataGroup(dc.user.getBuckrParams(), DtaMandant.class);

        // Werte für die Kontrolle leeren
        resetEditFields(contextStandort);
        // Erweiterte Ansicht initial aus
        contextStandort.extended.setFalse();

        // Filtermodi initial leer
        contextStandort.cacheFilterModesList = new ArrayList<>();
        // Die Tabelle initial gefüllt
        initGebaeudeList(contextStandort);
        // prüfe, ob es Nutzertabellen gibt
        DtaTabellenSKey dtaTabellenSKey = new DtaTabellenSKey();
        // One search key object is reused for all three lookups; only key1 changes between them,
        // so the tenant part is set once.
        dtaTabellenSKey.manHH.copyFrom(contextStandort.dtaMandant.pKey);
        dtaTabellenSKey.key1.fromExternalString("GEB-X");
        // Each flag is true when the table cache holds at least one entry for the tenant and that
        // key1, e.g. a size of 0 for GEB-X leaves building info hidden.
        contextStandort.showGebaeudeInfo = dc.cacheManager.get(TabellenCache.class).size(dtaTabellenSKey) > 0;
        dtaTabellenSKey.key1.fromExternalString("ETA-X");
        contextStandort.showEtagenInfo = dc.cacheManager.get(TabellenCache.class).size(dtaTabellenSKey) > 0;
        dtaTabellenSKey.key1.fromExternalString("RAU-X");
        contextStandort.showRaumInfo = dc.cacheManager.get(TabellenCache.class).size(dtaTabellenSKey) > 0;
    }

    /**
     * Verarbeitet dialogliche Befehle
     */
    public boolean handleContext(String opecod, B2DataItem currentDataItem, Stack<B2DialogContext> contextStack) throws Exception {
        // Returning false lets other controllers handle the code when this dialog is not the
        // active context.
        if (!(contextStack.peek() instanceof ContextStandort)) return false;
        // eigener dialogueller Context
        ContextStandort context = (ContextStandort) contextStack.peek();

        // After a successful write, change or delete, the tree is rebuilt and the edit records are
        // re-derived from the selection, which a delete may have moved to a neighbour. On failure
        // nothing is reset, so the user's input and the field marked with 'X' stay visible.
        if (opecod.equals("IWRT") || opecod.equals("IUPD") || opecod.equals("IDEL")) {
            if (update(opecod, context)) {
                initGebaeudeList(context);
                resetEditFields(context);
            }
        } else if (opecod.equals("SHAL")) {
            // Selektion des 'Markieren' Icons - wenn alle markiert sind, d.h. die offenen Linien enthalten alle Gebaeude - dann alle offenen Linien schließen
            Map<String, DtaGebaeude> map = dc.cacheManager.get(GebaeudeCache.class).getAll(dc.user.getManHH(), context.cacheFilterModesList);
            // Only counts are compared: with 3 buildings and 3 open lines all lines close; with 2
            // of 3 open the set is cleared and refilled with all 3, so every building opens.
            if (context.openLinesGeb.size() == map.size()) context.openLinesGeb.clear();
            else {
                // sonst öffnen / markieren alle Linien
                context.openLinesGeb.clear();
                // The buildings come from the same filtered cache read as the tree, so only
                // visible buildings are opened.
                context.openLinesGeb.addAll(map.values());
            }

            // neu initialisieren
            initGebaeudeList(context);
        } else if (opecod.equals("GO")) {
            // The clicked item becomes the selection, and resetEditFields then prepares a new
            // record for the level below it, e.g. selecting a building prepares an empty floor
            // record.
            context.selectedItem = currentDataItem;
            // Reset aller Eingabefelder
            resetEditFields(context);
        } else if (opecod.equals("DRUC")) {
            /*
             * Stammdatenübersicht über das aktuelle Gebäude
             */
            // Mit-Infos standardmäßig nicht drucken
            B2DataElementBooleanItem mitInfo = new B2DataElementBooleanItem(false);
            // Both values are replaced in the two print branches below; the third branch returns
            // before they are used.
            String preViewTitel = "";
            B2LayoutDef layoutDef = null;

            // Printing works at two levels only: no selection prints the whole site, titled with
            // the tenant's building label, and a selected building prints that building, titled
            // with the tenant's floor label.
            if (context.selectedItem == null) {
                // Ausdruck auf Liegenschaftsebene
                preViewTitel = context.dtaMandant.data.bezeichnungGebaeude.getContent().trim();
                layoutDef = new LayoutStammStandort(null, context.extended.isTrue(), mitInfo);
            } else if (context.selectedItem instanceof DtaGebaeude) {
                // Ausdruck auf Gebäudeebene
                preViewTitel = context.dtaMandant.data.bezeichnungEtage.getContent().trim();
                layoutDef = new LayoutStammStandort((DtaGebaeude) context.selectedItem, context.extended.isTrue(), mitInfo);
            } else {
                // A selected floor or room ends here with a status message naming the tenant's
                // label for the building level, and the code still counts as handled.
                context.getWindow().setStatusText("Drucken nur auf " + context.dtaMandant.data.bezeichnungGebaeude.getContent().trim() + "-Ebene m\u00f6glich.");
                return true;
            }

            // infoExists is only reached at site or building level; for a floor or room the
            // method has already returned after setting the status text.
            if (infoExists(context.selectedItem, context.extended.isTrue())) {
                /*
                 * Nur Druckauswahlmenü anzeigen, wenn zusätzliche Auswahloptionen (nur Texte) vorhanden sind, bzw. uninteressant, wenn KEINE Mit-Infos
                 * darstellbar wären
                 */
                // zeige den Druckauswahl-Dialog
                ContextDruckAuswahl contextDruckAuswahl = new ContextDruckAuswahl();
                // The same mitInfo instance goes to both the print-selection dialog and the
                // layout, so a choice made in the dialog is held by the object the layout
                // received.
                contextDruckAuswahl.mitInfo = mitInfo;
                contextDruckAuswahl.preViewTitel = preViewTitel;
                contextDruckAuswahl.layoutDef = layoutDef;
                // The print-selection context is pushed over this dialog and takes over from here.
                context.getWindow().pushContext(contextDruckAuswahl);
            } else {
                // Ansonsten gleich den Druck starten
                new Preview().execute(null, preViewTitel, 1, 1, -1, layoutDef);
            }
        } else if (opecod.equals("IMOD")) {
            // Switches to change mode by copying the selected record into the edit record of its
            // own level. updateMode is what onKeyEvent checks before turning ESC into BACK.
            context.updateMode = true;
            if (context.selectedItem instanceof DtaGebaeude) {
                context.dtaGebaeude.copyFrom(context.selectedItem);
            } else if (context.selectedItem instanceof DtaEtage) {
                context.dtaEtage.copyFrom(context.selectedItem);
            } else if (context.selectedItem instanceof DtaRaum) {
                context.dtaRaum.copyFrom(context.selectedItem);
            }
            // In change mode the key is fixed, so the cursor goes to the description field.
            context.setFocusCandidateName("edtBezeichnung");
        } else if (opecod.equals("SHOW")) {
            // Öffne oder schließe die betroffene Zeile in der Tabelle
            if (currentDataItem instanceof DtaGebaeude) {
                // Toggles the building's row: present means open, so it is removed; absent means
                // closed, so it is added. Rooms have no rows to open and are ignored.
                if (context.openLinesGeb.contains(currentDataItem)) context.openLinesGeb.remove(currentDataItem);
                else context.openLinesGeb.add((DtaGebaeude) currentDataItem);
            } else if (currentDataItem instanceof DtaEtage) {
                // Floor rows toggle the same way, in their own set.
                if (context.openLinesEta.contains(currentDataItem)) context.openLinesEta.remove(currentDataItem);
                else context.openLinesEta.add((DtaEtage) currentDataItem);
            }
        } else if (opecod.equals("EXT")) {
            // Reset des gesamten Dialoges
            resetDialog(context);
            // The filter list gains EXTENDEDVIEW when extended is true and loses it otherwise, and
            // the rebuild below reads the caches through that list.
            if (context.extended.isTrue()) context.cacheFilterModesList.add(CacheFilterModes.EXTENDEDVIEW);
            else context.cacheFilterModesList.remove(CacheFilterModes.EXTENDEDVIEW);
            // Initialisiere neu
            initGebaeudeList(context);
        } else if (opecod.equals("BACK")) {
            // Der ABBRUCH-Button für das Editieren vorhandener Daten
            resetEditFields(context);
        } else if (opecod.equals("GTB") || opecod.equals("ETB") || opecod.equals("RTB")) {
            // öffne den Kontext zur Tabellenverwaltung
            ContextTabellen contextTabellen = new ContextTabellen();
            // All three table codes open the same table-maintenance context without parameters.
            context.getWindow().pushContext(contextTabellen);
        } else if (opecod.equals("BARCO")) {
            ContextBarcodes contextBarcodes = new ContextBarcodes();
            // Opens the barcode dialog as a new context over this one.
            context.getWindow().pushContext(contextBarcodes);
        } else if (opecod.equals("FILT")) {
            // Tabelle ist initial gefüllt, immer neu initialisieren
            initGebaeudeList(context);
            // After the rebuild, a selection that no longer appears in the filtered tree is
            // dropped. A building is looked up directly, a floor through its building and a room
            // through its building and floor, both fetched from the caches by key. Every miss
            // clears the selection in the scroll panel and the context, and resets the edit
            // records to building level.
            if (context.selectedItem != null) {
                DtaGebaeude checkSelectedGebaeude = null;
                // Prüfe, ob der selektierte Eintrag noch sichtbar ist
                if (context.selectedItem instanceof DtaGebaeude) {
                    // das selektierte Gebaeude selbst prüfen
                    checkSelectedGebaeude = (DtaGebaeude) context.selectedItem;
                    // Ist es in der Tabelle vorhanden?
                    if (!context.tableValues.containsKey(checkSelectedGebaeude)) {
                        // Wenn nicht - resette alle Edit-Felder
                        context.selectedItem = context.scrollPanel.setSelectedItem(null);
                        resetEditFields(context);
                    }
                } else if (context.selectedItem instanceof DtaEtage) {
                    // Suche zunächst das Gebaeude aus dem Cache heraus
                    checkSelectedGebaeude = dc.cacheManager.get(GebaeudeCache.class).get(((DtaEtage) context.selectedItem).pKey.gebaeudeKey);
                    if (checkSelectedGebaeude == null || !context.tableValues.containsKey(checkSelectedGebaeude)) {
                        // Wenn das Gebäude zur Etage nicht vorhanden ist, dann kann die Etage auch nicht in der Tabelle vorhanden sein
                        context.selectedItem = context.scrollPanel.setSelectedItem(null);
                        resetEditFields(context);
                    } else {
                        DtaEtage checkSelectedEtage = (DtaEtage) context.selectedItem;
                        // The floor must appear under its building in the rebuilt tree; a filter
                        // may keep the building but drop this floor.
                        if (checkSelectedEtage == null || !context.tableValues.get(checkSelectedGebaeude).containsKey(checkSelectedEtage)) {
                            context.selectedItem = context.scrollPanel.setSelectedItem(null);
                            resetEditFields(context);
                        }
                    }
                } else if (context.selectedItem instanceof DtaRaum) {
                    // Suche zunächst das Gebaeude aus dem Cache heraus
                    checkSelectedGebaeude = dc.cacheManager.get(GebaeudeCache.class).get(((DtaRaum) context.selectedItem).pKey.etageKey.gebaeudeKey);
                    if (!context.tableValues.containsKey(checkSelectedGebaeude)) {
                        // Wenn das Gebäude zum Raum nicht vorhanden ist, dann kann der Raum auch nicht in der Tabelle vorhanden sein
                        context.selectedItem = context.scrollPanel.setSelectedItem(null);
                        resetEditFields(context);
                    } else {
                        // Ist der Raum in der Tabelle vorhanden?
                        DtaEtage checkSelectedEtage = dc.cacheManager.get(EtageCache.class).get(((DtaRaum) context.selectedItem).pKey.etageKey);
                        if (checkSelectedEtage == null || !context.tableValues.get(checkSelectedGebaeude).containsKey(checkSelectedEtage)) {
                            context.selectedItem = context.scrollPanel.setSelectedItem(null);
                            resetEditFields(context);
                        } else {
                            // Last step: the room must appear in that floor's room list.
                            if (!context.tableValues.get(checkSelectedGebaeude).get(checkSelectedEtage).contains(context.selectedItem)) {
                                context.selectedItem = context.scrollPanel.setSelectedItem(null);
                                resetEditFields(context);
                            }
                        }
                    }
                }
            }
        } else {
            // Event wurde nicht behandelt
            return false;
        }

        // Every recognised code returns true here, including writes, changes and deletes that
        // failed.
        return true;
    }

    /**
     * After a CC or CCA action on this dialog (codes compared after trimming) the tree is rebuilt
     * and the dialog reset, collapsing all rows and clearing the selection.
     */
    public void afterExecute(B2Action action, B2DialogContext context) {
        if ((action.getActionCode().trim().equals("CC") || action.getActionCode().trim().equals("CCA")) && action.getContext() instanceof ContextStandort) {
            ContextStandort contextStandort = (ContextStandort) action.getContext();
            initGebaeudeList(contextStandort);
            resetDialog(contextStandort);
        }
    }

    /**
     * @param selectedItem entweder null oder ein DtaGebaeude
     */
    private boolean infoExists(B2DataItem selectedItem, boolean extended) {
        // Adds up the info-table entries for buildings (GEB), floors (ETA) and rooms (RAU); e.g. 0
        // + 2 + 0 = 2 gives true. Any other kind of item leaves the count at 0, which gives false.
        int anzahl = 0;

        // At site level the count runs over all keys, since the empty strings leave every key part
        // open.
        if (selectedItem == null) {
            // Nix selektiert, d.h. die komplette Liegenschaft darf gedruckt werden
            anzahl = CtrlTabellen.getCount(dc.con, dc.user.getMandantString(), dc.user.getBucKreisString(), "GEB", "", "", "", "", "", true, extended);
            anzahl += CtrlTabellen.getCount(dc.con, dc.user.getMandantString(), dc.user.getBucKreisString(), "ETA", "", "", "", "", "", true, extended);
            anzahl += CtrlTabellen.getCount(dc.con, dc.user.getMandantString(), dc.user.getBucKreisString(), "RAU", "", "", "", "", "", true, extended);
        } else if (selectedItem instanceof DtaGebaeude) {
            // At building level the building key is passed as the first key part of all three
            // counts.
            DtaGebaeude dtaGebaeude = (DtaGebaeude) selectedItem;
            // nur das gewählte Gebäude darf zur Abfrage der Info verwendet werden!
            anzahl = CtrlTabellen.getCount(dc.con, dc.user.getMandantString(), dc.user.getBucKreisString(), "GEB", dtaGebaeude.pKey.gebaeude.getContent(), "",
                    "", "", "", true, extended);
            anzahl += CtrlTabellen.getCount(dc.con, dc.user.getMandantString(), dc.user.getBucKreisString(), "ETA", dtaGebaeude.pKey.gebaeude.getContent(), "",
                    "", "", "", true, extended);
            anzahl += CtrlTabellen.getCount(dc.con, dc.user.getMandantString(), dc.user.getBucKreisString(), "RAU", dtaGebaeude.pKey.gebaeude.getContent(), "",
                    "", "", "", true, extended);
        }

        return anzahl > 0;
    }

    /**
     * Initialisiert die 3 EditFields ob für Gebäude, Etage, Raum und initialisiert deren DTAs
     */
    private void resetEditFields(ContextStandort context) {
        // All three records are cleared first, so only the ones the current level needs are
        // non-null, and update relies on this. A selected building gives a clone of it for changes
        // plus a new floor for writes; a floor gives a clone plus a new room; a room gives only
        // its clone.
        context.dtaGebaeude = null;
        context.dtaEtage = null;
        context.dtaRaum = null;
        context.updateMode = false;
        if (context.selectedItem == null) {
            context.dtaGebaeude = new DtaGebaeude();
            // A new building gets the logged-in user's tenant key, so an insert lands under that
            // tenant.
            context.dtaGebaeude.pKey.manHH.copyFrom(dc.user.getManHH());
            context.setFocusCandidateName("edtGebaeude");
        } else if (context.selectedItem instanceof DtaGebaeude) {
            // A clone is edited, so the object held in the selection and the tree keeps its values
            // until a change is saved.
            context.dtaGebaeude = (DtaGebaeude) context.selectedItem.clone();
            context.dtaEtage = new DtaEtage();
            // The whole building key is copied into the new floor's key, then its tenant part is
            // set again from the user.
            context.dtaEtage.pKey.gebaeudeKey.copyFrom(context.dtaGebaeude.pKey);
            context.dtaEtage.pKey.gebaeudeKey.manHH.copyFrom(dc.user.getManHH());
            context.setFocusCandidateName("edtEtage");
        } else if (context.selectedItem instanceof DtaEtage) {
            context.dtaEtage = (DtaEtage) context.selectedItem.clone();
            context.dtaRaum = new DtaRaum();
            context.dtaRaum.pKey.etageKey.copyFrom(context.dtaEtage.pKey);
            // The new room's key takes the floor key, which includes the building key, and its
            // tenant part is set from the user.
            context.dtaRaum.pKey.etageKey.gebaeudeKey.manHH.copyFrom(dc.user.getManHH());
            context.setFocusCandidateName("edtRaum");
        } else if (context.selectedItem instanceof DtaRaum) {
            // Rooms are the lowest level, so no child record is prepared and only change or delete
            // can follow.
            context.dtaRaum = (DtaRaum) context.selectedItem.clone();
            context.setFocusCandidateName("edtBezeichnung");
        }
    }

    /**
     * Collapses every row, clears the selection in the scroll panel and the context alike, then
     * resets the edit records to building level.
     */
    private void resetDialog(ContextStandort context) {
        context.openLinesGeb.clear();
        context.openLinesEta.clear();
        context.selectedItem = context.scrollPanel.setSelectedItem(null);
        resetEditFields(context);
    }

    /**
     * Führt die Aktion Write, Update oder Delete durch
     *
     * @return true, wenn die Aktion erfolgreich war
     */
    private boolean update(String opeCod, ContextStandort context) throws Exception {
        // This local dc takes the value from the DialogController singleton and hides the
        // inherited field inside this method.
        DialogController dc = DialogController.getInstance();
        // Valid pairs: no selection allows only IWRT of a building; a building allows IUPD or IDEL
        // of itself and IWRT of a floor; a floor does the same one level down; a room allows IUPD
        // or IDEL of itself. Any other pair reaches the final return false.
        if (context.selectedItem == null) {
            // aktuell in der ersten Auswahlzeile
            if (opeCod.equals("IWRT")) {
                GebaeudeCache cache = dc.cacheManager.get(GebaeudeCache.class);
                try {
                    // On success the cache's last message is shown and true lets handleContext
                    // rebuild and reset.
                    cache.insert(context.dtaGebaeude);
                    context.getWindow().setStatusText(cache.getLastMessage());
                    return true;
                } catch (Exception e) {
                    // On failure the key field is marked with attribute 'X' and the exception text
                    // is shown; false keeps the entered values.
                    context.dtaGebaeude.pKey.gebaeude.setFAttribut('X');
                    context.getWindow().setStatusText(e.getMessage());
                    return false;
                }
            }
        } else if (context.selectedItem instanceof DtaGebaeude) {
            GebaeudeCache cache = dc.cacheManager.get(GebaeudeCache.class);
            if (opeCod.equals("IUPD")) {
                try {
                    cache.update(context.dtaGebaeude);
                    context.getWindow().setStatusText(cache.getLastMessage());
                    return true;
                } catch (Exception e) {
                    // A failed change marks the description field, since the key is not edited in
                    // change mode.
                    context.dtaGebaeude.data.bezeichnung.setFAttribut('X');
                    context.getWindow().setStatusText(e.getMessage());
                    return false;
                }
            } else if (opeCod.equals("IDEL")) {
                try {
                    // The neighbour is found with the same filters as the table, before the
                    // delete: the next one if any, otherwise the previous one; if both are null
                    // the selection becomes null and the edit records fall back to building level.
                    DtaGebaeude selectedGebaeude = cache.getNext((DtaGebaeude) context.selectedItem, context.cacheFilterModesList);
                    if (selectedGebaeude == null) selectedGebaeude = cache.getPrev((DtaGebaeude) context.selectedItem, context.cacheFilterModesList);
                    cache.delete(((DtaGebaeude) context.selectedItem).pKey);
                    // The scroll panel's return value becomes the context selection, so both point
                    // to the same item.
                    context.selectedItem = context.scrollPanel.setSelectedItem(selectedGebaeude);
                    context.getWindow().setStatusText(cache.getLastMessage());
                    return true;
                } catch (Exception e) {
                    context.getWindow().setStatusText(e.getMessage());
                    return false;
                }
            } else if (opeCod.equals("IWRT")) {
                // With a building selected, a write inserts the prepared floor record, not the
                // building.
                EtageCache cacheEtage = dc.cacheManager.get(EtageCache.class);
                try {
                    cacheEtage.insert(context.dtaEtage);
                    context.getWindow().setStatusText(cacheEtage.getLastMessage());
                    return true;
                } catch (Exception e) {
                    // A failed floor insert marks the floor key field.
                    context.dtaEtage.pKey.etage.setFAttribut('X');
                    context.getWindow().setStatusText(e.getMessage());
                    return false;
                }
            }
        } else if (context.selectedItem instanceof DtaEtage) {
            EtageCache cache = dc.cacheManager.get(EtageCache.class);
            if (opeCod.equals("IUPD")) {
                try {
                    // Writes back the cloned floor record that IMOD filled.
                    cache.update(context.dtaEtage);
                    context.getWindow().setStatusText(cache.getLastMessage());
                    return true;
                } catch (Exception e) {
                    context.dtaEtage.data.bezeichnung.setFAttribut('X');
                    context.getWindow().setStatusText(e.getMessage());
                    return false;
                }
            } else if (opeCod.equals("IDEL")) {
                try {
                    // Same neighbour rule as for buildings, applied to floors under the current
                    // filters.
                    DtaEtage selectedEtage = cache.getNext((DtaEtage) context.selectedItem, context.cacheFilterModesList);
                    if (selectedEtage == null) selectedEtage = cache.getPrev((DtaEtage) context.selectedItem, context.cacheFilterModesList);
                    cache.delete(((DtaEtage) context.selectedItem).pKey);
                    context.selectedItem = context.scrollPanel.setSelectedItem(selectedEtage);
                    context.getWindow().setStatusText(cache.getLastMessage());
                    return true;
                } catch (Exception e) {
                    context.getWindow().setStatusText(e.getMessage());
                    return false;
                }
            } else if (opeCod.equals("IWRT")) {
                // With a floor selected, a write inserts the prepared room record.
                RaumCache cacheRaum = dc.cacheManager.get(RaumCache.class);
                try {
                    cacheRaum.insert(context.dtaRaum);
                    context.getWindow().setStatusText(cacheRaum.getLastMessage());
                    return true;
                } catch (Exception e) {
                    context.dtaRaum.pKey.raum.setFAttribut('X');
                    context.getWindow().setStatusText(e.getMessage());
                    return false;
                }
            }
        } else if (context.selectedItem instanceof DtaRaum) {
            RaumCache cache = dc.cacheManager.get(RaumCache.class);
            if (opeCod.equals("IUPD")) {
                try {
                    // Rooms can only be changed or deleted; a write with a room selected falls
                    // through to false.
                    cache.update(context.dtaRaum);
                    context.getWindow().setStatusText(cache.getLastMessage());
                    return true;
                } catch (Exception e) {
                    context.dtaRaum.data.bezeichnung.setFAttribut('X');
                    context.getWindow().setStatusText(e.getMessage());
                    return false;
                }
            } else if (opeCod.equals("IDEL")) {
                try {
                    // Same neighbour rule for rooms: next first, then previous, looked up before
                    // the delete.
                    DtaRaum selectedRaum = cache.getNext((DtaRaum) context.selectedItem, context.cacheFilterModesList);
                    if (selectedRaum == null) selectedRaum = cache.getPrev((DtaRaum) context.selectedItem, context.cacheFilterModesList);
                    cache.delete(((DtaRaum) context.selectedItem).pKey);
                    context.selectedItem = context.scrollPanel.setSelectedItem(selectedRaum);
                    context.getWindow().setStatusText(cache.getLastMessage());
                    return true;
                } catch (Exception e) {
                    context.getWindow().setStatusText(e.getMessage());
                    return false;
                }
            }
        }

        // Reached for every pair the branches above do not handle, e.g. IUPD with nothing
        // selected.
        return false;
    }

    //######################################################################################
    //#### PUBLIC STATIC: Update Methoden
    //######################################################################################

    /**
     * Führt ein INSERT/UPDATE/DELETE auf Gebäudeebene durch
     *
     * @param dta    Auf diesen Record wird das INSERT/UPDATE/DELETE angewendet
     * @param opCode Der Operationscode. Muss sein: IWRT für INSERT, IUPD für UPDATE, IDEL oder ADEL für DELETE
     */
    public static void update(DtaGebaeude dta, String opCode) {
        // Runs without a dialog and catches nothing, so whatever the cache throws reaches the
        // caller; any opCode other than IWRT, IUPD, IDEL or ADEL does nothing.
        GebaeudeCache cache = DialogController.getInstance().cacheManager.get(GebaeudeCache.class);

        if (opCode.equals("IWRT")) {
            cache.insert(dta);
        } else if (opCode.equals("IUPD")) {
            cache.update(dta);
        } else if (opCode.equals("IDEL") || opCode.equals("ADEL")) {
            // The delete gets the opCode as well as the key, so IDEL and ADEL reach the cache as
            // different calls.
            cache.delete(dta.pKey, opCode);
        }
    }

    /**
     * Führt ein INSERT/UPDATE/DELETE auf Etagenebene durch
     *
     * @param dta    Auf diesen Record wird das INSERT/UPDATE/DELETE angewendet
     * @param opCode Der Operationscode. Muss sein: IWRT für INSERT, IUPD für UPDATE, IDEL oder ADEL für DELETE
     */
    public static void update(DtaEtage dta, String opCode) {
        // Same dispatch as for buildings, on the floor cache.
        EtageCache cache = DialogController.getInstance().cacheManager.get(EtageCache.class);

        if (opCode.equals("IWRT")) {
            cache.insert(dta);
        } else if (opCode.equals("IUPD")) {
            cache.update(dta);
        } else if (opCode.equals("IDEL") || opCode.equals("ADEL")) {
            // As for buildings, the opCode is passed on with the key.
            cache.delete(dta.pKey, opCode);
        }
    }

    /**
     * Führt ein INSERT/UPDATE/DELETE auf Raumebene durch
     *
     * @param dta    Auf diesen Record wird das INSERT/UPDATE/DELETE angewendet
     * @param opCode Der Operationscode. Muss sein: IWRT für INSERT, IUPD für UPDATE, IDEL oder ADEL für DELETE
     */
    public static void update(DtaRaum dta, String opCode) {
        // Same dispatch on the room cache.
        RaumCache cache = DialogController.getInstance().cacheManager.get(RaumCache.class);

        if (opCode.equals("IWRT")) {
            cache.insert(dta);
        } else if (opCode.equals("IUPD")) {
            cache.update(dta);
        } else if (opCode.equals("IDEL") || opCode.equals("ADEL")) {
            // This delete passes only the key, so for rooms IDEL and ADEL make the same call.
            cache.delete(dta.pKey);
        }
    }

    @Override
    public boolean onKeyEvent(Stack<B2DialogContext> contextStack, KeyEvent e) {
        // Only unconsumed key presses are looked at; releases and typed events go straight to the
        // superclass.
        if (e.getID() == KeyEvent.KEY_PRESSED) {
            if (!e.isConsumed()) {
                if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    // ESCAPE im Änderungsmodus führt BACK aus
                    if (((ContextStandort) contextStack.peek()).updateMode) {
                        // A BACK action for the top context, with no data item, is added to the
                        // action queue and executed there.
                        B2ActionQueue.getInstance().addAndExecute(new B2Action(contextStack.peek(), "BACK", null));
                        // Consuming the event keeps later handlers from acting on the same ESC.
                        e.consume();
                        return true;
                    }
                }
            }
        }
        return super.onKeyEvent(contextStack, e);
    }

    /**
     * Initialisiert die Liste aller angezeigten Gebäude
     */
    private void initGebaeudeList(ContextStandort context) {
        // Erzeuge eine leere Tabelle mit einer Standard-Sortierung
        context.tableValues = new TreeMap<>(DtaGebaeudeComparator.getInstance(context.extended.isTrue()));
        // Ist Filtertext leer?
        if (context.filterText.isContentEmpty()) {
            // dann erstelle die komplette Tabelle mit allen Gebäuden, Etagen und Räumen
            for (DtaGebaeude dtaGebaeude : dc.cacheManager.get(GebaeudeCache.class).getAll(dc.user.getManHH(), context.cacheFilterModesList).values()) {
                // sortierte Liste aller Etagen vom Gebäude
                context.tableValues.put(dtaGebaeude, new TreeMap<>(DtaEtageComparator.getInstance(context.extended.isTrue())));
                // einfügen Etagen
                for (DtaEtage dtaEtage : dc.cacheManager.get(EtageCache.class).getAll(dtaGebaeude.pKey, dc.user.getBucKreisString(), context.cacheFilterModesList)
                        .values()) {
                    // unsortierte Liste aller Räume zur Etage
                    context.tableValues.get(dtaGebaeude).put(dtaEtage, new ArrayList<DtaRaum>());
                    // einfügen Räume
                    for (DtaRaum dtaRaum : dc.cacheManager.get(RaumCache.class).getAll(dtaEtage.pKey, dc.user.getBucKreisString(), context.cacheFilterModesList)
                            .values()) {
                        // Without filter text every building and every floor gets an entry, even
                        // with no children; floors are sorted by the floor comparator, while rooms
                        // keep the order in which the cache returns them.
                        context.tableValues.get(dtaGebaeude).get(dtaEtage).add(dtaRaum);
                    }
                }
            }
        } else {
            // Ansonten muss nach dem Filtertext gefiltert werden: nehme den Filtertext in Großbuchstaben
            String filter = context.filterText.getContent().trim().toUpperCase();
            // With filter text the whole hierarchy is still walked, and a matching floor or room
            // pulls in its parents as a path. E.g. filter "A1" matching only room key "A1-05"
            // gives its building, then its floor, then that one room.
            for (DtaGebaeude dtaGebaeude : dc.cacheManager.get(GebaeudeCache.class).getAll(dc.user.getManHH(), context.cacheFilterModesList).values()) {
                // A matching building gets an empty floor map; its floors and rooms are added only
                // if they match themselves.
                if (checkIsFilterText(filter, dtaGebaeude)) {
                    // hat den gleichen Filtertext im Gebäudekey oder der Bezeichnung
                    context.tableValues.put(dtaGebaeude, new TreeMap<>(DtaEtageComparator.getInstance(context.extended.isTrue())));
                }
                // einfügen Etagen
                for (DtaEtage dtaEtage : dc.cacheManager.get(EtageCache.class).getAll(dtaGebaeude.pKey, dc.user.getBucKreisString(), context.cacheFilterModesList).values()) {
                    // A matching floor gets an empty room list, so its rooms appear only if they
                    // match too.
                    if (checkIsFilterText(filter, dtaEtage)) {
                        // hat den gleichen Filtertext im Etagenkey oder der Bezeichnung
                        if (!context.tableValues.containsKey(dtaGebaeude))
                            context.tableValues.put(dtaGebaeude, new TreeMap<>(DtaEtageComparator.getInstance(context.extended.isTrue())));
                        // Each floor is visited once per building, so this put never replaces a
                        // room list already built for it.
                        context.tableValues.get(dtaGebaeude).put(dtaEtage, new ArrayList<DtaRaum>());
                    }
                    // einfügen Räume
                    for (DtaRaum dtaRaum : dc.cacheManager.get(RaumCache.class).getAll(dtaEtage.pKey, dc.user.getBucKreisString(), context.cacheFilterModesList).values()) {
                        // The filter was already trimmed and upper-cased once per rebuild, so each
                        // room only upper-cases its own texts.
                        if (checkIsFilterText(filter, dtaRaum)) {
                            // hat den gleichen Filtertext im Raumkey oder der Bezeichnung
                            if (!context.tableValues.containsKey(dtaGebaeude)) context.tableValues.put(dtaGebaeude,
                                    new TreeMap<>(DtaEtageComparator.getInstance(context.extended.isTrue())));
                            // These checks create missing parents first, so the add below always
                            // finds the building's map and the floor's list.
                            if (!context.tableValues.get(dtaGebaeude).containsKey(dtaEtage))
                                context.tableValues.get(dtaGebaeude).put(dtaEtage, new ArrayList<DtaRaum>());
                            context.tableValues.get(dtaGebaeude).get(dtaEtage).add(dtaRaum);
                        }
                    }
                }
            }
        }
    }

    /**
     * Prüft, ob der Filtertext im Gebäudekey oder der Bezeichnung vorhanden
     */
    private boolean checkIsFilterText(String filter, DtaGebaeude dtaGebaeude) {
        // Key and description are trimmed, upper-cased and joined with "|", then searched as a
        // substring, so the match ignores case. E.g. key "B1" and description "Lager" give
        // "B1|LAGER", and the filter "LAG" is found at index 3.
        StringBuffer cmpValue = new StringBuffer();
        cmpValue.append(dtaGebaeude.pKey.gebaeude.getContent().trim().toUpperCase());
        cmpValue.append("|");
        cmpValue.append(dtaGebaeude.data.bezeichnung.getContent().trim().toUpperCase());
        return cmpValue.indexOf(filter) >= 0;
    }

    /**
     * Prüft, ob der Filtertext im Etagenkey oder der Bezeichnung vorhanden
     */
    private boolean checkIsFilterText(String filter, DtaEtage dtaEtage) {
        // Same rule for floors: floor key and description joined with "|" and searched for the
        // filter text.
        StringBuffer cmpValue = new StringBuffer();
        cmpValue.append(dtaEtage.pKey.etage.getContent().trim().toUpperCase());
        cmpValue.append("|");
        cmpValue.append(dtaEtage.data.bezeichnung.getContent().trim().toUpperCase());
        return cmpValue.indexOf(filter) >= 0;
    }

    /**
     * Prüft, ob der Filtertext im Raumkey oder der Bezeichnung vorhanden
     */
    private boolean checkIsFilterText(String filter, DtaRaum dtaRaum) {
        // Same rule for rooms: room key and description joined with "|" and searched for the
        // filter text.
        StringBuffer cmpValue = new StringBuffer();
        cmpValue.append(dtaRaum.pKey.raum.getContent().trim().toUpperCase());
        cmpValue.append("|");
        cmpValue.append(dtaRaum.data.bezeichnung.getContent().trim().toUpperCase());
        return cmpValue.indexOf(filter) >= 0;
    }
}
