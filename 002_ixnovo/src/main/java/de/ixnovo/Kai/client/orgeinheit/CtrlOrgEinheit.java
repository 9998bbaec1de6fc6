/*
 * Maintains the dialog for organisational units and the areas under them. The context holds a
 * sorted map from each unit to its area list, rebuilt by initTableValues from OrgeinheitCache and
 * BereichCache using the extended-view flag, the filter-mode list and a free-text filter.
 * handleContext dispatches on operation codes to write through the caches, open or close rows,
 * print, switch views, filter or open the tables dialog. The selected row decides what the edit
 * objects hold, via resetEditFields. After a successful write or a CC/CCA action the map is
 * rebuilt before the edit fields are reset, so both read current cache data.
 */
package de.ixnovo.Kai.client.orgeinheit;

import de.ixnovo.DataItems.B2DataElementBooleanItem;
import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.PojoConverter;
import de.ixnovo.Kai.cache.BereichCache;
import de.ixnovo.Kai.cache.OrgeinheitCache;
import de.ixnovo.Kai.cache.TabellenCache;
import de.ixnovo.Kai.cache.cacheFilter.CacheFilterModes;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.client.SubCtrl;
import de.ixnovo.Kai.client.druckAuswahlStammInfo.ContextDruckAuswahl;
import de.ixnovo.Kai.client.tabellen.ContextTabellen;
import de.ixnovo.Kai.client.tabellen.CtrlTabellen;
import de.ixnovo.Kai.data.DtaBereich;
import de.ixnovo.Kai.data.DtaMandant;
import de.ixnovo.Kai.data.DtaOrgEinheit;
import de.ixnovo.Kai.data.DtaTabellenSKey;
import de.ixnovo.Kai.print.layouts.LayoutStammOrga;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.utils.comparator.DtaOrgEinheitComparator;
import de.ixnovo.ScreenItems2.B2Action;
import de.ixnovo.ScreenItems2.B2ActionQueue;
import de.ixnovo.ScreenItems2.B2DialogContext;
import de.ixnovo.javaPrint.B2LayoutDef;
import de.ixnovo.javaPrint.output.Preview;

