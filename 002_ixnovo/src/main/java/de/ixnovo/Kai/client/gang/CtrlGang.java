/*
 * Drives the inventory-gang dialogs as a Spring component: onInitContext fills each newly opened
 * context from the logged-in user and from the context it replaces, and handleContext dispatches
 * operation codes by the type of the context on top of the stack, editing, printing, pushing or
 * popping contexts. Gang records and their room lists are read and written through the caches of
 * the cache manager, and update validates an edited gang before it inserts, updates or deletes it.
 * The location tree of buildings, floors and rooms in the gang editor is built on demand by
 * getRaumAuswahl and memoized per context in standorteMap. Selection state lives in the context's
 * selectedStandorte list, which getStandortStatus reads and selectStandort changes, while count
 * lists are printed through a progress bar that calls the static druckeZaehlliste.
 */
package de.ixnovo.Kai.client.gang;

import de.ixnovo.Basics.B2ProgressBar;
import de.ixnovo.DataItems.B2DataElementBooleanItem;
import de.ixnovo.DataItems.B2DataElementItem;
import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.PojoConverter;
import de.ixnovo.Kai.cache.AbiBereichCache;
import de.ixnovo.Kai.cache.AbiStammCache;
import de.ixnovo.Kai.cache.CacheManager;
import de.ixnovo.Kai.cache.EtageCache;
import de.ixnovo.Kai.cache.GangCache;
import de.ixnovo.Kai.cache.GebaeudeCache;
import de.ixnovo.Kai.cache.KeyConverter;
import de.ixnovo.Kai.cache.RaumCache;
import de.ixnovo.Kai.cache.RaumListeCache;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.client.KaiClient;
import de.ixnovo.Kai.client.SubCtrl;
import de.ixnovo.Kai.client.abi.ContextAbiStatistik;
import de.ixnovo.Kai.client.abi.ContextRaumSelect;
import de.ixnovo.Kai.client.anmeld.ContextAnmeld;
import de.ixnovo.Kai.client.anmeld.ContextSync;
import de.ixnovo.Kai.client.barcodes.ContextBarcodes;
import de.ixnovo.Kai.client.select.ContextSelect;
import de.ixnovo.Kai.data.CacheableData;
import de.ixnovo.Kai.data.DtaAbiBereich;
import de.ixnovo.Kai.data.DtaAbiStamm;
import de.ixnovo.Kai.data.DtaEtage;
import de.ixnovo.Kai.data.DtaEtagePKey;
import de.ixnovo.Kai.data.DtaGang;
import de.ixnovo.Kai.data.DtaGangData;
import de.ixnovo.Kai.data.DtaGangPKey;
import de.ixnovo.Kai.data.DtaGebaeude;
import de.ixnovo.Kai.data.DtaGebaeudePKey;
import de.ixnovo.Kai.data.DtaMandant;
import de.ixnovo.Kai.data.DtaMandantPKey;
import de.ixnovo.Kai.data.DtaRaum;
import de.ixnovo.Kai.data.DtaRaumListe;
import de.ixnovo.Kai.data.DtaResID;
import de.ixnovo.Kai.formatter.IInvNumFormatter;
import de.ixnovo.Kai.formatter.InvNumFormatterFactory;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.print.layouts.LayoutKontrollblatt;
import de.ixnovo.Kai.print.layouts.LayoutPersonalZeitplan;
import de.ixnovo.Kai.print.layouts.LayoutZaehlliste;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.shared.enumeration.ManBuckrMode;
import de.ixnovo.ScreenItems2.B2DialogContext;
import de.ixnovo.halloServer.B2Connection;
import de.ixnovo.halloServer.messages.B3MessageQryRequest;
import de.ixnovo.halloServer.messages.B3MessageQryResponse;
import de.ixnovo.javaPrint.output.Preview;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.TreeMap;

import javax.swing.JOptionPane;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Controller des Inventur-Ganges.
 */
@Component
public class CtrlGang extends SubCtrl {
    
    /**
     * Injected by Spring and used for the mandant, permission and control-number services below.
     * The static methods getAvailableResID and druckeZaehlliste cannot reach it and get what they
     * need through their parameters instead.
     */
    @Autowired
    private ServiceProvider serviceProvider;

    /**
     * Konstruktor
     */
    public CtrlGang() {
        // Hands the superclass the six gang dialog context classes. onInitContext branches on five
        // of them, while ContextGangStatus is created directly in the ISTA branch of handleContext
        // and kept inside the query context rather than pushed.
        super(de.ixnovo.Kai.client.gang.ContextGangQry.class, de.ixnovo.Kai.client.gang.ContextGang.class,
                de.ixnovo.Kai.client.gang.ContextGangSelect.class,
                de.ixnovo.Kai.client.gang.ContextGangRaum.class,
                de.ixnovo.Kai.client.gang.ContextDruckAuswahl.class,
                de.ixnovo.Kai.client.gang.ContextGangStatus.class);
    }

    /**
     * Context initialisieren
     */
    public void onInitContext(
            String opecod,
            B2DialogContext oldContext,
            B2DialogContext newContext
    ) throws ServiceException {
        // Each branch prepares one kind of freshly opened context, and the oldContext checks
        // decide which values can be carried over; a context opened from anywhere else keeps only
        // what the user and the caches supply.
        if (newContext instanceof ContextGangQry) {
            ContextGangQry contextGangRaum = (ContextGangQry)newContext;
            // True only when the user's haushalt renders exactly as the string "0000"; ContextGang
            // gets the same flag in its own branch below.
            contextGangRaum.isBK0000 = dc.user.getManHH().haushalt.toString().equals("0000");
            // Converts the user's buchungskreis parameters into a DtaMandant, whose labels
            // getRaumAuswahl later needs for buildings, floors and rooms that no longer exist.
            contextGangRaum.dtaMandant = PojoConverter.convertToDataGroup(dc.user.getBuckrParams(), DtaMandant.class);
        }
        else if (newContext instanceof ContextGangRaum) {
            ContextGangRaum contextGangRaum = (ContextGangRaum) newContext;
            contextGangRaum.dtaMandant = PojoConverter.convertToDataGroup(dc.user.getBuckrParams(), DtaMandant.class);
        }
        else if (newContext instanceof ContextGangSelect) {
            ContextGangSelect contextGangSelect = (ContextGangSelect) newContext;
            // After login both the user and the resource id are taken over; the id is parsed from
            // its external string form, and updateGaenge filters the gang list by it.
            if (oldContext instanceof ContextAnmeld) {
                ContextAnmeld contextAnmeld = (ContextAnmeld) oldContext;
                contextGangSelect.user = contextAnmeld.user;
                contextGangSelect.resourceid.fromExternalString(contextAnmeld.resourceid);
            }
            else if (oldContext instanceof ContextSelect) {
                // Coming from the general selection only the user is carried over, so the resource
                // id keeps whatever the new context already holds.
                ContextSelect contextSelect = (ContextSelect) oldContext;
                contextGangSelect.user = contextSelect.user;
            }
            // Queried from the server on every opening; a failed query throws a RuntimeException
            // out of getAvailableResID, and the context is then not prepared any further.
            contextGangSelect.availableResID = 
                    getAvailableResID(dc.con, dc.user.getMandantString(), dc.user.getBucKreisString());
            // Must run before updateGaenge, which converts this dtaManHH into a Buchungskreis for
            // the offline permission check.
            contextGangSelect.dtaManHH.copyFrom(dc.user.getManHH());
            initMandantBuckr(contextGangSelect);
            updateGaenge(contextGangSelect);
        }
        else if (newContext instanceof ContextGang) {
            ContextGang contextGang = (ContextGang) newContext;
            contextGang.isBK0000 = dc.user.getManHH().haushalt.toString().equals("0000");
            contextGang.dtaMandant = PojoConverter.convertToDataGroup(dc.user.getBuckrParams(), DtaMandant.class);
            // The query context's standorteMap object itself is assigned, not copied, so locations
            // already resolved there by getRaumAuswahl are reused, and new ones become visible to
            // both contexts.
            if (oldContext instanceof ContextGangQry) {
                ContextGangQry contextGangQry = (ContextGangQry) oldContext;
                // den Standorte-Cache aus der Auswahl in den aktuellen Context übernehmen
                contextGang.standorteMap = contextGangQry.standorteMap;
            }
        }
        else if (newContext instanceof ContextDruckAuswahl) {
            // The print selection is only configured when it is opened from the gang query; its
            // gang key and preset options come from that query's selected row, which must not be
            // null.
            if (oldContext instanceof ContextGangQry) {
                ContextGangQry contextGangQry = (ContextGangQry) oldContext;
                ContextDruckAuswahl contextDruckAuswahl = (ContextDruckAuswahl) newContext;
                contextDruckAuswahl.dtaGangPKey = ((DtaGang) contextGangQry.selectedItem).pKey;
                // Status anpassen
                DtaGang dtaGang = (DtaGang) contextGangQry.selectedItem;
                // The three checks run in order and later ones override helpParameter. With
                // inventory status 2 and gang status 1 only the control sheet is preset; with
                // inventory status 3 and gang status 2 the count list is preset and the help ends
                // as ZAEHLERGLISTE.
                if (contextGangQry.abiStamm.data.status.getContent()==2
                        && dtaGang.data.status.getContent() < 2) {
                    contextDruckAuswahl.kontrollblatt = true;
                    contextDruckAuswahl.helpParameter = "KONTROLL";
                }
                if (contextGangQry.abiStamm.data.status.getContent() >= 3
                        || dtaGang.data.status.getContent() >= 2) {
                    contextDruckAuswahl.zaehlListeListe = true;
                    contextDruckAuswahl.helpParameter = "ZAEHLLISTE";
                }
                if (dtaGang.data.status.getContent() >= 2) {
                    contextDruckAuswahl.helpParameter = "ZAEHLERGLISTE";
                }
            }
        }
    }

