/*
 * Maintains main types (DtaHType) and their subtypes (DtaUType) in a dialog backed by HTypenCache
 * and UTypenCache. onInitContext prepares a fresh ContextTypen, and handleContext then dispatches
 * operation codes against the ContextTypen on top of the stack; afterExecute and onKeyEvent react
 * to finished actions and to Escape. The ContextTypen is the shared state: tableValues maps each
 * shown main type to its subtype list and is rebuilt by initTableValues after writes, filtering
 * and view toggles, while selectedItem decides in resetEditFields and update whether a new main
 * type, a main type plus a new subtype, or a subtype is edited. The static update overloads write
 * one record straight to a cache with no dialog involved.
 */
package de.ixnovo.Kai.client.typen;

import de.ixnovo.DataItems.B2DataElementBooleanItem;
import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.PojoConverter;
import de.ixnovo.Kai.cache.HTypenCache;
import de.ixnovo.Kai.cache.RubrikCache;
import de.ixnovo.Kai.cache.TabellenCache;
import de.ixnovo.Kai.cache.UTypenCache;
import de.ixnovo.Kai.cache.cacheFilter.CacheFilterModes;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.client.SubCtrl;
import de.ixnovo.Kai.client.druckAuswahlStammInfo.ContextDruckAuswahl;
import de.ixnovo.Kai.client.freeitemsdef.ContextFidQry;
import de.ixnovo.Kai.client.tabellen.ContextTabellen;
import de.ixnovo.Kai.client.tabellen.CtrlTabellen;
import de.ixnovo.Kai.data.DtaHType;
import de.ixnovo.Kai.data.DtaMandant;
import de.ixnovo.Kai.data.DtaRubrik;
import de.ixnovo.Kai.data.DtaTabellenSKey;
import de.ixnovo.Kai.data.DtaUType;
import de.ixnovo.Kai.print.layouts.LayoutStammTypen;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.utils.comparator.DtaHTypeComparator;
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
public class CtrlTypen extends SubCtrl {
	@Autowired private ServiceProvider serviceProvider;

    public CtrlTypen() {
        super(ContextTypen.class);
    }

    public void onInitContext(String opecod, B2DialogContext context, B2DialogContext newContext) throws ServiceException {
        ContextTypen contextTypen = (ContextTypen)newContext;
        // The mandant's pKey is used further down as the manHH of the table lookup key.
        contextTypen.dtaMandant = PojoConverter.convertToDataGroup(dc.user.getBuckrParams(), DtaMandant.class);        
        // Runs before tableValues exists and sets up the edit buffers according to whatever
        // selectedItem the new context holds.
        resetEditFields(contextTypen);
        
        contextTypen.extended.setFalse();

        // arraylist erzeugen
        contextTypen.cacheFilterModesList = new ArrayList<>();
        // Pseudo main type with a three-space key. initTableValues always puts it first into
        // tableValues with an empty subtype list, whatever the filter, and the same three-space
        // key is the default of the free-field query opened by IFID.
        contextTypen.globalType = new DtaHType();

        // Globale Freifelder
        contextTypen.globalType.pKey.manHH.copyFrom(dc.user.getManHH());
        contextTypen.globalType.pKey.haupttyp.setContent("   ");
        contextTypen.globalType.data.bezeichnung.setContent("Globale Freifelder");

        // Needs globalType and cacheFilterModesList from the steps above.
        initTableValues(contextTypen);

        DtaTabellenSKey dtaTabellenSKey = new DtaTabellenSKey();
        dtaTabellenSKey.manHH.copyFrom(contextTypen.dtaMandant.pKey);

        // One key object serves both lookups: key1 is overwritten after the first size call. Each
        // flag is true when TabellenCache holds at least one entry for this mandant under that
        // key.
        dtaTabellenSKey.key1.fromExternalString("TYP-X");
        contextTypen.showTypInfo = dc.cacheManager.get(TabellenCache.class).size(dtaTabellenSKey) > 0;
        dtaTabellenSKey.key1.fromExternalString("UTYP-X");
        contextTypen.showUTypInfo = dc.cacheManager.get(TabellenCache.class).size(dtaTabellenSKey) > 0;
    }