import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.TreeMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CtrlOrgEinheit extends SubCtrl {
    
    @Autowired
    private ServiceProvider serviceProvider;
    
    public CtrlOrgEinheit() {
        // Hands the context class to SubCtrl; every method here casts dialog contexts to this
        // type.
        super(ContextOrgEinheit.class);
    }
    
    @Override
    public void onInitContext(
            String opecod,
            B2DialogContext oldContext,
            B2DialogContext newContext) throws ServiceException {
        ContextOrgEinheit context = (ContextOrgEinheit)newContext;
        
        context.dtaMandant = PojoConverter.convertToDataGroup(dc.user.getBuckrParams(), DtaMandant.class);
        resetEditFields(context);
        // The extended flag and the filter-mode list must exist before initTableValues, which
        // reads both to pick the comparator and the cache filters.
        context.extended.setFalse();
        context.cacheFilterModesList = new ArrayList<>();
        initTableValues(context);
        
        // Info-Dialog für Org.-Einheiten oder für Bereiche verfügbar
        DtaTabellenSKey dtaTabellenSKey = new DtaTabellenSKey();
        // One key object serves both lookups: manHH is set once here, and only key1 changes for
        // the second query.
        dtaTabellenSKey.manHH.copyFrom(context.dtaMandant.pKey);
        dtaTabellenSKey.key1.fromExternalString("ORGEINH-X");
        // The unit info flag is true when the TabellenCache holds at least one entry for this
        // client key with key1 "ORGEINH-X".
        context.showOrgEinheitInfo = dc.cacheManager
                .get(TabellenCache.class)
                .size(dtaTabellenSKey) > 0;
        dtaTabellenSKey.key1.fromExternalString("UEINH-X");
        context.showBereichInfo = dc.cacheManager
                .get(TabellenCache.class)
                .size(dtaTabellenSKey) > 0;
    }

    @Override
    public boolean handleContext(String opecod, B2DataItem currentDataItem, Stack<B2DialogContext> contextStack) throws Exception {
        // Only acts when this controller's context is on top of the stack; otherwise returns false
        // so another controller can take the action.
        if(contextStack.peek() instanceof ContextOrgEinheit) {
            // handle this context
            ContextOrgEinheit context = (ContextOrgEinheit)contextStack.peek();
            // The three write codes go through update(); the table is rebuilt and the edit fields
            // reset only on success, so after a failure the entered values and the field marked
            // with 'X' stay on screen.
            if(opecod.equals("IWRT") || opecod.equals("IUPD") || opecod.equals("IDEL")) {
                if(update(opecod, context)) {
                    initTableValues(context);
                    resetEditFields(context);
                }
            } else if(opecod.equals("SHAL")) {
                Map<String,DtaOrgEinheit> map = dc.cacheManager.get(OrgeinheitCache.class).getAll(dc.user.getManHH(), context.cacheFilterModesList);
                // Toggles every row: if the open count equals the number of units in the cache,
                // all rows are closed, otherwise all are opened. Example: 5 units with 3 open
                // opens all 5, and a second SHAL clears them. The count comes from the cache, not
                // from the filtered table.
                if(context.openLines.size() == map.size()) {
                    context.openLines.clear();
                } else {
                    context.openLines.clear();
                    context.openLines.addAll(map.values());
                }
            } else if(opecod.equals("GO")) {
                // Stores the clicked row as the selection and rebuilds the edit objects to match
                // it.
                context.selectedItem = currentDataItem;
                resetEditFields(context);
            } else if(opecod.equals("IMOD")) {
                // Update mode only copies the selected row's values into the existing edit object;
                // nothing is written until IUPD. With no selection only the flag is set.
                context.updateMode = true;
                if(context.selectedItem instanceof DtaOrgEinheit) {
                    context.dtaOrgEinheit.copyFrom(context.selectedItem);
                } else if(context.selectedItem instanceof DtaBereich) {
                    context.dtaBereich.copyFrom(context.selectedItem);
                }
                context.setFocusCandidateName("edtBezeichnung");
            } else if(opecod.equals("DRUC")) {
                // The same flag object goes to the layout and to the print-choice context, so a
                // value set in that dialog reaches the layout.
                B2DataElementBooleanItem mitInfo = new B2DataElementBooleanItem(false);

                String preViewTitel = "Org.-Einheiten";

                // With nothing selected this map is replaced by the whole table; with a unit
                // selected it holds just that unit and its area list.
                TreeMap<DtaOrgEinheit, List<DtaBereich>> hM = new TreeMap<>(DtaOrgEinheitComparator.getInstance(context.extended.isTrue()));
                if(context.selectedItem == null) {
                    hM = context.tableValues;
                } else if(context.selectedItem instanceof DtaOrgEinheit) {
                    hM.put((DtaOrgEinheit)context.selectedItem, context.tableValues.get(context.selectedItem));
                }

                B2LayoutDef layoutDef = new LayoutStammOrga(
                            hM
                            ,context.selectedItem instanceof DtaOrgEinheit
                            ,context.extended.isTrue()
                            ,mitInfo);

                // When matching info table entries exist, the print-choice dialog is pushed and
                // previews from there; otherwise the preview starts at once.
                if(infoExists(context.selectedItem, context.extended.isTrue())) {
                    ContextDruckAuswahl contextDruckAuswahl = new ContextDruckAuswahl();
                    contextDruckAuswahl.mitInfo = mitInfo;
                    contextDruckAuswahl.preViewTitel = preViewTitel;
                    contextDruckAuswahl.layoutDef = layoutDef;
                    context.getWindow().pushContext(contextDruckAuswahl);
                } else {
                    Preview preview = new Preview();
                    preview.execute(null
                            , preViewTitel
                            , 1
                            , 1
                            , -1
                            , layoutDef
                    );
                }
            } else if(opecod.equals("SHOW")) {
                // Opens or closes one row; the cast means the row must be a unit.
                if(context.openLines.contains(currentDataItem)) {
                    context.openLines.remove(currentDataItem);
                } else {
                    context.openLines.add((DtaOrgEinheit)currentDataItem);
                }
            } else if(opecod.equals("EXT")) {
                // Open rows and the selection are cleared before the view changes, since the
                // rebuilt table may hold different entries.
                resetDialog(context);

                // Mirrors the extended flag into the filter-mode list that both caches get.
                // Removing an absent mode does nothing.
                if(context.extended.isTrue()) {
                    context.cacheFilterModesList.add(CacheFilterModes.EXTENDEDVIEW);
                } else {
                    context.cacheFilterModesList.remove(CacheFilterModes.EXTENDEDVIEW);
                }

                initTableValues(context);
            } else if(opecod.equals("BACK")) {
                // Leaves update mode without writing; onKeyEvent sends this code on Escape.
                context.updateMode = false;
            } else if(opecod.equals("OTB") || opecod.equals("BTB")) {
                // Tabellen
                ContextTabellen contextTabellen = new ContextTabellen();
                // Both codes open the tables dialog on top of this one.
                context.getWindow().pushContext(contextTabellen);
            } else if(opecod.equals("FILT")) {
                // Rebuilds the filtered table first, then checks whether the selection is still
                // visible in it.
                initTableValues(context);

                // prüfen, ob die aktuelle Zeile noch vorhanden ist
                if(context.selectedItem != null) {
                    DtaOrgEinheit checkSelectedOrgEinheit = null;

                    if(context.selectedItem instanceof DtaOrgEinheit) {
                        checkSelectedOrgEinheit = (DtaOrgEinheit) context.selectedItem;
                    } else if(context.selectedItem instanceof DtaBereich) {
                        // For a selected area, its parent unit is looked up through the unit key
                        // stored in the area's key.
                        checkSelectedOrgEinheit = dc.cacheManager
                                .get(OrgeinheitCache.class)
                                .get(((DtaBereich) context.selectedItem).pKey.orgEinheitKey);
                    }

                    // A selection whose unit is no longer in the table is cleared. A selected area
                    // whose unit remains is cleared only if the area itself was filtered out.
                    if(!context.tableValues.containsKey(checkSelectedOrgEinheit)) {
                        context.selectedItem = context.scrollPanel.setSelectedItem(null);
                        resetEditFields(context);
                    } else if(context.selectedItem instanceof DtaBereich) {
                        if (!context.tableValues.get(checkSelectedOrgEinheit).contains(context.selectedItem)) {
                            context.selectedItem = context.scrollPanel.setSelectedItem(null);
                            resetEditFields(context);
                        }
                    }
                }
            } else {
                // Unknown codes are left to other handlers.
                return false;
            }
            
            // handled
            return true;
        }
        
        // not handled
        return false;
    }
    
    @Override
    public void afterExecute(B2Action action, B2DialogContext context) {
        // Codes are trimmed before comparing. For CC or CCA on this dialog the table is reloaded,
        // then open rows, selection and edit fields are reset.
        if((action.getActionCode().trim().equals("CC") || action.getActionCode().trim().equals("CCA")) 
                && action.getContext() instanceof ContextOrgEinheit) {
            ContextOrgEinheit contextOrgEinheit = (ContextOrgEinheit)action.getContext();
            initTableValues(contextOrgEinheit);
            resetDialog(contextOrgEinheit);
        }
    }
    
    /**
     * Sums CtrlTabellen.getCount for "ORGEINH" and "UEINH". With no selection the unit argument is
     * empty; with a unit selected it is that unit's key. For a selected area the count stays 0, so
     * the result is false.
     */
    private boolean infoExists(B2DataItem selectedItem, boolean extended) {
        int anzahl = 0;
        if(selectedItem == null) {
            anzahl = CtrlTabellen.getCount(dc.con
                ,dc.user.getMandantString()
                ,dc.user.getBucKreisString()
                ,"ORGEINH"
                ,""
                ,""
                ,""
                ,""
                ,""
                ,true
                ,extended);
            anzahl += CtrlTabellen.getCount(dc.con
                ,dc.user.getMandantString()
                ,dc.user.getBucKreisString()
                ,"UEINH"
                ,""
                ,""
                ,""
                ,""
                ,""
                ,true
                ,extended);
        } else if(selectedItem instanceof DtaOrgEinheit) {
            DtaOrgEinheit dtaOrgEinheit = (DtaOrgEinheit)selectedItem;
            anzahl = CtrlTabellen.getCount(dc.con
                , dc.user.getMandantString()
                , dc.user.getBucKreisString()
                , "ORGEINH"
                , dtaOrgEinheit.pKey.orgeinheit.getContent()
                , ""
                , ""
                , ""
                , ""
                , true
                , extended);
            anzahl += CtrlTabellen.getCount(dc.con
                , dc.user.getMandantString()
                , dc.user.getBucKreisString()
                , "UEINH"
                , dtaOrgEinheit.pKey.orgeinheit.getContent()
                , ""
                , ""
                , ""
                , ""
                , true
                , extended);
        }

        return anzahl > 0;
    }
    
    private void resetEditFields(ContextOrgEinheit context) {
        // Both edit objects are cleared first. When an area is selected, dtaOrgEinheit stays null
        // and the write paths use only dtaBereich.
        context.dtaOrgEinheit = null;
        context.dtaBereich = null;
        context.updateMode = false;
        if(context.selectedItem == null) {
            // allow only creating new org einheiten
            context.dtaOrgEinheit = new DtaOrgEinheit();
            context.dtaOrgEinheit.pKey.manHH.copyFrom(dc.user.getManHH());
            context.setFocusCandidateName("edtOrgeinheit");
        } else if(context.selectedItem instanceof DtaOrgEinheit) {
            // allow only creating new bereiche
            context.dtaOrgEinheit = (DtaOrgEinheit)context.selectedItem.clone();
            context.dtaBereich = new DtaBereich();
            // The new area takes the whole unit key first; the next line then sets manHH to the
            // user's value. In the reverse order the copy would overwrite it.
            context.dtaBereich.pKey.orgEinheitKey.copyFrom(context.dtaOrgEinheit.pKey);
            context.dtaBereich.pKey.orgEinheitKey.manHH.copyFrom(dc.user.getManHH());
            context.setFocusCandidateName("edtUEinheit");
        } else if(context.selectedItem instanceof DtaBereich) {
            // update bereich
            context.dtaBereich = (DtaBereich)context.selectedItem.clone();
            context.setFocusCandidateName("edtBezeichnung");
        }
    }
    
    private void resetDialog(ContextOrgEinheit context) {
        context.openLines.clear();
        // setSelectedItem returns the item it ends up selecting, which is stored back as the
        // selection.
        context.selectedItem = context.scrollPanel.setSelectedItem(null);
        resetEditFields(context);
    }
    
    /**
     * Returns true only when a cache write ran without an exception. The selection picks the
     * target: none inserts a unit, a unit allows IUPD, IDEL or inserting an area (IWRT), and an
     * area allows IUPD or IDEL.
     */
    private boolean update(String opeCod, ContextOrgEinheit context) {
        boolean handled = false;
        // Uses the singleton controller in a local that shadows the field of the same name.
        DialogController dc = DialogController.getInstance();
        if(context.selectedItem == null) {
            // insert OE
            if(opeCod.equals("IWRT")) {
                OrgeinheitCache cache = dc.cacheManager.get(OrgeinheitCache.class);
                try {
                    cache.insert(context.dtaOrgEinheit);
                    context.getWindow().setStatusText(cache.getLastMessage());
                    handled = true;
                } catch (Exception e) {
                    // On failure the key field gets attribute 'X' and the exception text goes to
                    // the status line.
                    context.dtaOrgEinheit.pKey.orgeinheit.setFAttribut('X');
                    context.getWindow().setStatusText(e.getMessage());
                }
            }
        } else if(context.selectedItem instanceof DtaOrgEinheit) {
            // update or delete OE, insert bereich
            OrgeinheitCache cache = dc.cacheManager.get(OrgeinheitCache.class);
            if(opeCod.equals("IUPD")) {
                try {
                    cache.update(context.dtaOrgEinheit);
                    context.getWindow().setStatusText(cache.getLastMessage());
                    handled = true;
                } catch (Exception e) {
                    // A failed unit update marks the description field instead of the key.
                    context.dtaOrgEinheit.data.bezeichnung.setFAttribut('X');
                    context.getWindow().setStatusText(e.getMessage());
                }
            } else if(opeCod.equals("IDEL")) {
                try {
                    // The neighbour is found before the delete, trying next then previous; if
                    // neither exists the value is null and the selection is cleared.
                    DtaOrgEinheit selectedOrgEinheit = cache.getNext((DtaOrgEinheit)context.selectedItem, context.cacheFilterModesList);
                    if(selectedOrgEinheit == null) {
                        selectedOrgEinheit = cache.getPrev((DtaOrgEinheit)context.selectedItem, context.cacheFilterModesList);
                    }
                    
                    cache.delete(((DtaOrgEinheit)context.selectedItem).pKey);
                    
                    // The neighbour found above becomes the new selection in the panel and in the
                    // context.
                    context.selectedItem = context.scrollPanel.setSelectedItem(selectedOrgEinheit);
                    context.getWindow().setStatusText(cache.getLastMessage());
                    handled = true;
                } catch (Exception e) {
                    context.getWindow().setStatusText(e.getMessage());
                }
            } else if(opeCod.equals("IWRT")) {
                // insert bereich
                BereichCache cacheBereich = dc.cacheManager.get(BereichCache.class);
                try {
                    cacheBereich.insert(context.dtaBereich);
                    context.getWindow().setStatusText(cacheBereich.getLastMessage());
                    handled = true;
                } catch (Exception e) {
                    // A failed area insert marks the area key field.
                    context.dtaBereich.pKey.bereich.setFAttribut('X');
                    context.getWindow().setStatusText(e.getMessage());
                }
            }
        } else if(context.selectedItem instanceof DtaBereich) {
            // update or delete bereich
            BereichCache cache = dc.cacheManager.get(BereichCache.class);
            if(opeCod.equals("IUPD")) {
                try {
                    cache.update(context.dtaBereich);
                    context.getWindow().setStatusText(cache.getLastMessage());
                    handled = true;
                } catch (Exception e) {
                    context.dtaBereich.data.bezeichnung.setFAttribut('X');
                    context.getWindow().setStatusText(e.getMessage());
                }
            } else if(opeCod.equals("IDEL")) {
                try {
                    // Same neighbour-then-delete order as for units, using the area cache.
                    DtaBereich selectedBereich = cache.getNext((DtaBereich)context.selectedItem, context.cacheFilterModesList);
                    if(selectedBereich == null) {
                        selectedBereich = cache.getPrev((DtaBereich)context.selectedItem, context.cacheFilterModesList);
                    }
                    
                    cache.delete(((DtaBereich)context.selectedItem).pKey);

                    context.selectedItem = context.scrollPanel.setSelectedItem(selectedBereich);
                    context.getWindow().setStatusText(cache.getLastMessage());
                    handled = true;
                } catch (Exception e) {
                    context.getWindow().setStatusText(e.getMessage());
                }
            }
        }
        
        return handled;
    }
    
    /**
     * Writes a unit with no status text or field marking; exceptions reach the caller. ADEL is
     * handled like IDEL, but the code is passed on to delete. Other codes do nothing.
     */
    public static void update(DtaOrgEinheit dta, String opCode) {
        OrgeinheitCache cache = DialogController.getInstance().cacheManager.get(OrgeinheitCache.class);
        if(opCode.equals("IWRT")) {
            cache.insert(dta);
        } else if(opCode.equals("IUPD")) {
            cache.update(dta);
        } else if(opCode.equals("IDEL") || opCode.equals("ADEL")) {
            cache.delete(dta.pKey, opCode);
        }
    }
    
    /**
     * Same as the unit version for areas, except delete gets only the key.
     */
    public static void update(DtaBereich dta, String opCode) {
        BereichCache cache = DialogController.getInstance().cacheManager.get(BereichCache.class);
        if(opCode.equals("IWRT")) {
            cache.insert(dta);
        } else if(opCode.equals("IUPD")) {
            cache.update(dta);
        } else if(opCode.equals("IDEL") || opCode.equals("ADEL")) {
            cache.delete(dta.pKey);
        }
    }
    
    @Override
    public boolean onKeyEvent(Stack<B2DialogContext> contextStack, KeyEvent e) {
        // Escape during update mode queues BACK for this context and consumes the event; otherwise
        // SubCtrl handles it. The cast assumes this dialog's context is on top.
        if (e.getID() == KeyEvent.KEY_PRESSED && !e.isConsumed() && e.getKeyCode() == KeyEvent.VK_ESCAPE
                && ((ContextOrgEinheit)contextStack.peek()).updateMode) {
            B2ActionQueue.getInstance().addAndExecute(new B2Action(contextStack.peek(), "BACK", null));
            e.consume();
            return true;
        }
        return super.onKeyEvent(contextStack, e);
    }

    private void initTableValues(ContextOrgEinheit contextOrgEinheit) {
        // Each call builds a new map whose comparator depends on the extended flag, so entries
        // always follow the current view's order.
        contextOrgEinheit.tableValues = new TreeMap<>(DtaOrgEinheitComparator.getInstance(contextOrgEinheit.extended.isTrue()));
        if (contextOrgEinheit.filterText.isContentEmpty()) {
            // Without a filter every unit from the cache appears, with all its areas, even when
            // its list is empty.
            for (DtaOrgEinheit dtaOrgEinheit : dc.cacheManager.get(OrgeinheitCache.class).getAll(dc.user.getManHH(), contextOrgEinheit.cacheFilterModesList).values()) {

                contextOrgEinheit.tableValues.put(dtaOrgEinheit, new ArrayList<>());
                for (DtaBereich dtaBereich : dc.cacheManager.get(BereichCache.class).getAll(dtaOrgEinheit.pKey, dc.user.getBucKreisString(), contextOrgEinheit.cacheFilterModesList).values()) {
                    contextOrgEinheit.tableValues.get(dtaOrgEinheit).add(dtaBereich);
                }
            }
        } else {
            // The filter is trimmed and upper-cased to match the upper-cased text it is compared
            // with.
            String filter = contextOrgEinheit.filterText.getContent().trim().toUpperCase();
            for (DtaOrgEinheit dtaOrgEinheit : dc.cacheManager.get(OrgeinheitCache.class).getAll(dc.user.getManHH(), contextOrgEinheit.cacheFilterModesList).values()) {

                // A unit whose own text matches is added with an empty list, and only its matching
                // areas are added to it.
                if (checkIsFilterText(filter, dtaOrgEinheit))
                    contextOrgEinheit.tableValues.put(dtaOrgEinheit, new ArrayList<>());

                for (DtaBereich dtaBereich : dc.cacheManager.get(BereichCache.class).getAll(dtaOrgEinheit.pKey, dc.user.getBucKreisString(), contextOrgEinheit.cacheFilterModesList).values()) {
                    if (checkIsFilterText(filter, dtaBereich)) {
                        // A unit that does not match is still added when one of its areas matches.
                        // Example: filter "ab" becomes "AB"; a unit "X1|LAGER" fails, area
                        // "AB2|BÜRO" matches, so X1 is listed with only AB2.
                        if (!contextOrgEinheit.tableValues.containsKey(dtaOrgEinheit))
                            contextOrgEinheit.tableValues.put(dtaOrgEinheit, new ArrayList<>());

                        contextOrgEinheit.tableValues.get(dtaOrgEinheit).add(dtaBereich);
                    }
                }
            }
        }
    }

    /**
     * Builds key, "|" and description in upper case and tests for a substring. Example:
     * "A1|VERWALTUNG" matches "VERW" but not "1V", because the separator blocks matches across the
     * two parts.
     */
    private boolean checkIsFilterText(String filter, DtaOrgEinheit dtaOrgEinheit) {
        StringBuffer checkStr = new StringBuffer();
        checkStr.append(dtaOrgEinheit.pKey.orgeinheit.getContent().trim().toUpperCase());
        checkStr.append("|");
        checkStr.append(dtaOrgEinheit.data.bezeichnung.getContent().trim().toUpperCase());
        return checkStr.indexOf(filter) >= 0;
    }

    /**
     * Same test as for units, using the area key and its description.
     */
    private boolean checkIsFilterText(String filter, DtaBereich dtaBereich) {
        StringBuffer checkStr = new StringBuffer();
        checkStr.append(dtaBereich.pKey.bereich.getContent().trim().toUpperCase());
        checkStr.append("|");
        checkStr.append(dtaBereich.data.bezeichnung.getContent().trim().toUpperCase());
        return checkStr.indexOf(filter) >= 0;
    }
}