    /**
     * Update-Status
     */
    public void onUpdateContext(
            String opecod,
            B2DialogContext oldContext,
            B2DialogContext newContext
    ) throws Exception {
        // Rebuilds the gang list every time the select context is updated, so gangs changed
        // through the caches in other contexts show up.
        if (newContext instanceof ContextGangSelect) {
            ContextGangSelect contextGangSelect = (ContextGangSelect) newContext;
            updateGaenge(contextGangSelect);
        }
    }

    /**
     * Mandanten und Buchungskreise ermitteln
     */
    private void initMandantBuckr(ContextGangSelect context) throws ServiceException {
        // Both maps are replaced on every call and are never null afterwards. They are only filled
        // while the client runs disconnected; online they stay empty, and the IHAUS branch then
        // skips its buchungskreis correction.
        context.manMap = new TreeMap<String, DtaMandant>();
        context.bucKrMap = new TreeMap<String, Map<String, DtaMandant>>();
        if( DialogController.abgekoppelt ) {
            // One entry per mandant key; a second mandant with the same key replaces the first in
            // the TreeMap.
            for( Mandant m : serviceProvider.getMandantenService().getAllMandanten(context.user, ManBuckrMode.ALL) ) {
                DtaMandant dtaMandant = PojoConverter.convertToDataGroup(m, DtaMandant.class);
                context.manMap.put(dtaMandant.pKey.getMandant(), dtaMandant);
            }
            // Groups every buchungskreis under its mandant: the outer key is the mandant and the
            // inner key the buchungskreis, both kept sorted by the TreeMaps.
            for( Buchungskreis buckr : serviceProvider.getMandantenService().
                    getAllBuchungskreise(context.user, ManBuckrMode.ALL) ) 
            {
                DtaMandant dtaBuckr = PojoConverter.convertToDataGroup(buckr, DtaMandant.class);
                // The inner map is created for the first buchungskreis of a mandant and stored in
                // the same statement through the assignment inside put.
                Map<String, DtaMandant> buckrMap = context.bucKrMap.get(dtaBuckr.pKey.getMandant());
                if (buckrMap==null) {
                    context.bucKrMap.put(dtaBuckr.pKey.getMandant(),buckrMap = new TreeMap<String, DtaMandant>());
                }
                buckrMap.put(dtaBuckr.pKey.getBucKr(),dtaBuckr);
            }
        }
    }