    public boolean handleContext(String opecod, B2DataItem currentDataItem, Stack<B2DialogContext> contextStack) throws Exception {

        // Returns false whenever the top context is not a ContextTypen or the code is not handled
        // here, and true after any handled code.
        if (contextStack.peek() instanceof ContextTypen) {
            ContextTypen context = (ContextTypen) contextStack.peek();

            // The table is rebuilt and the edit fields reset only when update reports success. On
            // failure the input stays in place so the field flagged with 'X' can be corrected.
            if (opecod.equals("IWRT") || opecod.equals("IUPD") || opecod.equals("IDEL")) {
                if(update(opecod, context)){
                    initTableValues(context);
                    resetEditFields(context);
                }
            } else if (opecod.equals("SHAL")) {
                // Toggles all lines at once. With 5 main types in the cache and 5 open lines,
                // everything closes; with 3 open, all 5 are opened. The count compares against
                // cache types under the current filter modes.
                Map<String, DtaHType> map = dc.cacheManager.get(HTypenCache.class).getAll(dc.user.getManHH(), context.cacheFilterModesList);
                if(context.openLines.size() == map.size()){
                    context.openLines.clear();
                }
                else{
                    context.openLines.clear();
                    context.openLines.addAll(map.values());
                }
            } else if(opecod.equals("GO")){
                // Selecting a row replaces the edit buffers with ones that match the new
                // selection.
                context.selectedItem = currentDataItem;
                resetEditFields(context);
            } else if (opecod.equals("IMOD")) {
                // copyFrom needs the buffer that resetEditFields created for the current
                // selection: dtaHType for a main type, dtaUType for a subtype.
                context.updateMode = true;
                if(context.selectedItem instanceof DtaHType) {
                    context.dtaHType.copyFrom(context.selectedItem);
                } else if(context.selectedItem instanceof DtaUType) {
                    context.dtaUType.copyFrom(context.selectedItem);
                }
                context.setFocusCandidateName("edtBezeichnung");
            } else if (opecod.equals("DRUC")) {
                // Starts false. The same object is handed to the layout and to the print-selection
                // context.
                B2DataElementBooleanItem mitInfo = new B2DataElementBooleanItem(false);
                String preViewTitel = "Typen";
                B2LayoutDef layoutDef = null;

                // Ordered like the screen table for the current extended mode. With no selection,
                // all of tableValues is printed; with a main type, only that type and its
                // subtypes. With a subtype selected, hM stays empty.
                TreeMap<DtaHType, List<DtaUType>> hM = new TreeMap<>(DtaHTypeComparator.getInstance(context.extended.isTrue()));
                if (context.selectedItem == null) {
                    hM = context.tableValues;
                } else if (context.selectedItem instanceof DtaHType) {
                    hM.put((DtaHType) context.selectedItem, context.tableValues.get(context.selectedItem));
                }

                layoutDef = new LayoutStammTypen(hM, context.selectedItem instanceof DtaHType, context.extended.isTrue(), mitInfo);
                // The print-selection context is pushed only when infoExists finds table entries.
                // A subtype selection always yields false there, so that case goes straight to the
                // preview.
                if (infoExists(context.selectedItem, context.extended.isTrue())) {
                    ContextDruckAuswahl contextDruckAuswahl = new ContextDruckAuswahl();
                    contextDruckAuswahl.mitInfo = mitInfo;
                    contextDruckAuswahl.preViewTitel = preViewTitel;
                    contextDruckAuswahl.layoutDef = layoutDef;

                    context.getWindow().pushContext(contextDruckAuswahl);
                } else {
                    new Preview().execute(null, preViewTitel, 1, 1, -1, layoutDef);
                }
            } else if (opecod.equals("SHOW")) {
                // Opens or closes the clicked main type. The cast assumes SHOW is raised only on
                // DtaHType rows.
                if(context.openLines.contains(currentDataItem)) {
                    context.openLines.remove(currentDataItem);
                } else {
                    context.openLines.add((DtaHType) currentDataItem);
                }
            } else if(opecod.equals("IFID") || opecod.equals("GOGO")) {
                // GOGO selects the clicked item first, while IFID uses the existing selection.
                if(opecod.equals("GOGO")) {
                    context.selectedItem = currentDataItem;
                }

                // With no selection, the query keeps the three-space main and subtype keys, which
                // are the global pseudo-type's key, and sorts by Name.
                ContextFidQry cfidQry = new ContextFidQry(dc);
                cfidQry.manHH.copyFrom(dc.user.getManHH());
                cfidQry.haupttyp.setContent("   ");
                cfidQry.untertyp.setContent("   ");
                cfidQry.sortText.setContent("Name");

                // Narrows the query to the selected main type, or to a subtype together with its
                // main type key.
                if(context.selectedItem instanceof DtaHType) {
                    cfidQry.haupttyp.copyFrom(((DtaHType)context.selectedItem).pKey.haupttyp);
                } else if(context.selectedItem instanceof DtaUType) {
                    cfidQry.haupttyp.copyFrom(((DtaUType)context.selectedItem).pKey.hauptTypeKey.haupttyp);
                    cfidQry.untertyp.copyFrom(((DtaUType)context.selectedItem).pKey.untertyp);
                }

                cfidQry.extended.copyFrom(context.extended);

                // Fills the query's open rubric lines with every rubric of the mandant under the
                // same filter modes as this dialog.
                Map<String, DtaRubrik> mRubrik = dc.cacheManager.get(RubrikCache.class).getAll(dc.user.getManHH(), context.cacheFilterModesList);
                cfidQry.openRubrikLines.addAll(mRubrik.values());

                // Pushed directly onto contextStack, whereas DRUC, TTB and UTB go through the
                // window's pushContext.
                contextStack.push(cfidQry);
            } else if(opecod.equals("EXT")) {
                // The selection and open lines are cleared first, because the table is rebuilt
                // below under another sort order and filter mode. EXTENDEDVIEW is added to the
                // filter list when extended is true and removed otherwise.
                resetDialog(context);
                if (context.extended.isTrue()) {
                    context.cacheFilterModesList.add(CacheFilterModes.EXTENDEDVIEW);
                } else {
                    context.cacheFilterModesList.remove(CacheFilterModes.EXTENDEDVIEW);
                }
                initTableValues(context);
            } else if(opecod.equals("BACK")) {
                // Discards edits and leaves update mode by rebuilding the buffers from the
                // unchanged selection.
                resetEditFields(context);
            } else if(opecod.equals("TTB") || opecod.equals("UTB")) {
                // TTB and UTB open the same tables context.
                ContextTabellen contextTabellen = new ContextTabellen();
                context.getWindow().pushContext(contextTabellen);
            } else if(opecod.equals("FILT")) {

                // Filter-Text beachten
                initTableValues(context);

                // After filtering, the selection may no longer be shown. For a subtype, its main
                // type is looked up in HTypenCache by hauptTypeKey so the presence check can use
                // it.
                if(context.selectedItem != null) {
                    DtaHType checkSelectedHType = null;
                    if (context.selectedItem instanceof DtaHType) {
                        checkSelectedHType = (DtaHType)context.selectedItem;
                    } else if (context.selectedItem instanceof DtaUType) {
                        checkSelectedHType = dc.cacheManager.get(HTypenCache.class).get(((DtaUType)context.selectedItem).pKey.hauptTypeKey);
                    }

                    // Wurde der aktuell selektierte HType entfernt?
                    if (!context.tableValues.containsKey(checkSelectedHType)) {
                        // The scroll panel's return value becomes the new selection, and the edit
                        // buffers then fall back to the no-selection state.
                        context.selectedItem = context.scrollPanel.setSelectedItem(null);
                        resetEditFields(context);
                    }
                    else if (context.selectedItem instanceof DtaUType) {
                        // Wurde der aktuell selektierte UType entfernt?
                        if (!context.tableValues.get(checkSelectedHType).contains(context.selectedItem)) {
                            // Example: a main type stays because another of its subtypes matches
                            // the filter, but the selected subtype does not match; only the
                            // subtype selection is dropped.
                            context.selectedItem = context.scrollPanel.setSelectedItem(null);
                            resetEditFields(context);
                        }
                    }
                }
            } else {
                return false;
            }

            return true;
        }

        return false;
    }

    public void afterExecute(B2Action action, B2DialogContext context) {
        // Action codes are trimmed before comparison. After CC or CCA on a ContextTypen, the table
        // is reread and the selection, open lines and edit buffers are reset.
        if(action.getActionCode().trim().equals("CC") || action.getActionCode().trim().equals("CCA")) {
            if (action.getContext() instanceof ContextTypen) {
                ContextTypen contextTypen = (ContextTypen) action.getContext();
                initTableValues(contextTypen);
                resetDialog(contextTypen);
            }
        }
    }


    /**
     * Adds the "TYP" and "UTYP" counts from CtrlTabellen.getCount. With no selection the counts
     * cover all main types; with a main type they are limited to its key. For any other selection
     * the count stays 0 and the result is false.
     */
    private boolean infoExists(B2DataItem selectedItem, boolean extended) {
        int anzahl = 0;

        if(selectedItem == null) {
            anzahl = CtrlTabellen.getCount(dc.con, dc.user.getMandantString(), dc.user.getBucKreisString(), "TYP", "", "",  "", "", "", true, extended);
            anzahl += CtrlTabellen.getCount(dc.con, dc.user.getMandantString(), dc.user.getBucKreisString(), "UTYP", "", "",  "", "", "", true, extended);
        } else if(selectedItem instanceof DtaHType) {
            DtaHType dtaHType = (DtaHType)selectedItem;

            anzahl = CtrlTabellen.getCount(dc.con, dc.user.getMandantString(), dc.user.getBucKreisString(), "TYP", dtaHType.pKey.haupttyp.getContent(), "",  "", "", "", true, extended);
            anzahl += CtrlTabellen.getCount(dc.con, dc.user.getMandantString(), dc.user.getBucKreisString(), "UTYP", dtaHType.pKey.haupttyp.getContent(), "",  "", "", "", true, extended);
        }

        return anzahl > 0;
    }