    /**
     * Handled das Event
     */
    public boolean handleContext(
            String opecod,
            B2DataItem currentDataItem,
            Stack<B2DialogContext> contextStack
    ) throws Exception {
        // Dispatches on the type of the context on top of the stack. Each branch returns true when
        // it handled the code and false otherwise, as the closing comment of this method requires.
        if (contextStack.peek() instanceof ContextGang) {
            ContextGang context = (ContextGang) contextStack.peek();
            // Switches the open gang editor to mode 2; the INEU and IANZ branches of the query
            // open it in modes 1 and 3.
            if (opecod.equals("IAEN")) {
                context.mode = 2;
            }
            else if (opecod.equals("IWRT")
                    || opecod.equals("IUPD")
                    || opecod.equals("IDEL")) {
                // The context is popped only when update succeeded, so after a validation or save
                // error the editor stays open with the marked fields and the message.
                if (update(opecod, context)) {
                    // nur wenn nicht gescheitert
                    // aktuellen Context abräumen
                    contextStack.pop();
                    // Peeks after the pop, so a context must remain below the editor. After a
                    // successful insert the query's lastEdit receives the saved item, which the
                    // next INEU reuses as its template; after a delete the query's selection is
                    // cleared.
                    if (contextStack.peek() instanceof ContextGangQry) {
                        // lastEdit in Query-Context übernehmen
                        if (opecod.equals("IWRT")) {
                            ((ContextGangQry)contextStack.peek()).lastEdit.copyFrom(context.editItem);
                        }
                        else if (opecod.equals("IDEL")) {
                            ((ContextGangQry)contextStack.peek()).selectedItem = null;
                        }
                    }
                }
            } else if(opecod.equals("SLPP")
                    || opecod.equals("SLPM")
                    || opecod.equals("SLCP")
                    || opecod.equals("SLCM")){
                // The four codes combine two flags: SLPP selects and SLPM deselects a parent node,
                // while SLCP selects and SLCM deselects a single leaf.
                boolean isParent = opecod.equals("SLPP") || opecod.equals("SLPM");
                boolean select = opecod.equals("SLPP") || opecod.equals("SLCP");
                selectStandort(context, (CacheableData) currentDataItem, isParent, select);
            } else if (opecod.equals("SHOW")) {
                // Toggles the clicked node in openLines: a node already listed is removed and any
                // other node is added.
                if (context.openLines.contains(currentDataItem)) {
                    context.openLines.remove(currentDataItem);
                } else {
                    context.openLines.add((CacheableData) currentDataItem);
                }
            } else if (opecod.equals("SHAL")) {
                // Collapses everything when any node is open, otherwise expands all buildings and
                // their floors; rooms are never added because they have no children to show.
                if (context.openLines.size() > 0) {
                    context.openLines.clear();
                } else {
                    context.openLines = getStandortOpenLineKeyListe(context);
                }
            } else if(opecod.equals("PZVON")){
                try {
                    // Derives the check part from numvon with a trailing "0" appended, keeping the
                    // characters from index 9 on. Any exception, including a result shorter than 9
                    // characters, leaves the field empty instead of failing the event.
                    context.numvonpz.setContent(Methods.calcCheckSum(context.numvon.toString() + "0").substring(9));
                } catch (Exception ex) {
                    context.numvonpz.setContent("");
                }
            } else if(opecod.equals("PZBIS")){
                try {
                    // Same derivation for the upper bound of the number range, written to
                    // numbispz.
                    context.numbispz.setContent(Methods.calcCheckSum(context.numbis.toString() + "0").substring(9));
                } catch (Exception ex) {
                    context.numbispz.setContent("");
                }
            } else if(opecod.equals("KONT")){
                // Previews the control sheet of the gang being edited; the title combines the
                // trimmed inventory number and the gang number.
                Preview prev = new Preview();
                prev.execute(null, "Kontrollblatt Inventur "+context.abiStamm.pKey.abinummer.getContent().trim()+" Gang "+context.editItem.pKey.gangnr.getContent(),
                        1, 1, -1, new LayoutKontrollblatt(context.editItem.pKey));
            } else {
                // Codes unknown to the editor are left to other handlers.
                return false;
            }
            return true;
        }
        else if (contextStack.peek() instanceof ContextGangQry) {
            ContextGangQry context = (ContextGangQry) contextStack.peek();
            // Opens a new editor in mode 1 on top of the query.
            if (opecod.equals("INEU")) {
                // neues Context hinzufügen (push)
                ContextGang cg = new ContextGang(dc);
                cg.mode = 1;
                // Assigns the query's lastEdit object itself, so the cleared gang number and
                // copied keys below also change lastEdit, and a new gang starts from the values of
                // the last one inserted.
                cg.editItem = context.lastEdit;
                cg.selectedStandorte = new ArrayList<>();
                cg.abiStamm = context.abiStamm;
                // The inventory key and the inventory leader come from the current inventory,
                // while the gang number is cleared for the new record.
                cg.editItem.pKey.abikey.copyFrom(context.abiStamm.pKey);
                cg.editItem.pKey.gangnr.setContent("");
                cg.editItem.data.inventurleiter.copyFrom(context.abiStamm.data.inventurleiter);
                contextStack.push(cg);
            } else if (opecod.equals("IANZ") || opecod.equals("GOGO")) {
                // ContextGang für die ausgewählte Zeile einhängen
                ContextGang cg = new ContextGang(dc);
                // Opens an editor in mode 3 on a copy, so edits do not touch the query's row until
                // they are saved.
                cg.mode = 3;
                cg.abiStamm = context.abiStamm;
                cg.editItem = new DtaGang();
                // Compares object identity: the flag is set only when the selected row is the very
                // globalGang instance held by the query.
                cg.isGlobal = context.selectedItem == context.globalGang;
                if (opecod.equals("IANZ")) {
                    cg.editItem.copyFrom(context.selectedItem);
                } else if (opecod.equals("GOGO")) {
                    // GOGO takes the row passed with the event instead of the remembered
                    // selection.
                    cg.editItem.copyFrom(currentDataItem);
                }
                // Rebuilds the selected locations from the gang's room list in the cache.
                cg.selectedStandorte = getSelectedStandorte(cg.editItem);
                // cg.numvon ist ohne Prüfziffer, cg.editItem.data.numvon mit Prüfziffer
                IInvNumFormatter formatter = (IInvNumFormatter) cg.editItem.data.numvon.getFormatter();
                B2DataElementItem emptyNumItem = (B2DataElementItem) cg.numvon.clone();
                emptyNumItem.fromExternalString("");
                if(!cg.editItem.data.numvon.isContentEqual(emptyNumItem)){
                    if( formatter.hasCheckSum()){
                        cg.numvon.setContent(cg.editItem.data.numvon.getContent().substring(0, 9));
                        cg.numvonpz.setContent(cg.editItem.data.numvon.getContent().substring(9)) ;                
                    } else {
                        cg.numvon.setContent(cg.editItem.data.numvon.toExternalString());
                    }
                }
                // cg.numbis ist ohne Prüfziffer, cg.editItem.data.numbis mit Prüfziffer
                if(!cg.editItem.data.numbis.isContentEqual(emptyNumItem)){
                    if( formatter.hasCheckSum()){
                        cg.numbis.setContent(cg.editItem.data.numbis.getContent().substring(0, 9));
                        cg.numbispz.setContent(cg.editItem.data.numbis.getContent().substring(9)) ;                
                    } else {
                        cg.numbis.setContent(cg.editItem.data.numbis.toExternalString());
                    }
                }
                contextStack.push(cg);
            } else if (opecod.equals("IDRU")) {
                // Without a selected row, the personnel and time plan of the whole inventory is
                // printed instead of a gang list.
                if (context.selectedItem == null) {
                    // Personalplan/Zeitplan
                    Preview prev = new Preview();
                    prev.execute(null, "Personalplan/Zeitplan " + context.abiStamm.pKey.abinummer.toString(), 1, 1, -1,
                                    new LayoutPersonalZeitplan(context.abiStamm));
                } else {
                    // Zählliste drucken

                    // neuesten Stand laden
                    DtaGang dtaGang = dc.cacheManager.get(de.ixnovo.Kai.cache.GangCache.class).get(((DtaGang)context.selectedItem).pKey);

                    // The gang was reloaded from GangCache so this decision uses its current
                    // status. Only with a gang status of at least 2 and an inventory status above
                    // 3 is the count list printed directly, with every option off. Otherwise the
                    // print selection is pushed, and its onInitContext branch reads the selected
                    // row when the previous context is this query.
                    if (dtaGang.data.status.getContent() >= 2
                            && context.abiStamm.data.status.getContent() > 3) {
                        // Liste erzeugen
                        B2ProgressBar pbar = new B2ProgressBar(
                                "Drucke Gang " + dtaGang.pKey.gangnr.toString(),
                                CtrlGang.class,
                                "druckeZaehlliste",
                                new Object[]{
                                        dtaGang.pKey,
                                        false,
                                        false,
                                        false,
                                        false,
                                        false,
                                        false
                                }
                        );

                        // The class and method name given to the progress bar match the static
                        // druckeZaehlliste below, and the seven array entries must keep its order:
                        // gang key, with empty pages, only empty pages, with history, with place
                        // remarks, sorted, with description.
                        pbar.start();

                        // An exception recorded by the progress bar is shown as an error message
                        // rather than thrown out of the handler.
                        if (pbar.getLastException() != null) {
                            dc.setFehlermeldung(pbar.getLastException().getMessage());
                        }
                    } else {
                        // Druckauswahl einhängen
                        context.getWindow().pushContext(new ContextDruckAuswahl());
                    }
                }
            } else if (opecod.equals("GO")) {
                // Cursor wurde bewegt, Zeile merken
                context.selectedItem = currentDataItem;
            } else if (opecod.equals("ISTA")) {
                // Opens the status panel inside the query context instead of pushing a context;
                // SAVE, CANCL and STAT work on it, and beforeRemoveContext closes it.
                context.helpParameter = "STATUS";
                context.contextGangStatus=new ContextGangStatus(dc);
                context.contextGangStatus.editItem = new DtaGang();
                // The panel edits a copy of the selected row, so the row itself changes only after
                // a successful SAVE.
                context.contextGangStatus.editItem.copyFrom(context.selectedItem);
                //de-/selektieren der Stati über die Kontrollkästchen
                for (int i = 0; i < context.contextGangStatus.chkStatus.length; i++) {
                    // Exactly the box whose index equals the gang status is checked, so for status
                    // 2 only chkStatus[2] is true; a status outside the array range leaves every
                    // box unchecked.
                    context.contextGangStatus.chkStatus[i].setContent(context.contextGangStatus.editItem.data.status.getContent() == i);
                }
            } else if (opecod.equals("SAVE")) {
                // Saving goes through update with ISTA on a temporary editor that carries the
                // inventory and the panel's copy; after its status checks, update saves that copy
                // as an ordinary update.
                ContextGang cg = new ContextGang(dc);
                cg.abiStamm = context.abiStamm;
                cg.editItem = context.contextGangStatus.editItem;
                if (update("ISTA", cg)) {
                    //bei erfolgreicher Speicherung, die geänderten Daten ins Currentitem schreiben
                    context.selectedItem.copyFrom(context.contextGangStatus.editItem);
                    // The panel closes only on success; on failure it stays open with the message
                    // and the marked fields.
                    context.contextGangStatus = null;
                }
            } else if (opecod.equals("CANCL")) {
                // Discards the panel together with its edited copy.
                context.contextGangStatus = null;
            } else if (opecod.equals("STAT")) {
                // An unchecked box is only set. Clicking a box that is already checked makes it
                // the only checked box and takes its index as the new status, so for index 1 the
                // status becomes 1.
                B2DataElementBooleanItem statusItem = (B2DataElementBooleanItem) currentDataItem;
                if (statusItem != null) {
                    if (statusItem.isFalse()) {
                        statusItem.setTrue();
                    } else {
                        // Ist schon true, wählen wir explizit diese Option
                        for (int i = 0; i < context.contextGangStatus.chkStatus.length; i++) {
                            if (context.contextGangStatus.chkStatus[i] != currentDataItem) {
                                context.contextGangStatus.chkStatus[i].setFalse();
                            } else {
                                context.contextGangStatus.editItem.data.status.setContent(i);
                            }
                        }
                        //ist Status 3 nicht gewählt, wird die Bemerkung gelöscht
                        if(context.contextGangStatus.chkStatus[3].isFalse()){
                            // Unless box 3 is still checked, the remark is emptied; update
                            // requires a remark only for status 3.
                            context.contextGangStatus.editItem.data.bemerkung.setContent("");
                        }
                    }
                }
            } else if(opecod.equals("IRAUM")){
                // Pushes the room assignment dialog with copies of the inventory and of the
                // selected gang.
                ContextGangRaum contextGangRaum = new ContextGangRaum(dc);
                contextGangRaum.abiStamm.copyFrom(context.abiStamm);
                contextGangRaum.dtaGang.copyFrom(context.selectedItem);
                contextStack.push(contextGangRaum);
            } else {
                return false;
            }
            return true;
        }
        else if (contextStack.peek() instanceof ContextGangSelect) {
            ContextGangSelect context = (ContextGangSelect) contextStack.peek();
            // Remembers the row under the cursor for ISLC, GANG and KONT.
            if (opecod.equals("GO")) {
                // Cursor wurde bewegt, Zeile merken
                context.selectedItem = (DtaGang) currentDataItem;
            } else if (opecod.equals("ISLC") || opecod.equals("GOGO")) {
                // Opens the room selection for a gang, either the remembered selection or, for
                // GOGO, the event's row, which then also becomes the selection.
                ContextRaumSelect crs = new ContextRaumSelect(dc);
                if (opecod.equals("ISLC")) {
                    crs.gang = context.selectedItem;
                } else if (opecod.equals("GOGO")) {
                    crs.gang = (DtaGang) currentDataItem;
                    context.selectedItem = (DtaGang) currentDataItem;
                }
                // filtern, ob aus einem anderen Gerät bearbeitet
                boolean ok = false;
                // A gang whose resource id equals the context's opens directly, and any other
                // needs a yes in the confirmation dialog. With an empty resource id updateGaenge
                // lists every gang, so the dialog then appears for each gang that has a resource
                // id.
                if (crs.gang.data.resourceid.isContentEqual(context.resourceid)) {
                    ok = true;
                } else if (JOptionPane.showConfirmDialog(
                        context.getWindow().getDesktopPane(),
                        "Achtung! Dieser Inventur-Gang ist einem anderen Gerät zugeordnet. Weiter?",
                        "Inventur-Gang öffnen",
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.QUESTION_MESSAGE
                ) == JOptionPane.YES_OPTION) {
                    ok = true;
                }
                if (ok) {
                    // The inventory item stack is cleared before the room selection opens, and the
                    // selection receives the gang's inventory record from AbiStammCache.
                    dc.clearInventarStack();
                    crs.abiStamm = dc.cacheManager.get(de.ixnovo.Kai.cache.AbiStammCache.class).get(crs.gang.pKey.abikey);
                    contextStack.push(crs);
                }
            } else if (opecod.equals("SLCT")) {
                // Clears the list selection, stores what setSelectedItem returns and reloads the
                // gangs.
                context.selectedItem = (DtaGang) context.scrollPanel.setSelectedItem(null);
                updateGaenge(context);
            } else if(opecod.equals("GANG")) {
                // Opens the editor in mode 3 directly on the selected gang object rather than on a
                // copy as IANZ does, so edits change that object before they are saved.
                ContextGang cg = new ContextGang(dc);
                cg.mode = 3;
                cg.editItem = context.selectedItem;
                // The inventory is looked up by its inventory number among all inventories the
                // cache returns for the user's getManHH(); a number not found leaves abiStamm
                // null.
                Map<String, DtaAbiStamm> abi = dc.cacheManager.get(AbiStammCache.class).getAll(dc.user.getManHH());
                cg.abiStamm = abi.get(cg.editItem.pKey.abikey.abinummer.toString());

                cg.selectedStandorte = getSelectedStandorte(cg.editItem);

                // Splits non-empty stored numbers at index 9 into the base part and the rest.
                if(!cg.editItem.data.numvon.isContentEmpty()){
                    cg.numvon.setContent(cg.editItem.data.numvon.getContent().substring(0,9));
                    cg.numvonpz.setContent(cg.editItem.data.numvon.getContent().substring(9)) ;
                }
                // cg.numbis ist ohne Prüfziffer, cg.editItem.data.numbis mit Prüfziffer
                if(!cg.editItem.data.numbis.isContentEmpty()){
                    cg.numbis.setContent(cg.editItem.data.numbis.getContent().substring(0,9));
                    cg.numbispz.setContent(cg.editItem.data.numbis.getContent().substring(9)) ;
                }
                contextStack.push(cg);
            } else if (opecod.equals("IHAUS")) {
                // Switches the user to the mandant and buchungskreis chosen in dtaManHH and clears
                // the list selection first.
                context.selectedItem = (DtaGang) context.scrollPanel.setSelectedItem(null);
                // If the chosen mandant lists buchungskreise and the chosen one is not among them,
                // the first key of the sorted map is taken instead; with keys "0001" and "0002"
                // and a chosen "0005", "0001" is used.
                Map<String,DtaMandant> buckrMap = context.bucKrMap.get(context.dtaManHH.getMandant());
                if( buckrMap != null && !buckrMap.isEmpty() ){
                    if( !buckrMap.containsKey(context.dtaManHH.getBucKr())){
                        context.dtaManHH.haushalt.fromExternalString(
                                buckrMap.values().iterator().next().getBucKr());
                    }
                }
                // Mandant and buchungskreis are trimmed before the switch.
                dc.user.setMandant(serviceProvider, dc.con, context.dtaManHH.getMandant().trim(), context.dtaManHH.getBucKr().trim());
                // The whole cache is cleared so later reads load data for the new mandant rather
                // than serve entries of the previous one.
                dc.cacheManager.clear();
                // Takes back the mandant and buchungskreis the user actually holds after the
                // switch.
                context.dtaManHH.copyFrom(dc.user.getManHH());
                updateGaenge(context);
            } else if(opecod.equals("KONT")) {
                // Shows the control number of the selected gang in the status line; a selection is
                // required here.
                context.getWindow().setStatusText("Kontrollzahl: "+Methods.getKontrollZahl(serviceProvider, dc.user.getUser(), context.selectedItem.pKey));
            } else if(opecod.equals("STAT")) {
                // Pushes the inventory statistics dialog.
                context.getWindow().pushContext(new ContextAbiStatistik()); 
            } else {
                return false;
            }
            return true;
        }
        else if (contextStack.peek() instanceof ContextDruckAuswahl) {
            ContextDruckAuswahl context = (ContextDruckAuswahl) contextStack.peek();
            // Sets the help topic from the first checked option in a fixed priority: control
            // sheet, then barcodes, then the count list variants, otherwise none.
            if (opecod.equals("ICHG")) {
                if (context.kontrollblatt) {
                    context.helpParameter = "KONTROLL";
                } else if (context.barcodesNeue) {
                    context.helpParameter = "BARCODE";
                } else if (context.barcodesVorhandene) {
                    context.helpParameter = "BARCODE";
                } else if (context.zaehlListeListe) {
                    context.helpParameter = "ZAEHLLISTE";
                } else  if (context.zaehlListeListeMitLeerSeiten) {
                    context.helpParameter = "ZAEHLLISTE";
                } else  if (context.leereZaehlListe) {
                    context.helpParameter = "ZAEHLLISTE";
                } else {
                    context.helpParameter = null;
                }
            } else if (opecod.equals("IDRU")) {
                // Only the first matching option is printed, in the priority barcodes, control
                // sheet, count list or list with changes, list with empty pages, empty list. Each
                // printing branch pops the print selection afterwards, even when the print
                // reported an error.
                if (context.barcodesNeue || context.barcodesVorhandene) {
                    // The print selection is popped before the barcode dialog is pushed, so the
                    // barcode dialog replaces it on the window.
                    context.getWindow().popContext();
                    context.getWindow().pushContext(new ContextBarcodes());
                } else if (context.kontrollblatt) {
                    Preview prev = new Preview();
                    prev.execute(null, "Kontrollblatt Inventur " + context.dtaGangPKey.abikey.abinummer.getContent().trim() + " Gang " + context.dtaGangPKey.gangnr.getContent(),
                            1, 1, -1, new LayoutKontrollblatt(context.dtaGangPKey));
                    context.getWindow().popContext();
                } else if (context.zaehlListeListe || context.zaehlListeMitAenderungen) {
                    // Liste drucken
                    B2ProgressBar pbar = new B2ProgressBar(
                            "Drucke Gang " + context.dtaGangPKey.gangnr.toString(),
                            CtrlGang.class,
                            "druckeZaehlliste",
                            new Object[]{
                                    context.dtaGangPKey,
                                    false,
                                    false,
                                    context.zaehlListeMitAenderungen,
                                    context.zaehlListeMitBemerkung,
                                    context.zaehlListeSortiert,
                                    context.zaehlListeMitBeschreibung,
                            }
                    );
                    // The list-with-changes flag fills the history position, empty pages stay off,
                    // and remarks, sorting and description follow the dialog. Errors here go to
                    // the status line, unlike the other printing branches.
                    pbar.start();
                    if (pbar.getLastException() != null) {
                        context.getWindow().setStatusText(pbar.getLastException().getMessage());
                    }
                    context.getWindow().popContext();
                } else if (context.zaehlListeListeMitLeerSeiten) {
                    // Liste mit Leerseiten drucken
                    B2ProgressBar pbar = new B2ProgressBar(
                            "Drucke Gang " + context.dtaGangPKey.gangnr.toString(),
                            CtrlGang.class,
                            "druckeZaehlliste",
                            new Object[]{
                                    context.dtaGangPKey,
                                    true,
                                    false,
                                    false,
                                    context.zaehlListeMitBemerkung,
                                    false,
                                    context.zaehlListeMitBeschreibung,
                            }
                    );
                    // Index 1 is true for the list with empty pages; sorting and history are
                    // forced off.
                    pbar.start();
                    if (pbar.getLastException() != null) {
                        dc.setFehlermeldung(pbar.getLastException().getMessage());
                    }
                    context.getWindow().popContext();
                } else if (context.leereZaehlListe) {
                    // leere Liste drucken
                    B2ProgressBar pbar = new B2ProgressBar(
                            "Drucke Gang " + context.dtaGangPKey.gangnr.toString(),
                            CtrlGang.class,
                            "druckeZaehlliste",
                            new Object[]{
                                    context.dtaGangPKey,
                                    false,
                                    true,
                                    false,
                                    context.zaehlListeMitBemerkung,
                                    false,
                                    context.zaehlListeMitBeschreibung,
                            }
                    );
                    // Index 2 is true for the empty list; sorting and history are forced off.
                    pbar.start();
                    if (pbar.getLastException() != null) {
                        dc.setFehlermeldung(pbar.getLastException().getMessage());
                    }
                    context.getWindow().popContext();
                } else {
                    // With no option chosen the code stays unhandled and the dialog stays open.
                    return false;
                }
            } else {
                return false;
            }
            return true;
        }
        // sollte der Handler nicht zuständig sein, muss false zurückgegeben werden
        return false;
    }