    /**
     * Both buffers are nulled first, so only the ones that match the selection exist afterwards.
     * No selection gives a new main type; a main type gives a clone of it plus an empty subtype; a
     * subtype gives a clone of it, and dtaHType stays null. Each case also sets the field that
     * gets focus.
     */
    private void resetEditFields(ContextTypen context) {
        context.dtaHType = null;
        context.dtaUType = null;
        context.updateMode = false;

        // raus aus dem haupttype
        if(context.selectedItem == null) {
            context.dtaHType = new DtaHType();
            context.dtaHType.pKey.manHH.copyFrom(dc.user.getManHH());
            context.setFocusCandidateName("edtHTyp");
        } else // im haupttype editieren
            if(context.selectedItem instanceof  DtaHType) {
            context.dtaHType = (DtaHType) context.selectedItem.clone();

            // leerer, neuer untertype zum eintragen
            context.dtaUType = new DtaUType();
            // The new subtype inherits the selected main type's key, and manHH is then set again
            // from the user.
            context.dtaUType.pKey.hauptTypeKey.copyFrom(context.dtaHType.pKey);
            context.dtaUType.pKey.hauptTypeKey.manHH.copyFrom(dc.user.getManHH());
            context.setFocusCandidateName("edtUTyp");
        } else // im untertype editieren
            if(context.selectedItem instanceof  DtaUType) {
            context.dtaUType = (DtaUType) context.selectedItem.clone();
            context.setFocusCandidateName("edtBezeichnung");
        }
    }

    /**
     * Leaves the dialog in the new-main-type state, with every line closed.
     */
    private void resetDialog(ContextTypen context) {
        context.openLines.clear();
        context.selectedItem = context.scrollPanel.setSelectedItem(null);
        resetEditFields(context);
    }

    /**
     * The selection and opcode choose the write. No selection with IWRT inserts a main type. A
     * main type with IUPD, IDEL or IWRT updates it, deletes it or inserts the new subtype. A
     * subtype with IUPD or IDEL updates or deletes it. Every other combination returns false, and
     * success returns true after the cache message is shown.
     */
    private boolean update(String opeCod, ContextTypen context) {
        DialogController dc = DialogController.getInstance();

        if (context.selectedItem == null)
        {
            if (opeCod.equals("IWRT"))
            {
                HTypenCache cache = dc.cacheManager.get(HTypenCache.class);
                try {
                    cache.insert(context.dtaHType);
                    context.getWindow().setStatusText(cache.getLastMessage());
                    return true;
                } catch (Exception e) {
                    // Marks the key field with 'X' so the failing entry is flagged, while the
                    // exception text goes to the status line.
                    context.dtaHType.pKey.haupttyp.setFAttribut('X');
                    context.getWindow().setStatusText(e.getMessage());
                    return false;
                }
            }
        }
        else // im haupttype editieren
            if(context.selectedItem instanceof  DtaHType) {

            HTypenCache cache = dc.cacheManager.get(HTypenCache.class);

            if (opeCod.equals("IUPD"))
            {
                try {
                    cache.update(context.dtaHType);
                    context.getWindow().setStatusText(cache.getLastMessage());
                    return true;
                } catch (Exception e) {
                    context.dtaHType.data.bezeichnung.setFAttribut('X');
                    context.getWindow().setStatusText(e.getMessage());
                    return false;
                }
            } else if (opeCod.equals("IDEL")) {
                try {
                    // The neighbour is found before the delete, while the item is still in the
                    // cache. Among A, B and C, deleting B selects C, and deleting C falls back to
                    // B; if neither exists, the selection becomes null.
                    DtaHType selectedHType = cache.getNext((DtaHType)context.selectedItem, context.cacheFilterModesList);
                    if(selectedHType == null) selectedHType = cache.getPrev((DtaHType)context.selectedItem, context.cacheFilterModesList);

                    cache.delete(((DtaHType)context.selectedItem).pKey);

                    context.selectedItem = context.scrollPanel.setSelectedItem(selectedHType);
                    context.getWindow().setStatusText(cache.getLastMessage());

                    return true;
                } catch (Exception e) {
                    context.getWindow().setStatusText(e.getMessage());
                    return false;
                }
            } else if (opeCod.equals("IWRT")) {
            // With a main type selected, IWRT writes the subtype buffer that resetEditFields
            // prepared under that main type.
            UTypenCache cacheUTyp = dc.cacheManager.get(UTypenCache.class);
                try {
                    cacheUTyp.insert(context.dtaUType);
                    context.getWindow().setStatusText(cacheUTyp.getLastMessage());
                    return true;
                } catch (Exception e) {
                    context.getWindow().setStatusText(e.getMessage());
                    context.dtaUType.pKey.untertyp.setFAttribut('X');
                    return false;
                }
            }
        } else
            if(context.selectedItem instanceof DtaUType) {
            UTypenCache cache = dc.cacheManager.get(UTypenCache.class);

                if (opeCod.equals("IUPD"))
                {
                    try {
                        cache.update(context.dtaUType);
                        context.getWindow().setStatusText(cache.getLastMessage());
                        return true;
                    } catch (Exception e) {
                        context.getWindow().setStatusText(e.getMessage());
                        context.dtaUType.data.bezeichnung.setFAttribut('X');
                        return false;
                    }
                }
                else if (opeCod.equals("IDEL")) {
                    try {
                        // Same neighbour rule as for main types, computed before the subtype
                        // leaves the cache.
                        DtaUType selectedUType = cache.getNext((DtaUType)context.selectedItem, context.cacheFilterModesList);
                        if(selectedUType == null) selectedUType = cache.getPrev((DtaUType)context.selectedItem, context.cacheFilterModesList);

                        cache.delete(((DtaUType)context.selectedItem).pKey);

                        context.selectedItem = context.scrollPanel.setSelectedItem(selectedUType);
                        context.getWindow().setStatusText(cache.getLastMessage());

                        return true;
                    } catch (Exception e) {
                        context.getWindow().setStatusText(e.getMessage());
                        return false;
                    }
                }
            }

        return false;
    }

    /**
     * Maps IWRT, IUPD and IDEL straight onto insert, update and delete. Any other code does
     * nothing, and no status text or table refresh follows.
     */
    public static void update(DtaHType dta, String opCode)
    {
        DialogController dc = DialogController.getInstance();
        HTypenCache cache = dc.cacheManager.get(HTypenCache.class);

            if (opCode.equals("IWRT"))
            {
                cache.insert(dta);
            }
            else if (opCode.equals("IUPD"))
            {
                cache.update(dta);
            }
            else if (opCode.equals("IDEL"))
            {
                cache.delete(dta.pKey);
            }
    }

    /**
     * Subtype counterpart of the method above, with the same mapping and no dialog side effects.
     */
    public static void update(DtaUType dta, String opCode)
    {
        DialogController dc = DialogController.getInstance();
        UTypenCache cache = dc.cacheManager.get(UTypenCache.class);

        if (opCode.equals("IWRT"))
        {
            cache.insert(dta);
        }
        else if (opCode.equals("IUPD"))
        {
            cache.update(dta);
        }
        else if (opCode.equals("IDEL"))
        {
            cache.delete(dta.pKey);
        }
    }
    