    /**
     * Schließt ein offenes Status-Panel, statt den Context zu entfernen
     */
    @Override
    public boolean beforeRemoveContext(
            String opecod,
            B2DataItem currentDataItem,
            Stack<B2DialogContext> contextStack
    ) throws Throwable {
        // While the query's status panel is open, a remove request only closes the panel and
        // returns false, so the query context stays; otherwise the superclass decides.
        if (contextStack.peek() instanceof de.ixnovo.Kai.client.gang.ContextGangQry) {
            // Status-Panel
            ContextGangQry context = (de.ixnovo.Kai.client.gang.ContextGangQry)contextStack.peek();
            if (context.contextGangStatus != null) {
                // nimm zurück
                context.helpParameter = null;
                context.contextGangStatus = null;
                return false;
            }
        }
        return super.beforeRemoveContext(opecod,currentDataItem,contextStack);
    }

    /**
     * Alle für diesen Buchungskreis verfügbaren Gänge ermitteln
     */
    private void updateGaenge(ContextGangSelect contextGangSelect) throws ServiceException {
        // The list is emptied first, so it stays empty when the client runs disconnected and the
        // user lacks the permission to capture offline for the chosen buchungskreis.
        contextGangSelect.gaenge.clear();
        if ( !DialogController.abgekoppelt
            || serviceProvider.getBerechtigungsService().darfOfflineErfassen(
                dc.user.getUser(), 
                PojoConverter.convertToPojo(contextGangSelect.dtaManHH, new Buchungskreis()) ) )
        {
            // Inventories are read for the user's current mandant, which the IHAUS branch keeps
            // equal to dtaManHH.
            Map<String,DtaAbiStamm> abiStammMap = dc.cacheManager.get(AbiStammCache.class).getAll(dc.user.getManHH());
            for (DtaAbiStamm abiStamm : abiStammMap.values()) {
                if (abiStamm.data.status.getContent() == 2) {
                    // nur Inventuren im Status 2 verarbeiten
                    Map<String,DtaGang> gangMap = dc.cacheManager.get(GangCache.class).getAll(abiStamm.pKey);
                    for (DtaGang dtaGang : gangMap.values()) {
                        // An empty resource id admits every gang; otherwise only gangs with an
                        // equal resource id are listed.
                        if (contextGangSelect.resourceid.isContentEmpty() ||
                                contextGangSelect.resourceid.isContentEqual(
                                        dtaGang.data.resourceid)) {
                            contextGangSelect.gaenge.add(dtaGang);
                        }
                    }
                }
            }
        }
    }