    @Override
    public boolean onKeyEvent(Stack<B2DialogContext> contextStack, KeyEvent e) {
        // Only an unconsumed key press of Escape in update mode is taken. It queues a BACK action
        // for the top context and consumes the event; every other case goes to the superclass. The
        // cast assumes the top context is a ContextTypen.
        if(e.getID() == KeyEvent.KEY_PRESSED && !e.isConsumed()) {
            if(e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                ContextTypen contextTypen = (ContextTypen) contextStack.peek();
                if(contextTypen.updateMode) {
                    B2ActionQueue.getInstance().addAndExecute(new B2Action(contextStack.peek(), "BACK", null));
                    e.consume();
                    return true;
                }
            }
        }

        return super.onKeyEvent(contextStack, e);
    }

    /**
     * Each call builds a new map whose comparator follows the current extended flag, so any
     * reference to the old tableValues no longer reflects the dialog.
     */
    private void initTableValues(ContextTypen contextTypen) {
        // evtl. geänderte Daten neu lesen
        contextTypen.tableValues = new TreeMap<>(DtaHTypeComparator.getInstance(contextTypen.extended.isTrue()));
        // Without a filter, every main type from the cache is listed with all its subtypes for the
        // user's BucKreis, after the global entry.
        if(contextTypen.filterText.isContentEmpty()){
            contextTypen.tableValues.put(contextTypen.globalType, new ArrayList<>());

            for(DtaHType dtaHType : dc.cacheManager.get(HTypenCache.class).getAll(dc.user.getManHH(), contextTypen.cacheFilterModesList).values()) {
                contextTypen.tableValues.put(dtaHType, new ArrayList<>());
                for(DtaUType dtaUType : dc.cacheManager.get(UTypenCache.class).getAll(dtaHType.pKey, dc.user.getBucKreisString(), contextTypen.cacheFilterModesList).values()) {
                    contextTypen.tableValues.get(dtaHType).add(dtaUType);
                }
            }
        }
        else{
            // Example with filter "ab": a main type whose text matches is listed but keeps only
            // its matching subtypes. A non-matching main type is added lazily, as soon as one of
            // its subtypes matches, and types with no match at all are left out.
            String filter = contextTypen.filterText.getContent().trim().toUpperCase();
            contextTypen.tableValues.put(contextTypen.globalType, new ArrayList<>());

            for(DtaHType dtaHType : dc.cacheManager.get(HTypenCache.class).getAll(dc.user.getManHH(), contextTypen.cacheFilterModesList).values()) {
                if(checkIsFilterText(filter, dtaHType)) {
                    contextTypen.tableValues.put(dtaHType, new ArrayList<>());
                }
                for(DtaUType dtaUType : dc.cacheManager.get(UTypenCache.class).getAll(dtaHType.pKey, dc.user.getBucKreisString(), contextTypen.cacheFilterModesList).values()) {
                    if (checkIsFilterText(filter, dtaUType)) {
                        if(!contextTypen.tableValues.containsKey(dtaHType)) {
                            contextTypen.tableValues.put(dtaHType, new ArrayList<>());
                        }
                        contextTypen.tableValues.get(dtaHType).add(dtaUType);
                    }
                }
            }
        }
    }

    /**
     * Joins the trimmed, uppercased key and description with "|" and does a substring search, so
     * key "K1" with description "Kasse" gives "K1|KASSE". A filter such as "1|K" therefore matches
     * across the separator.
     */
    private boolean checkIsFilterText(String filter, DtaHType dtaHType) {
        StringBuffer checkStr = new StringBuffer();
        checkStr.append(dtaHType.pKey.haupttyp.getContent().trim().toUpperCase());
        checkStr.append("|");
        checkStr.append(dtaHType.data.bezeichnung.getContent().trim().toUpperCase());

        return checkStr.indexOf(filter) >= 0;
    }

    /**
     * Same check for a subtype, using untertyp as the key.
     */
    private boolean checkIsFilterText(String filter, DtaUType dtaUType) {
        StringBuffer checkStr = new StringBuffer();
        checkStr.append(dtaUType.pKey.untertyp.getContent().trim().toUpperCase());
        checkStr.append("|");
        checkStr.append(dtaUType.data.bezeichnung.getContent().trim().toUpperCase());

        return checkStr.indexOf(filter) >= 0;
    }
}