    /**
     * Liefert die für den angegebenen Standort in der Inventur vordefinierte Raum-Auswahl
     * @param standort  Wenn null, werden alle Gebäude geliefert.
     */
    public List<CacheableData> getRaumAuswahl(ContextGang context, CacheableData standort) {
        // Results are memoized per location in standorteMap, where null stands for the top level
        // of buildings. The empty list is stored before it is filled, so the cache holds the same
        // list object that is returned.
        List<CacheableData> result = context.standorteMap.get(standort);
        if(result!=null)return result;

        result = new ArrayList<CacheableData>();
        context.standorteMap.put(standort, result);
        // Walks every area of the inventory; an area names a building, floor and room, and an
        // empty part covers the whole level below it.
        CacheManager cm = DialogController.getInstance().cacheManager;
        Map<String, DtaAbiBereich> bereichMap = cm.get(AbiBereichCache.class).getAll(context.abiStamm.pKey);
        for (DtaAbiBereich dtaAbiBereich : bereichMap.values()) {

            if (standort == null) {
                // alle Gebäude
                Map<String, DtaGebaeude> gebaudeMap = cm.get(GebaeudeCache.class).getAll(context.abiStamm.pKey.manHH);
                // An area without a building admits all buildings of the mandant, and the contains
                // checks keep each building in the list only once.
                if (dtaAbiBereich.data.gebaeude.isContentEmpty()) {
                    // kompletter Bereich
                    for (DtaGebaeude gebaeude : gebaudeMap.values()) {
                        if(!result.contains(gebaeude))
                            result.add(gebaeude);
                    }
                } else {
                    // ein Gebäude
                    CacheableData gebaeude = gebaudeMap.get(dtaAbiBereich.data.gebaeude.toString());
                    // A building that the area names but the cache no longer holds is shown as a
                    // placeholder keyed like the missing building and labelled with the mandant's
                    // building label followed by "existiert nicht mehr".
                    if (!result.contains(gebaeude)) {
                        if (gebaeude != null) {
                            result.add(gebaeude);
                        } else {
                            // gelöschtes Gebäude entdeckt
                            DtaGebaeude deletedGebaeude = new DtaGebaeude();
                            deletedGebaeude.pKey.manHH.copyFrom(dtaAbiBereich.pKey.abistammPKey.manHH);
                            deletedGebaeude.pKey.gebaeude.copyFrom(dtaAbiBereich.data.gebaeude);
                            deletedGebaeude.data.bezeichnung.setContent(context.dtaMandant.data.bezeichnungGebaeude.getContent().trim()+" existiert nicht mehr");
                            result.add(deletedGebaeude);
                        }
                    }
                }
            } else if (standort instanceof DtaGebaeude) {
                // For a building node, floors are collected from every area that covers all
                // buildings or names this one. Floors are looked up by the building and floor keys
                // concatenated, so building "01" and floor "02" give "0102".
                if (dtaAbiBereich.data.gebaeude.isContentEmpty() || dtaAbiBereich.data.gebaeude.getContent().equals(standort.getKey()[0])) {
                    // es interessieren alle DtaEtage des DtaGebaeude mit Key DtaAbiBereich.gebaeude
                    DtaGebaeudePKey dtaGebaeudePKey = new DtaGebaeudePKey();
                    dtaGebaeudePKey.manHH.copyFrom(context.abiStamm.pKey.manHH);
                    dtaGebaeudePKey.gebaeude.fromExternalString(standort.getKey()[0]);
                    Map<String, DtaEtage> etaMap = cm.get(EtageCache.class).getAll(dtaGebaeudePKey);
                    if (dtaAbiBereich.data.etage.isContentEmpty()) {
                        // alle Etagen
                        for (DtaEtage etage : etaMap.values()) {
                            if(!result.contains(etage))
                                result.add(etage);
                        }
                    } else {
                        CacheableData etage = etaMap.get(dtaAbiBereich.data.gebaeude.toString() + dtaAbiBereich.data.etage.toString());
                        if (!result.contains(etage)) {
                            if (etage != null) {
                                result.add(etage);
                            } else {
                                // gelöschte Etage entdeckt
                                DtaEtage deletedEtage = new DtaEtage();
                                // A floor missing from the cache gets the same kind of placeholder
                                // under the mandant's floor label.
                                deletedEtage.pKey.gebaeudeKey.copyFrom(dtaGebaeudePKey);
                                deletedEtage.pKey.etage.copyFrom(dtaAbiBereich.data.etage);
                                deletedEtage.data.bezeichnung.setContent(context.dtaMandant.data.bezeichnungEtage.getContent().trim()+" existiert nicht mehr");
                                result.add(deletedEtage);
                            }
                        }
                    }
                }
            } else if (standort instanceof DtaEtage) {
                // For a floor node an area applies when it covers all buildings, covers the whole
                // building of this floor, or names exactly this floor; rooms are then looked up by
                // building, floor and room keys concatenated.
                if (dtaAbiBereich.data.gebaeude.isContentEmpty()
                        || (dtaAbiBereich.data.gebaeude.getContent().equals(standort.getKey()[0])
                            && dtaAbiBereich.data.etage.isContentEmpty())
                        || (dtaAbiBereich.data.gebaeude.getContent().equals(standort.getKey()[0])
                            && dtaAbiBereich.data.etage.getContent().equals(standort.getKey()[1]))) {
                    // es interessieren alle DtaRaum des DtaEtage mit Key DtaAbiBereich.gebaeude.etage
                    DtaEtagePKey dtaEtagePKey = new DtaEtagePKey();
                    dtaEtagePKey.gebaeudeKey.manHH.copyFrom(context.abiStamm.pKey.manHH);
                    dtaEtagePKey.gebaeudeKey.gebaeude.fromExternalString(standort.getKey()[0]);
                    dtaEtagePKey.etage.fromExternalString(standort.getKey()[1]);
                    Map<String, DtaRaum> raumMap = cm.get(RaumCache.class).getAll(dtaEtagePKey);
                    // An area without a room admits every room of the floor.
                    if (dtaAbiBereich.data.raum.isContentEmpty()) {
                        // alle Raeume
                        for (DtaRaum raum : raumMap.values()) {
                            if(!result.contains(raum))
                                result.add(raum);
                        }
                    } else {
                        CacheableData raum = raumMap.get(dtaAbiBereich.data.gebaeude.toString() + dtaAbiBereich.data.etage.toString() + dtaAbiBereich.data.raum.toString());
                        if (!result.contains(raum)) {
                            if (raum != null) {
                                result.add(raum);
                            } else {
                                // gelöschter Raum entdeckt
                                DtaRaum deletedRaum = new DtaRaum();
                                // A room missing from the cache gets the same kind of placeholder
                                // under the mandant's room label.
                                deletedRaum.pKey.etageKey.copyFrom(dtaEtagePKey);
                                deletedRaum.pKey.raum.copyFrom(dtaAbiBereich.data.raum);
                                deletedRaum.data.bezeichnung.setContent(context.dtaMandant.data.bezeichnungRaum.getContent().trim()+" existiert nicht mehr");
                                result.add(deletedRaum);
                            }
                        }
                    }
                }
            }
        }

        // A room, or any other location type, matches no branch and gets an empty list, which is
        // how callers detect a leaf.
        return result;
    }

    /**
     * Liefert den Inventur-Gang für den angegebenen Standort
     */
    public Map<String, DtaGang> getGangByStandort(ContextGang context, CacheableData standort) {
        // Finds the gangs of this inventory whose room list assigns the given location. Each
        // gang's room list is scanned until the first entry that matches; the break after that
        // match ends the scan whether or not the gang was taken.
        Map<String, DtaGang> gangMap = DialogController.getInstance().cacheManager.get(GangCache.class).getAll(context.abiStamm.pKey);
        Map<String, DtaGang> result = new TreeMap<String, DtaGang>();
        String gebaeude = null;
        String etage = null;
        String raum = null;
        // For a null location or one of another type gebaeude stays null, no entry matches, and
        // the result is empty.
        if (standort instanceof DtaGebaeude) {
            gebaeude = ((DtaGebaeude)standort).pKey.gebaeude.toString();
        } else if (standort instanceof DtaEtage) {
            gebaeude = ((DtaEtage) standort).pKey.gebaeudeKey.gebaeude.toString();
            etage = ((DtaEtage) standort).pKey.etage.toString();
        } else if (standort instanceof DtaRaum) {
            gebaeude = ((DtaRaum) standort).pKey.etageKey.gebaeudeKey.gebaeude.toString();
            etage = ((DtaRaum) standort).pKey.etageKey.etage.toString();
            raum = ((DtaRaum) standort).pKey.raum.toString();
        }
        for (Map.Entry<String,DtaGang> gangEntry : gangMap.entrySet()) {
            Map<String,DtaRaumListe> raumMap = DialogController.getInstance().cacheManager.get(RaumListeCache.class).getAll(KeyConverter.getRaumListeSKey(gangEntry.getValue().pKey, 0));
            for (DtaRaumListe dtaRaumListe : raumMap.values()) {
                // Matching requires the same building, and the same floor and room as far as the
                // location defines them. A building is only taken when getRaumAuswahl gives it no
                // floors and a floor only when it has no rooms, so a gang counts for the node that
                // is itself selectable; a room is always taken.
                if (dtaRaumListe.pKey.gebaeude.getContent().equals(gebaeude)) {
                    if (etage==null || dtaRaumListe.pKey.etage.getContent().equals(etage)) {
                        if (raum==null || dtaRaumListe.pKey.raum.getContent().equals(raum)) {
                            // Zuordnung gefunden
                            if (standort instanceof DtaGebaeude && etage==null && KaiClient.getInstance().getCtrlGang().getRaumAuswahl(context, standort).size()==0) {
                                // Gebäude nur, wenn es keine Etagen-Auswahl hat
                                result.put(gangEntry.getKey(),gangEntry.getValue());
                                break;
                            } else if (standort instanceof DtaEtage && raum==null && KaiClient.getInstance().getCtrlGang().getRaumAuswahl(context, standort).size()==0) {
                                // Etage nur, wenn sie keine Raum-Auswahl hat
                                result.put(gangEntry.getKey(),gangEntry.getValue());
                                break;
                            } else if (standort instanceof DtaRaum) {
                                result.put(gangEntry.getKey(),gangEntry.getValue());
                            }
                            break;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * liefert alle verfügbaren ResourceIDs
     * @param con
     * @param mandant
     * @param bucKr
     */
    public static List<String> getAvailableResID(B2Connection con,String mandant, String bucKr){
        // Collects the resource ids for a mandant and haushalt page by page. A page shorter than
        // the response's zeile array ends the loop; otherwise the returned token is sent back for
        // the next page. With room for 20 rows and 45 ids, pages of 20, 20 and 5 are read; with
        // exactly 40 ids, a third request returns 0 rows and ends the loop.
        List<String>result = new ArrayList<String>();
        B3MessageQryRequest req = MessageFactory.newQryReq(MessageFactory.qryResIDReq);
        B3MessageQryResponse resp = MessageFactory.newQryResp(MessageFactory.qryResIDResp);
        ((DtaMandantPKey)req.sKey).mandant.setContent(mandant);
        ((DtaMandantPKey)req.sKey).haushalt.setContent(bucKr);
        int rc=con.anfragen3("GANGQRY","IQID",req,resp);
        while(rc==0&&resp.count.getContent()!=0){
            for (int i = 0; i < resp.count.getContent(); i++) {
                DtaResID dta= new DtaResID();
                dta.copyFrom(resp.getZeile(i));
                result.add(dta.pKey.resourceid.toString());
            }
            if(resp.count.getContent()<resp.zeile.length)break;
            req.token.copyFrom(resp.token);
            rc=con.anfragen3("GANGQRY","IQID",req,resp);
        }
        // A non-zero return code on the first or any later page discards the collected ids and
        // throws with the connection's message.
        if(rc!=0)
            throw new RuntimeException(con.getMessage());
        return result;
    }

    /**
     * Liefert alle Selektierten DtaRaumliste als Liste von DtaGebaeude-, DtaEtage- und DtaRaum-Objekten
     */
    private ArrayList<CacheableData> getSelectedStandorte(DtaGang dtaGang){
        // Maps each room list entry of the gang back to a location object: an entry without room
        // and floor becomes its building, one with a floor but no room becomes its floor, and any
        // other becomes its room.
        ArrayList<CacheableData> result = new ArrayList<CacheableData>();
        CacheManager cm = DialogController.getInstance().cacheManager;
        Map<String,DtaRaumListe> m = dc.cacheManager.get(RaumListeCache.class).getAll(KeyConverter.getRaumListeSKey(dtaGang.pKey,0));
        for (DtaRaumListe dta : m.values()) {
            if (dta.pKey.raum.isContentEmpty()) {
                if (dta.pKey.etage.isContentEmpty()) {
                    // füge Gebäude hinzu

                    Map<String, DtaGebaeude> gebaudeMap = cm.get(GebaeudeCache.class).getAll(dtaGang.pKey.abikey.manHH);
                    // Cache lookups use the same concatenated key scheme as getRaumAuswahl; an
                    // entry whose object is absent from the cache adds null to the list.
                    result.add(gebaudeMap.get(dta.pKey.gebaeude.toString()));
                } else {
                    // füge Etage hinzu
                    Map<String, DtaEtage> etaMap = cm.get(EtageCache.class).getAll(KeyConverter.getGebaudeKey(dta));
                    result.add(etaMap.get(dta.pKey.gebaeude.toString() + dta.pKey.etage.toString()));
                }
            } else {
                // füge Raum hinzu
                Map<String, DtaRaum> raumMap = cm.get(RaumCache.class).getAll(KeyConverter.getEtageKey(dta));
                result.add(raumMap.get(dta.pKey.gebaeude.toString() + dta.pKey.etage.toString() + dta.pKey.raum.toString()));
            }
        }
        return result;
    }

    /**
     * Liefert Listen der aufgeklappten Standorte
     * @param context der Standort-Baum-Context
     */
    public ArrayList<CacheableData> getStandortOpenLineKeyListe(ContextGang context) {
        // Lists every building from getRaumAuswahl, each followed by its floors, which are the
        // nodes that can be expanded; the SHAL code uses it to open the whole tree.
        ArrayList<CacheableData> result = new ArrayList<CacheableData>();
        List<CacheableData> gebList = getRaumAuswahl(context, null);
        for(CacheableData dtaGeb:gebList){
            result.add(dtaGeb);
            List<CacheableData> etaList = getRaumAuswahl(context, dtaGeb);
            for (CacheableData dtaEta : etaList) {
                result.add(dtaEta);
            }
        }
        return result;
    }

    /**
     * Persistenz des neuen bzw. geänderten Gang-Items
     *
     * @return ok: true
     */
    private boolean update(String opCode, ContextGang context) {
        // Inserts and updates are validated first. Each check marks the offending field with 'X',
        // sets the message and returns false, so only the first failing rule is reported.
        if (opCode.equals("IWRT") || opCode.equals("IUPD")) {
            DtaGangData data = context.editItem.data;
            if (data.ansager.isContentEmpty()) {
                data.ansager.setFAttribut('X');
                dc.setFehlermeldung("Ansager erforderlich.");
                return false; // Aufskippen
            }
            if (data.aufschreiber.isContentEmpty()) {
                data.aufschreiber.setFAttribut('X');
                dc.setFehlermeldung("Aufschreiber erforderlich.");
                return false; // Aufskippen
            }
            // Ansager and Aufschreiber must not hold equal content, and both fields are marked
            // when they do.
            if (data.ansager.isContentEqual(data.aufschreiber)){
                data.ansager.setFAttribut('X');
                data.aufschreiber.setFAttribut('X');
                dc.setFehlermeldung("Ansager darf nicht Aufschreiber sein.");
                return false; // Aufskippen
            }
            if (data.inventurleiter.isContentEmpty()) {
                data.inventurleiter.setFAttribut('X');
                dc.setFehlermeldung("Inventurleiter erforderlich.");
                return false; // Aufskippen
            }
            // Dates are compared by their internal strings with compareTo; a start after the end
            // is rejected, and start and end must each lie within the inventory's start and end
            // wherever those are set.
            if (!data.datumstart.isContentEmpty() && !data.datumende.isContentEmpty()){
                if (data.datumstart.toInternalString().compareTo(data.datumende.toInternalString())>0 ){
                    data.datumstart.setFAttribut('X');
                    data.datumende.setFAttribut('X');
                    dc.setFehlermeldung("Start-Datum liegt hinter dem Ende-Datum.");
                    return false; // Aufskippen
                }
            }
            if (!data.datumstart.isContentEmpty() && !context.abiStamm.data.datumstart.isContentEmpty()){
                if (data.datumstart.toInternalString().compareTo(context.abiStamm.data.datumstart.toInternalString())<0){
                    data.datumstart.setFAttribut('X');
                    dc.setFehlermeldung("Datum liegt vor dem Start-Datum der Inventur.");
                    return false; // Aufskippen
                }
            }
            if (!data.datumende.isContentEmpty() && !context.abiStamm.data.datumstart.isContentEmpty()){
                if (data.datumende.toInternalString().compareTo(context.abiStamm.data.datumstart.toInternalString())<0){
                    data.datumende.setFAttribut('X');
                    dc.setFehlermeldung("Datum liegt vor dem Start-Datum der Inventur.");
                    return false; // Aufskippen
                }
            }
            if (!data.datumstart.isContentEmpty() && !context.abiStamm.data.datumende.isContentEmpty()){
                if (data.datumstart.toInternalString().compareTo(context.abiStamm.data.datumende.toInternalString())>0){
                    data.datumstart.setFAttribut('X');
                    dc.setFehlermeldung("Datum liegt hinter dem Ende-Datum der Inventur.");
                    return false; // Aufskippen
                }
            }
            if (!data.datumende.isContentEmpty() && !context.abiStamm.data.datumende.isContentEmpty()){
                if (data.datumende.toInternalString().compareTo(context.abiStamm.data.datumende.toInternalString())>0){
                    data.datumende.setFAttribut('X');
                    dc.setFehlermeldung("Datum liegt hinter dem Ende-Datum der Inventur.");
                    return false; // Aufskippen
                }
            }

            // cg.numvon ist ohne Prüfziffer, cg.editItem.data.numvon mit Prüfziffer
            IInvNumFormatter formatter = (IInvNumFormatter) data.numvon.getFormatter();
            // The empty reference is a clone of numvon set from an empty string, so emptiness is
            // judged in the formatted representation.
            B2DataElementItem emptyNumItem = (B2DataElementItem) context.numvon.clone();
            emptyNumItem.fromExternalString("");
            // Range checks apply only to formatters that can increment. Exactly one filled bound
            // is an error, the bounds must be ordered as strings, a getDifference above 10000 is
            // refused, and one below 999 only warns and saving continues; a difference of 500
            // warns, 12000 is refused.
            if(formatter.canIncrement()){
                if((context.numvon.isContentEqual(emptyNumItem) || context.numbis.isContentEqual(emptyNumItem))
                        && !(context.numvon.isContentEqual(emptyNumItem) && context.numbis.isContentEqual(emptyNumItem))){
                    if(context.numvon.isContentEmpty()){
                        context.numvon.setFAttribut('X');
                    }
                    if(context.numbis.isContentEmpty()){
                        context.numbis.setFAttribut('X');
                    }
                    dc.setFehlermeldung("Nummernkreis erforderlich.");
                    return false; // Aufskippen
                } else if(context.numvon.toString().compareTo(context.numbis.toString())>0){
                    context.numvon.setFAttribut('X');
                    context.numbis.setFAttribut('X');
                    dc.setFehlermeldung("\"Inventarnr. von\" muss kleiner als \"Inventarnr. bis\" sein.");
                    return false; // Aufskippen
                } else if( !context.numvon.isContentEqual(emptyNumItem)
                        && !context.numbis.isContentEqual(emptyNumItem)
                        && formatter.getDifference(context.numvon.getContent(),context.numbis.getContent())>10000 ){
                    data.numvon.setFAttribut('X');
                    data.numbis.setFAttribut('X');
                    dc.setFehlermeldung("Es können maximal 10000 Inventarnummern reserviert werden.");
                    return false; // Aufskippen
                } else if( !context.numvon.isContentEqual(emptyNumItem)
                        && !context.numbis.isContentEqual(emptyNumItem)
                        && formatter.getDifference(context.numvon.getContent(),context.numbis.getContent())<999 ){
                    JOptionPane.showMessageDialog(context.getWindow().getDesktopPane(),
                            "Es sind weniger als 1000 Inventarnummern für diesen Gang reserviert.\n"
                                    +"Eine nachträgliche Erweiterung des Nummernkreises während der Inventur ist nicht möglich! ",
                            "Achtung! ",JOptionPane.WARNING_MESSAGE);
                }
            }
            // Base and check part are joined again for storage: base "123456789" with check "0"
            // becomes "1234567890". An empty base stores an empty value, and a formatter without
            // checksum stores the base alone.
            if(context.numvon.isContentEqual(emptyNumItem)){
                data.numvon.setContent("");
            } else if( formatter.hasCheckSum()){
                data.numvon.setContent(context.numvon.toExternalString()+context.numvonpz.toExternalString());                
            } else {
                data.numvon.setContent(context.numvon.toExternalString());                
            }
            // cg.numbis ist ohne Prüfziffer, cg.editItem.data.numbis mit Prüfziffer
            if(context.numbis.isContentEqual(emptyNumItem)){
                data.numbis.setContent("");
            } else if( formatter.hasCheckSum()){
                data.numbis.setContent(context.numbis.toExternalString()+context.numbispz.toExternalString());                
            } else {
                data.numbis.setContent(context.numbis.toExternalString());                
            }
            // The joined values, not the base parts, are tested against the template range, while
            // the error marks the base fields.
            if( Methods.isInTemplateRange(data.numvon.toString())){
                context.numvon.setFAttribut('X');
                dc.setFehlermeldung("\"Inventarnr. von\" liegt im Nummernkreis für Vorlagen.");
                return false; // Aufskippen
            } else if( Methods.isInTemplateRange(data.numbis.toString())){
                context.numbis.setFAttribut('X');
                dc.setFehlermeldung("\"Inventarnr. bis\" liegt im Nummernkreis für Vorlagen.");
                return false; // Aufskippen
            }
            // selectedStandorte must not be empty for either the insert or the update path.
            if (context.selectedStandorte.size() == 0) {
                dc.setFehlermeldung("Für den Gang sind noch keine Standorte ausgewählt.");
                return false; // Aufskippen
            }
        } else if (opCode.equals("ISTA")) {
            // A status below 2 passes unchecked. From 2 on, status 3 needs a remark, and if any
            // room list entry has status 1 or 2 the user must confirm once, since the loop stops
            // at the first such entry.
            if (context.editItem.data.status.getContent()>=2) {
                if (context.editItem.data.status.getContent()==3 && context.editItem.data.bemerkung.isContentEmpty()) {
                    dc.setFehlermeldung("Bemerkung erforderlich.");
                    context.editItem.data.bemerkung.setFAttribut('X');
                    return false;
                }
                Collection<DtaRaumListe> standorte = dc.cacheManager.get(RaumListeCache.class).getAll(KeyConverter.getRaumListeSKey(context.editItem.pKey,1)).values();
                for (DtaRaumListe dta : standorte) {
                    if (dta.data.status.getContent()==1 || dta.data.status.getContent()==2) {
                        if (JOptionPane.showConfirmDialog(
                                context.getWindow().getDesktopPane(),
                                "Achtung! Es sind nicht alle Räume fertig gemeldet.\n\nZum Abschluss der Inventur werden nur Daten aus fertig gemeldeten Standorten verarbeitet\n\nFortfahren?",
                                "Gang-Status ändern",
                                JOptionPane.YES_NO_OPTION,
                                JOptionPane.QUESTION_MESSAGE
                        ) != JOptionPane.YES_OPTION) {
                            return false;
                        }
                        break;
                    }
                }
            }
            // After its checks a status change is saved as an ordinary update.
            opCode="IUPD";
        } else if (!opCode.equals("IDEL")) {
            // Any other code except a delete is also saved as an update, while IWRT keeps its
            // insert path.
            opCode = "IUPD";
        }

        GangCache gangCache = dc.cacheManager.get(GangCache.class);
        RaumListeCache raumListeCache = dc.cacheManager.get(RaumListeCache.class);

        if (opCode.equals("IWRT")) {
            // The new gang is bound to the current inventory before the insert.
            context.editItem.pKey.abikey.copyFrom(context.abiStamm.pKey);

            try {
                // The item returned by insert replaces editItem, so the room list below and the
                // query's lastEdit use the stored version.
                context.editItem = gangCache.insert(context.editItem);
                dc.setFehlermeldung(gangCache.getLastMessage());
            } catch(Exception e) {
                // NumVon/Bis rot färben
                context.numvon.setFAttribut(context.editItem.data.numvon.getFAttribut());
                context.numbis.setFAttribut(context.editItem.data.numbis.getFAttribut());

                dc.setFehlermeldung(e.getMessage());
                return false;
            }

            try {
                // The room list is written after the gang, under the inserted gang's key; if this
                // fails, false is returned although the gang insert has already run.
                raumListeCache.updateAll(context.editItem.pKey, context.selectedStandorte);
            } catch(Exception e) {
                dc.setFehlermeldung(raumListeCache.getLastMessage());
                return false;
            }
        } else if (opCode.equals("IUPD")) {
            try {
                gangCache.update(context.editItem);
                dc.setFehlermeldung(gangCache.getLastMessage());
            } catch(Exception e) {
                // NumVon/Bis rot färben
                context.numvon.setFAttribut(context.editItem.data.numvon.getFAttribut());
                context.numbis.setFAttribut(context.editItem.data.numbis.getFAttribut());

                dc.setFehlermeldung(e.getMessage());
                return false;
            }
            // For updates the room list is only rewritten when a selection list exists.
            if (context.selectedStandorte!=null) {
                try {
                    raumListeCache.updateAll(context.editItem.pKey, context.selectedStandorte);
                } catch(Exception e) {
                    dc.setFehlermeldung(raumListeCache.getLastMessage());
                    return false;
                }
            }
        } else if (opCode.equals("IDEL")) {
            try {
                // A delete passes only the key, and no room list is written here.
                gangCache.delete(context.editItem.pKey);
                dc.setFehlermeldung(gangCache.getLastMessage());
            } catch(Exception e) {
                dc.setFehlermeldung(e.getMessage());
                return false;
            }
        }

        return true;
    }

    /**
     * liefert den Status des übergebenen Standortobjekts
     * @param isParent  <b>false</b> wenn dies ein untersten Ebene ist
     * @return  ' ' nicht gewählt/<br>'X' gewählt/<br>'Y' teilweise gewählt
     */
    public char getStandortStatus(ContextGang context, CacheableData standort, boolean isParent) {
        // Returns one of three states. A leaf gives 'X' when it is in selectedStandorte and ' '
        // otherwise, and a parent without children is treated as a leaf.
        if (isParent) {
            int countSelected = 0;
            int countNotSelected = 0;
            if (standort instanceof DtaGebaeude) {
                List<CacheableData> etagen = getRaumAuswahl(context, standort);
                if (etagen.size()==0) {
                    return getStandortStatus(context, standort , false);
                }
                for (CacheableData etage : etagen) {
                    List<CacheableData> raeume = getRaumAuswahl(context, etage);
                    char r = getStandortStatus(context, etage, raeume.size()==0?false:true);
                    // Returns 'Y' as soon as the children disagree. For floors 'X', 'X', ' ' the
                    // third finds countSelected at 2 and returns 'Y'; floors 'X', 'X' end with
                    // 'X', and all ' ' end with ' '.
                    if (r=='Y' || (r=='X' && countNotSelected > 0) || (r==' ' && countSelected>0)) {
                        return 'Y';
                    } else if (r==' ') {
                        countNotSelected++;
                    } else if (r=='X') {
                        countSelected++;
                    }
                }
            } else if (standort instanceof DtaEtage) {
                List<CacheableData> raeume = getRaumAuswahl(context, standort);
                if (raeume.size()==0) {
                    return getStandortStatus(context, standort , false);
                }
                for (CacheableData raum : raeume) {
                    char r = getStandortStatus(context, raum, false);
                    if (r=='Y' || (r=='X' && countNotSelected > 0) || (r==' ' && countSelected>0)) {
                        return 'Y';
                    } else if (r==' ') {
                        countNotSelected++;
                    } else if (r=='X') {
                        countSelected++;
                    }
                }
            }
            // Reached when all children agree, or for a parent of another type with no counts at
            // all, which yields ' '.
            if (countSelected==0 || countNotSelected==0) {
                if (countSelected>0) {
                    return 'X';
                }
                return ' ';
            }
            return 'Y';
        }
        // contains relies on equals of the location objects.
        return context.selectedStandorte.contains(standort) ? 'X' : ' ';
    }

    /**
     * selektiert die Kind-Standorte des übergebenen Standortobjekts
     * @param standort  übergeordnetes Standortobjekt
     * @param isParent  true, wenn Parent
     * @param select    true, wenn selektiert werden soll/<br>
     *                  false, wenn entfernt werden soll
     */
    public void selectStandort(ContextGang context, CacheableData standort, boolean isParent, boolean select) {
        // Applies select or deselect to every leaf below the node, recursing through floors into
        // rooms; a building or floor without children is itself the leaf.
        if (isParent) {
            if (standort instanceof DtaGebaeude) {
                List<CacheableData> etagen = getRaumAuswahl(context, standort);
                if (etagen.size()==0) {
                    selectStandort(context, standort , false, select);
                } else {
                    for (CacheableData etage : etagen) {
                        List<CacheableData> raeume = getRaumAuswahl(context, etage);
                        selectStandort(context, etage, raeume.size()==0?false:true, select);
                    }
                }
            } else if (standort instanceof DtaEtage) {
                List<CacheableData> raeume = getRaumAuswahl(context, standort);
                if (raeume.size()==0) {
                    selectStandort(context, standort , false, select);
                } else {
                    for (CacheableData raum : raeume) {
                        selectStandort(context, raum, false, select);
                    }
                }
            }
        } else {
            if (select) {
                // Adding skips duplicates, and removing a location that is not listed changes
                // nothing.
                if(!context.selectedStandorte.contains(standort))
                    context.selectedStandorte.add(standort);
            } else {
                context.selectedStandorte.remove(standort);
            }
        }
    }

    /**
     * prüft, ob die angegebene Druckoption für den Gang verfügbar ist
     */
    public boolean isStatus(String status, ContextDruckAuswahl context) {
        // Reads the current inventory and gang from the caches to decide whether a print option is
        // offered.
        DtaAbiStamm abiStamm = dc.cacheManager.get(AbiStammCache.class).get(context.dtaGangPKey.abikey);
        DtaGang dtaGang = dc.cacheManager.get(GangCache.class).get(context.dtaGangPKey);
        if (status.equals("Kontrollblatt")) {
            // Control sheet, empty list and new barcodes require an inventory status below 3 and a
            // gang status below 2.
            if (abiStamm.data.status.getContent() < 3 && dtaGang.data.status.getContent() < 2) {
                return true;
            }
        } else if (status.equals("BarcodesVorhandene")) {
            // Existing barcodes additionally require ersterf to be false.
            if (abiStamm.data.status.getContent() < 3 && dtaGang.data.status.getContent() < 2 && abiStamm.data.ersterf.isFalse()) {
                return true;
            }
        } else if (status.equals("BarcodesNeue")) {
            if (abiStamm.data.status.getContent() < 3 && dtaGang.data.status.getContent() < 2) {
                if (!dtaGang.data.numvon.isContentEmpty() && !dtaGang.data.numbis.isContentEmpty()) {
                    // New barcodes also need both bounds stored and a global formatter that can
                    // increment.
                    IInvNumFormatter formatter = (IInvNumFormatter) InvNumFormatterFactory.getInstance().getFormatter();
                    if (formatter.canIncrement()) {
                        return true;
                    }
                }
            }
        } else if (status.equals("Zaehlliste") || status.equals("Zaehlergebnisliste") || status.equals("ZaehlisteMitAenderungen")) {
            // Count lists need an inventory status of at least 2 together with ersterf false or
            // status 4 and up, or else a gang status of at least 2. The plain list is then offered
            // below gang status 2, the result list and the list with changes from 2 on; inventory
            // 2 with ersterf false and gang 1 gives only the plain list.
            if ((abiStamm.data.status.getContent() >= 2 && (abiStamm.data.ersterf.isFalse() || abiStamm.data.status.getContent() >= 4)) || dtaGang.data.status.getContent() >= 2) {
                if (dtaGang.data.status.getContent() < 2 && status.equals("Zaehlliste")) {
                    return true;
                }
                if (dtaGang.data.status.getContent() >= 2 && status.equals("Zaehlergebnisliste")) {
                    return true;
                }
                if (dtaGang.data.status.getContent() >= 2 && status.equals("ZaehlisteMitAenderungen")) {
                    return true;
                }
            }
        } else if (status.equals("ZaehllisteMitLeerseiten")) {
            // The list with empty pages needs an inventory status of exactly 2, ersterf false and
            // a gang status below 2.
            if (abiStamm.data.status.getContent() >= 2 && abiStamm.data.status.getContent() < 3 && abiStamm.data.ersterf.isFalse() && dtaGang.data.status.getContent() < 2) {
                return true;
            }
        } else if (status.equals("LeereZaehlliste")) {
            if (abiStamm.data.status.getContent() < 3 && dtaGang.data.status.getContent() < 2) {
                return true;
            }
        }
        // Unknown option names and unmet conditions both give false.
        return false;
    }

    /**
     * druckt die Zählliste des Ganges
     *
     * @param sender
     * @param params  Gang-Schlüssel und Druckoptionen
     */
    public static void druckeZaehlliste(B2ProgressBar sender, Object[] params) throws Exception {
        // Static so the progress bar can run it without an instance; the unboxing casts throw if
        // an entry is null or not a Boolean, so callers must pass all seven entries in this order.
        DtaGangPKey dtaGangPKey = (DtaGangPKey) params[0];
        boolean withEmptyPages = (Boolean) params[1];
        boolean onlyEmtyPages = (Boolean) params[2];
        boolean withHistory = (Boolean) params[3];
        boolean mitPlatzBemerkungen = (Boolean) params[4];
        boolean sortiert = (Boolean) params[5];
        boolean mitBeschreibung = (Boolean) params[6];
        // The progress bar is passed on to the layout together with the gang key and the options.
        Preview prev = new Preview();
        prev.execute(null,
                "Gang " + dtaGangPKey.gangnr.toString(),
                1,
                1,
                -1,
                new LayoutZaehlliste(sender, dtaGangPKey, withEmptyPages, onlyEmtyPages, withHistory, mitPlatzBemerkungen, sortiert, mitBeschreibung));
    }

    /**
     * Export and import both push the same ContextSync dialog.
     */
    public void fileExport(ContextGangSelect context) {
        context.getWindow().pushContext(new ContextSync());
    }

    /**
     * Opens the same dialog as fileExport.
     */
    public void fileImport(ContextGangSelect context) {
        context.getWindow().pushContext(new ContextSync());
    }
}
