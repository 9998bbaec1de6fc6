/*
 * Drives the main selection screen and its three small dialogs: saving or deleting a named search,
 * editing a lock or information text, and the panels of free-field and movement conditions.
 * onInitContext fills a new ContextSelect from the user session, licence flags, master data, the
 * asset-accounting proxy and saved searches; onUpdateContext refreshes the parts a closed child
 * dialog may have changed. handleContext dispatches each operation code, either to a server
 * request or by pushing a child context. Search requests are built as WHERE and JOIN strings from
 * the entered fields. Shared state lives in dc (session, caches, connection) and the AnlBuProxy
 * and Stapel singletons, and initLizenz must run before getStammdatenArten.
 */
package de.ixnovo.Kai.client.select;

import de.ixnovo.Basics.B2Convert;
import de.ixnovo.Basics.B2Parameter;
import de.ixnovo.Basics.B2ProgressBar;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Basics.FileDialog;
import de.ixnovo.DataItems.B2DataElementDateItem;
import de.ixnovo.DataItems.B2DataElementItem;
import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.DataItems.B3DataGroupItem;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.AnlBuProxy;
import de.ixnovo.Kai.Const;
import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.PojoConverter;
import de.ixnovo.Kai.UserSession;
import de.ixnovo.Kai.XML;
import de.ixnovo.Kai.cache.CacheManager;
import de.ixnovo.Kai.cache.ConnectionCache;
import de.ixnovo.Kai.cache.KeyConverter;
import de.ixnovo.Kai.cache.RubrikCache;
import de.ixnovo.Kai.cache.cacheFilter.CacheFilterModes;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.client.KaiClient;
import de.ixnovo.Kai.client.SubCtrl;
import de.ixnovo.Kai.client.abi.ContextInventur;
import de.ixnovo.Kai.client.abiUebersicht.ContextAbiUebersicht;
import de.ixnovo.Kai.client.anl.ContextAnlDlg;
import de.ixnovo.Kai.client.anl.ContextAnlQry;
import de.ixnovo.Kai.client.anl.ContextAnlTabQry;
import de.ixnovo.Kai.client.anl.CtrlAnl;
import de.ixnovo.Kai.client.anmeld.ContextAnmeld;
import de.ixnovo.Kai.client.barcodes.ContextBarcodes;
import de.ixnovo.Kai.client.benutzer.ContextBenutzerQry;
import de.ixnovo.Kai.client.berichtsDokumente.ContextBerichtsDokumentAuswahl;
import de.ixnovo.Kai.client.berichtsDokumente.ContextBerichtsDokumentVerwaltung;
import de.ixnovo.Kai.client.etiketten.ContextEtiQry;
import de.ixnovo.Kai.client.filter.ContextFilterQry;
import de.ixnovo.Kai.client.filter.ContextXmlFilter;
import de.ixnovo.Kai.client.freeitemsdef.FidMethods;
import de.ixnovo.Kai.client.gang.ContextGangSelect;
import de.ixnovo.Kai.client.inventar.ContextInv;
import de.ixnovo.Kai.client.inventar.ContextInvQry;
import de.ixnovo.Kai.client.inventar.ContextInvSammelAbfrage;
import de.ixnovo.Kai.client.journal.ContextJournal;
import de.ixnovo.Kai.client.lizenz.ContextLizenz;
import de.ixnovo.Kai.client.mandanten.ContextMandantenQry;
import de.ixnovo.Kai.client.mengeneinheiten.ContextMengenEinheit;
import de.ixnovo.Kai.client.orgeinheit.ContextOrgEinheit;
import de.ixnovo.Kai.client.rubriken.ContextRubrik;
import de.ixnovo.Kai.client.sammelInventar.ContextSammelInventar;
import de.ixnovo.Kai.client.standort.ContextStandort;
import de.ixnovo.Kai.client.support.ContextSupport;
import de.ixnovo.Kai.client.tabellen.ContextTabellen;
import de.ixnovo.Kai.client.typen.ContextTypen;
import de.ixnovo.Kai.client.verbindungen.ContextVerbindungQry;
import de.ixnovo.Kai.data.DtaAbiStamm;
import de.ixnovo.Kai.data.DtaAnlTab;
import de.ixnovo.Kai.data.DtaConnection;
import de.ixnovo.Kai.data.DtaCountData;
import de.ixnovo.Kai.data.DtaFreeItem;
import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.Kai.data.DtaInvData;
import de.ixnovo.Kai.data.DtaInvPKey;
import de.ixnovo.Kai.data.DtaInvSKey01;
import de.ixnovo.Kai.data.DtaMandant;
import de.ixnovo.Kai.data.DtaMengenEinheit;
import de.ixnovo.Kai.data.DtaRubrik;
import de.ixnovo.Kai.data.DtaServerMetaData;
import de.ixnovo.Kai.exception.MandantenSperreException;
import de.ixnovo.Kai.filterCtrl.DtaFilter;
import de.ixnovo.Kai.filterCtrl.FilterCtrl;
import de.ixnovo.Kai.formatter.IInvNumFormatter;
import de.ixnovo.Kai.formatter.InvNumFormatterFactory;
import de.ixnovo.Kai.freeItems.AnlTabField;
import de.ixnovo.Kai.freeItems.FreeItem;
import de.ixnovo.Kai.freeItems.FreeItemException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.LizenzFeature;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.Sperre;
import de.ixnovo.Kai.pojo.SuchKriteriumFreifeld;
import de.ixnovo.Kai.pojo.Suchkriterium;
import de.ixnovo.Kai.print.layouts.LayoutStammFreifelder;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.shared.enumeration.ListArt;
import de.ixnovo.Kai.shared.enumeration.ManBuckrMode;
import de.ixnovo.Kai.shared.enumeration.Status;
import de.ixnovo.Kai.shared.enumeration.SuchArt;
import de.ixnovo.Kai.shared.enumeration.Zuordnung;
import de.ixnovo.Kai.shared.exception.LizenzException;
import de.ixnovo.Kai.utils.DatePicker;
import de.ixnovo.Kai.utils.Stapel;
import de.ixnovo.Kai.utils.comparator.DtaFreeItemSuchfeldNrComparator;
import de.ixnovo.Kai.utils.comparator.InvComparator;
import de.ixnovo.ScreenItems2.B2Action;
import de.ixnovo.ScreenItems2.B2ActionQueue;
import de.ixnovo.ScreenItems2.B2DialogContext;
import de.ixnovo.ScreenItems2.B2DialogWindow;
import de.ixnovo.ScreenItems2.B2SubCtrl;
import de.ixnovo.Translator.XLSWriter;
import de.ixnovo.halloServer.AbstractSql;
import de.ixnovo.halloServer.messages.B3MessageGetRequest;
import de.ixnovo.halloServer.messages.B3MessageGetResponse;
import de.ixnovo.halloServer.messages.B3MessagePutRequest;
import de.ixnovo.halloServer.messages.B3MessagePutResponse;
import de.ixnovo.halloServer.messages.B3MessageQryRequest;
import de.ixnovo.halloServer.messages.B3MessageQryResponse;
import de.ixnovo.jGoodies.HelpDialog;
import de.ixnovo.javaPrint.output.Preview;

import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Stack;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.stream.Collectors;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.jdom2.Document;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring bean whose serviceProvider is injected by the container. The constructor hands SubCtrl
 * the five context classes this controller serves, and the init, update and dispatch methods
 * branch on exactly those types.
 */
@Component
public class CtrlSelect extends SubCtrl {
    /**
     * Operator list offered for free fields of type Text or Schalter. The entry is "=" followed by
     * two blanks, and appendSqlRestiction compares against that exact string to choose a
     * case-insensitive LIKE search, so the padding must not be trimmed here.
     */
    public final static List<String> RESTRICTIONS = new ArrayList<String>();

    static {
        RESTRICTIONS.add("=  ");
    }

    /**
     * Operators offered for every free-field type other than Text and Schalter. In the search, a
     * "von" operator together with a second "bis" operator is checked as a range before any
     * condition is added.
     */
    public final static List<String> RESTRICTIONS_DATUM = new ArrayList<String>();

    static {
        RESTRICTIONS_DATUM.add("=  ");
        RESTRICTIONS_DATUM.add("von");
        RESTRICTIONS_DATUM.add("bis");
    }

    /**
     * The second operator can only be "bis", so value2 always acts as an upper bound: "<=" in the
     * inventory search and the default branch in appendSqlRestiction for movement data.
     */
    public final static List<String> RESTRICTIONS_DATUM2 = new ArrayList<String>();

    static {
        RESTRICTIONS_DATUM2.add("bis");
    }

    /**
     * Every permission, Mandant, licence, journal and inventory service call goes through this
     * field, so it is null until Spring has injected the bean.
     */
    @Autowired
    private ServiceProvider serviceProvider;

    /**
     * The registered context types decide which contexts the framework routes to this controller;
     * a type missing here would never reach the branches below.
     */
    public CtrlSelect() {
        super(ContextSelect.class, ContextSelectSuchkriterium.class, ContextSperrtext.class, ContextSelectBewegungen.class, ContextSelectFreieSuchfelder.class);
    }

    /**
     * Called when newContext is pushed; context is the context that was on top before, so it tells
     * which dialog opened the new one and which action carried data.
     */
    public void onInitContext(String opecod, B2DialogContext context, B2DialogContext newContext) throws Exception {
        if (newContext instanceof ContextSelect) {
            ContextSelect contextSelect = (ContextSelect) newContext;
            // The user is stored first because the three permission checks below take it as their
            // argument.
            contextSelect.user = dc.user.getUser();

            contextSelect.darfBenutzerVerwalten = serviceProvider.getBerechtigungsService().darfBenutzerVerwalten(contextSelect.user);
            contextSelect.darfMandantenVerwalten = serviceProvider.getBerechtigungsService().darfMandantenVerwalten(contextSelect.user);
            contextSelect.darfBuchungskreiseVerwalten = serviceProvider.getBerechtigungsService().darfBuchungskreiseVerwalten(contextSelect.user);

            // Everything that depends on the server is wrapped so that an exception is swallowed
            // only when the connection's last return code is 95; any other failure propagates and
            // the dialog does not open.
            try {
                final Buchungskreis buckrParams = dc.user.getBuckrParams();
                // dtaMan mirrors the current Buchungskreis parameters as a data group, and invKey
                // takes its primary key so single inventory lookups run against the logged-in
                // Mandant and Buchungskreis.
                contextSelect.dtaMan.copyFrom(PojoConverter.convertToDataGroup(buckrParams, DtaMandant.class));
                contextSelect.invKey.manHH.copyFrom(contextSelect.dtaMan.pKey);

                // The current client level is shown in the field and is also the fallback value
                // for the Kai_LogLevel parameter read below.
                contextSelect.logLevelClient.setContent(B2Protocol.getLogLevel());

                // Loads the Mandant and Buchungskreis maps before the licence flags and
                // master-data list are computed.
                initMandantBuckr(contextSelect);

                // Formatter setup happens before the search fields and the barcode field are built
                // below, because both take their length from the inventory number formatter.
                dc.initFormatter(buckrParams);

                // Lizenzierte Features des Mandanten ermitteln.
                initLizenz(contextSelect);

                // LogLevel aus den Parametern holen
                String logLevelName = B2Parameter.getInstance().get("Kai_LogLevel", contextSelect.logLevelClient.toString().trim()).trim();
                // Kai_LogLevel may be a number on the BTF scale, converted to a java.util.logging
                // level, or a level name such as "WARNING" that Level.parse accepts. A value that
                // is neither makes Level.parse throw IllegalArgumentException, which reaches the
                // outer catch.
                try {
                    B2Protocol.getInstance().setLevel(B2Protocol.convertBTF2JavaLogLevel(Integer.valueOf(logLevelName)));
                } catch (NumberFormatException e) {
                    B2Protocol.getInstance().setLevel(Level.parse(logLevelName));
                }

                // LogLevel vom Server holen
                logLevelName = dc.serverProperties.getProperty("Kai_LogLevel", "100").trim();
                // A numeric server level from serverProperties (default "100") fills
                // logLevelServer, which the LOGL operation later sends back to the server.
                try {
                    contextSelect.logLevelServer.setContent(Integer.valueOf(logLevelName));
                } catch (NumberFormatException e) {
                    B2Protocol.getInstance().setLevel(Level.parse(logLevelName));
                }

                // Stammdatenauswahl initialisieren
                contextSelect.stammdatenArten = getStammdatenArten(contextSelect, dc.user);
                // Runs after the list is built because it preselects the first entry when nothing
                // is chosen and then enables the matching buttons.
                setStammdatenButtons(contextSelect);

                // The search key groups for location, organisation unit and type get the current
                // manHH so their lookups resolve inside the logged-in Mandant and Buchungskreis.
                contextSelect.suchRaum.etageKey.gebaeudeKey.manHH.copyFrom(dc.user.getManHH());
                contextSelect.suchBereich.orgEinheitKey.manHH.copyFrom(dc.user.getManHH());
                contextSelect.suchType.hauptTypeKey.manHH.copyFrom(dc.user.getManHH());

                // Lesemodi des Caches
                contextSelect.cacheFilterModesList = new ArrayList<>();
                // On the new empty list this adds EXTENDEDVIEW only when the Buchungskreis is
                // "0000"; FLAT is appended afterwards, giving [EXTENDEDVIEW, FLAT] or just [FLAT].
                updateCacheFilterModes(contextSelect);
                // FLAT stays in the list for good; later Buchungskreis switches only add or remove
                // EXTENDEDVIEW.
                contextSelect.cacheFilterModesList.add(CacheFilterModes.FLAT);

                // Felder zurücksetzen
                initAllSuchFelder(contextSelect);

                // The proxy must be initialised before initContextAnlSKey, initSwitchableApplIds
                // and initSucharten, all of which read its state.
                AnlBuProxy.getInstance().init(dc.user.getManHH(), true);
                // Leaves contextAnlSKey null when no asset tableau or dialog configuration exists
                // for this Buchungskreis.
                initContextAnlSKey(contextSelect);

                // Needs the initialised proxy, since it compares every cached connection with the
                // proxy's current application id.
                initSwitchableApplIds(contextSelect);
                // The barcode field length depends on whether the formatter uses a check digit.
                setBarcodeInventarNummer(contextSelect);
                getAllSuchkriterien(contextSelect);

                // Offline capture is granted per user and Buchungskreis, so it is recomputed
                // whenever the Buchungskreis changes.
                contextSelect.darfOfflineErfassen = serviceProvider.getBerechtigungsService().darfOfflineErfassen(contextSelect.user,
                        dc.user.getBuckr());

                // Locking is offered only when the Mandant currently has no lock.
                contextSelect.isSperrenEnabled = serviceProvider.getMandantenService().getSperre(dc.user.getMandant()) == null;

                // Lizenz des Mandanten muss ausreichend sein.
                // Lizenz fuer dessen Inventaranzahl pruefen.
                LizenzException licException = null;
                // The licence exception is kept instead of thrown so login still completes and the
                // message can be shown through the action queue below.
                try {
                    serviceProvider.getLizenzService().checkInventarAnzahl(dc.user.getMandant());
                } catch (LizenzException e) {
                    licException = e;
                }

                // Only after a login from ContextAnmeld with op code "!singleSignOn" does the user
                // information text take precedence: USRI shows it and appends the licence message.
                // Everywhere else only a licence violation opens a dialog.
                if (context instanceof ContextAnmeld && "!singleSignOn".equals(opecod)) {
                    ContextAnmeld contextAnmeld = (ContextAnmeld) context;

                    // USRI receives licException as its action object, which may be null;
                    // onInitContext of ContextSperrtext appends its message only when it is an
                    // Exception.
                    if (contextAnmeld.userInfoText != null) {
                        // Benutzer-Information anzeigen.
                        B2ActionQueue.getInstance().addAndExecute(new B2Action(contextSelect, "USRI", licException));
                    } else if (licException != null) {
                        // Without an information text the licence violation alone is shown through
                        // IMAX.
                        B2ActionQueue.getInstance().addAndExecute(new B2Action(contextSelect, "IMAX", licException));
                    }
                } else if (licException != null) {
                    // Lizenz des anmeldenden Mandant für die Anzahl von Inventarstücken ist ueberschritten
                    B2ActionQueue.getInstance().addAndExecute(new B2Action(contextSelect, "IMAX", licException));
                }

                // Runs last because the available search modes depend on the Buchungskreis and on
                // whether the proxy initialised.
                initSucharten(contextSelect);
            } catch (Exception e) {
                // The return code is read from the shared connection, so it reflects whichever
                // server request ran last before the exception.
                if (dc.con.getRetcode() != 95) {
                    throw e;
                }
            }
        } else if (newContext instanceof ContextSelectSuchkriterium) {
            // The save/delete dialog is only set up when opened from the main screen, since it
            // needs that screen's fields.
            if (context instanceof ContextSelect) {
                ContextSelect contextSelect = (ContextSelect) context;
                ContextSelectSuchkriterium contextSelectSuchkriterium = (ContextSelectSuchkriterium) newContext;

                // Snapshot of every search field at the moment the dialog opens; false marks it as
                // a normal search, not a Stapel listing.
                contextSelectSuchkriterium.suchkriterium = createSuchKriterium(contextSelect, false);

                // The name comes from the criteria combo box; the user can change it in the dialog
                // before saving.
                contextSelectSuchkriterium.suchkriterium.setName(contextSelect.selectedKriteriumItem.getContent().trim());
                // KBEA opens the dialog for saving and KLOE for deleting; initDialogTitle then
                // picks the caption from this mode.
                if (opecod.equals("KBEA")) {
                    contextSelectSuchkriterium.setModeInsert();
                } else if (opecod.equals("KLOE")) {
                    contextSelectSuchkriterium.setModeDelete();
                }
                initDialogTitle(contextSelectSuchkriterium);
            }
        } else if (newContext instanceof ContextSperrtext) {
            ContextSperrtext contextSperrtext = (ContextSperrtext) newContext;

            // MSPE prepares a lock: the text is editable and prefilled with the Mandant and the
            // locking user, and isSperre makes SSVE store a lock instead of information.
            if (opecod.equals("MSPE")) {
                contextSperrtext.helpParameter = "WARTARBEIT";
                contextSperrtext.isSperre = true;
                contextSperrtext.setModeUpdate();
                contextSperrtext.setCaption("Erfassung Sperrtext");
                contextSperrtext.text = "Mandant " + dc.user.getMandant().getMandant() + " ist von Benutzer " + dc.user.getUser().getUserid()
                        + " gesperrt.";
            } else if (opecod.equals("USRI")) {
                // USRI shows the server's information text read-only; isSperre false makes a later
                // SSVE store information, not a lock.
                contextSperrtext.isSperre = false;
                final Sperre info = serviceProvider.getMandantenService().getInfo();
                contextSperrtext.text = info != null ? info.getSperrtext() : null;
                // The action that opened this dialog belongs to the caller context; at login it
                // carries the licence exception, whose message is appended in bold HTML.
                if (context.getAction().getActionObject() instanceof Exception) {
                    if (contextSperrtext.text == null) {
                        contextSperrtext.text = "<html><body>" + ((Exception) context.getAction().getActionObject()).getMessage()
                                + "</b><br></body></html>";
                    } else {
                        contextSperrtext.text += "<html><body><br><br><b>" + ((Exception) context.getAction().getActionObject()).getMessage()
                                + "</b><br></body></html>";
                    }
                }
                // Show mode makes getText wrap the text in HTML and turn stored line breaks into
                // <br>.
                contextSperrtext.setModeShow();
                contextSperrtext.setCaption("Benutzerinformation");
            } else if (opecod.equals("USRE")) {
                // USRE edits the same information text that USRI shows; update mode makes getText
                // hand over real newlines for editing.
                contextSperrtext.helpParameter = "INFOTEXT";
                final Sperre info = serviceProvider.getMandantenService().getInfo();
                contextSperrtext.text = info != null ? info.getSperrtext() : null;
                contextSperrtext.setModeUpdate();
                contextSperrtext.setCaption("Erfassung Benutzerinformation");
            } else if (opecod.equals("IMAX")) {
                // Die Inventarzahl des Mandanten ist zu gross.
                contextSperrtext.isSperre = false;
                // IMAX leaves the text untouched here because handleContext filled it with the
                // licence message before pushing this context.
                contextSperrtext.setModeShow();
                contextSperrtext.setCaption("Benutzerinformation");
            }
        }
    }

    public void onUpdateContext(String opecod, B2DialogContext oldContext, B2DialogContext newContext) throws Exception {
        // Called when a child dialog closes and ContextSelect is on top again; oldContext is the
        // dialog that just closed, and the branches reload only what that dialog could have
        // changed.
        if (newContext instanceof ContextSelect) {
            ContextSelect contextSelect = (ContextSelect) newContext;

            // Remembered before re-initialising so the Verbindungen branch below can tell whether
            // a connection became available during that dialog.
            boolean anlBuWasInitialized = AnlBuProxy.getInstance().isInitialized();
            try {
                // A failed proxy start only shows its message; the rest of the update runs without
                // asset accounting.
                AnlBuProxy.getInstance().init(dc.user.getManHH(), false);
            } catch (Exception e) {
                contextSelect.getWindow().setStatusText(e.getMessage());
                // kann/darf keine Verbindung mit der Anlagenbuchhaltung
                // herstellen.
            }

            // After the support dialog both the instance cache and the static caches are cleared
            // and the screen is reloaded much like at login.
            if (oldContext instanceof ContextSupport) {
                // caches sind nach dem "Supporter" stale.
                // wenn der support aufgerufen wurde, dann den cache
                // clearen.
                if (dc.cacheManager != null) {
                    dc.cacheManager.clear();
                }
                // Static reset in addition to clearing dc.cacheManager; the instance may be null,
                // the static call runs regardless.
                CacheManager.resetCaches();

                // Mandant and Buchungskreis maps are reloaded before the licence flags, which
                // later code reads.
                initMandantBuckr(contextSelect);

                // Lizenzierte Features des Mandanten ermitteln.
                initLizenz(contextSelect);

                // The current Buchungskreis parameters are fetched again, since the support dialog
                // may have changed them.
                Buchungskreis buckrParams = dc.user.getBuckrParams();
                contextSelect.dtaMan.copyFrom(PojoConverter.convertToDataGroup(buckrParams, DtaMandant.class));
                contextSelect.invKey.manHH.copyFrom(dc.user.getManHH());

                // Mandant and Buchungskreis are fetched fresh and set into the session so the user
                // object matches the server after support changes.
                Mandant mandant = serviceProvider.getMandantenService().getMandant(contextSelect.user, contextSelect.dtaMan.pKey.getMandant());
                Buchungskreis buckr = serviceProvider.getMandantenService().getBuchungskreis(contextSelect.user,
                        contextSelect.dtaMan.pKey.getMandant(), contextSelect.dtaMan.pKey.getBucKr());
                dc.setManHH(serviceProvider, mandant, buckr);

                dc.initFormatter(buckrParams);

                // Re-initialised with the new manHH before the asset search context is rebuilt.
                AnlBuProxy.getInstance().init(dc.user.getManHH(), true);
                initContextAnlSKey(contextSelect);

                initAllSuchFelder(contextSelect);

                contextSelect.stammdatenArten = KaiClient.getInstance().getCtrlSelect().getStammdatenArten(contextSelect, dc.user);
            } else if (oldContext instanceof ContextSammelInventar) {
                // Was wurde im Sammelinventar angelegt ?
                ContextSammelInventar contextSammelInventar = (ContextSammelInventar) oldContext;
                // IWRT from the collective dialog passes its last created inventory; the list must
                // not be empty, otherwise get(-1) throws.
                if (opecod.equals("IWRT")) {
                    afterNewInventar(contextSelect, contextSammelInventar.inventarList.get(contextSammelInventar.inventarList.size() - 1));
                }
            } else if (oldContext instanceof ContextInvSammelAbfrage) {
                // Was wurde in der Inventarabfrage angelegt ?
                ContextInvSammelAbfrage contextInvSammelAbfrage = (ContextInvSammelAbfrage) oldContext;
                // SAOK from the collective query passes the inventory it created.
                if (opecod.equals("SAOK")) {
                    afterNewInventar(contextSelect, contextInvSammelAbfrage.dtaInv);
                }
            } else if (oldContext instanceof ContextInv) {
                // Was wurde im Inventar angelegt ?
                ContextInv contextInv = (ContextInv) oldContext;
                // IWRT and IWSS both mean the single inventory was written, so it is handed on for
                // cache handling and the inventory stack.
                if (opecod.equals("IWRT") || opecod.equals("IWSS")) {
                    afterNewInventar(contextSelect, contextInv.inv);
                }
            } else if (oldContext instanceof ContextMandantenQry) {
                // The Mandanten dialog can change Mandanten and Buchungskreise, so the maps,
                // licence flags, master-data list, buttons, barcode length and asset context are
                // all rebuilt.
                initMandantBuckr(contextSelect);

                // Lizenzierte Features des Mandanten ermitteln.
                initLizenz(contextSelect);

                // The Buchungskreis parameters are read again so dtaMan reflects any change made
                // in the Mandanten dialog.
                Buchungskreis bukKreisParams = dc.user.getBuckrParams();
                contextSelect.dtaMan.copyFrom(PojoConverter.convertToDataGroup(bukKreisParams, DtaMandant.class));
                contextSelect.stammdatenArten = getStammdatenArten(contextSelect, dc.user);
                setStammdatenButtons(contextSelect);
                setBarcodeInventarNummer(contextSelect);

                // Re-initialised before initContextAnlSKey, which builds on the proxy state.
                AnlBuProxy.getInstance().init(dc.user.getManHH(), true);
                initContextAnlSKey(contextSelect);

                initSucharten(contextSelect);
            } else if (oldContext instanceof ContextLizenz) {
                // caches sind nach ner lizenzaenderung stale.
                if (dc.cacheManager != null) {
                    dc.cacheManager.clear();
                }
                CacheManager.resetCaches();

                // A licence change can enable or disable features, so the master-data list, asset
                // context and search modes are rebuilt after the caches are cleared.
                initMandantBuckr(contextSelect);

                // Lizenzierte Features des Mandanten ermitteln.
                initLizenz(contextSelect);

                // Stammdatenauswahl initialisieren
                contextSelect.stammdatenArten = getStammdatenArten(contextSelect, dc.user);
                setStammdatenButtons(contextSelect);

                AnlBuProxy.getInstance().init(dc.user.getManHH(), true);
                initContextAnlSKey(contextSelect);

                initSwitchableApplIds(contextSelect);

                initSucharten(contextSelect);
            } else if (oldContext instanceof ContextVerbindungQry) {
                // The search context is rebuilt only when the proxy was not initialised before
                // this update, so a newly configured connection appears without reloading an
                // existing one.
                if (!anlBuWasInitialized) {
                    initContextAnlSKey(contextSelect);
                }
            } else if (oldContext instanceof ContextSperrtext) {
                // Refreshes the lock flag after the lock or information dialog closed.
                contextSelect.isSperrenEnabled = serviceProvider.getMandantenService().getSperre(dc.user.getMandant()) == null;
            }

            // A blank field attribute on the number field becomes 'F'; a non-blank one, such as
            // the 'X' set on errors, is kept.
            if (contextSelect.invKey.nummer.getFAttribut() == ' ') {
                contextSelect.invKey.nummer.setFAttribut('F');
            }

            // Rubrics, types and imports can change free-field definitions, so both condition
            // panels are rebuilt; initValues false keeps the conditions the user already entered.
            if (oldContext instanceof ContextRubrik) {
                initBewegungsRubriken((ContextSelect) newContext, false);
                initFreieSuchfelder((ContextSelect) newContext, false);
            } else if (oldContext instanceof ContextTypen) {
                initBewegungsRubriken((ContextSelect) newContext, false);
                initFreieSuchfelder((ContextSelect) newContext, false);
            } else if (oldContext instanceof ContextXmlFilter && ((ContextXmlFilter) oldContext).workMode.equals("Import")
                    || oldContext instanceof ContextFilterQry && ((ContextFilterQry) oldContext).workMode.equals("Import")) {
                // An import counts only when the closed filter dialog ran in "Import" mode; export
                // dialogs fall through without a rebuild.
                initBewegungsRubriken((ContextSelect) newContext, false);
                initFreieSuchfelder((ContextSelect) newContext, false);
            } else if (oldContext instanceof ContextAnlTabQry) {
                // An asset tableau may have changed, so the proxy and search context are rebuilt.
                AnlBuProxy.getInstance().init(dc.user.getManHH(), true);
                initContextAnlSKey(contextSelect);
            }
            // Recomputed after every return, since any dialog may have changed the cached
            // connections.
            initSwitchableApplIds(contextSelect);

            // On SKRSAVE the saved object replaces any criterion with the same name in the map and
            // is loaded into the fields; on SKRDEL it is removed and the selection cleared.
            if (oldContext instanceof ContextSelectSuchkriterium) {
                ContextSelectSuchkriterium contextSelectSuchkriterium = (ContextSelectSuchkriterium) oldContext;

                // setSuchkriterien resets the fields first and then applies the criterion that was
                // just selected.
                if (opecod.equals("SKRSAVE")) {
                    contextSelect.kriterien.put(contextSelectSuchkriterium.suchkriterium.getName(), contextSelectSuchkriterium.suchkriterium);
                    contextSelect.selectedKriteriumItem.fromExternalString(contextSelectSuchkriterium.suchkriterium == null ? ""
                            : contextSelectSuchkriterium.suchkriterium.getName());
                    setSuchkriterien(contextSelect);
                }
                // Removal is by name, so it uses the name the criterion had when it was deleted.
                if (opecod.equals("SKRDEL")) {
                    contextSelect.kriterien.remove(contextSelectSuchkriterium.suchkriterium.getName());
                    contextSelect.selectedKriteriumItem.fromExternalString("");
                }
            }
            // The licence flags are recomputed at the end of every return to the main screen.
            initLizenz(contextSelect);
        }
    }

    /**
     * Builds the search modes offered in the combo box: inventory whenever a Buchungskreis is set,
     * asset mode when permission 21 is granted and the proxy initialised, template mode when the
     * Buchungskreis is not "0000".
     */
    private void initSucharten(ContextSelect context) throws ServiceException {
        // A new list is built each time so a mode that is no longer allowed disappears.
        context.suchArten = new ArrayList<>();
        // Without a Buchungskreis the list stays empty and the mode selector is hidden.
        if (dc.user.getBuckr() != null) {
            context.suchArten.add(SuchArt.I.getCaption());
            // Dieser Schalter soll nur zur Verfuegung stehen, wenn er frei geschaltet ist und
            // eine gueltige Anlagenbuch-Verbindung besteht.
            if (dc.user.granted(21) && AnlBuProxy.getInstance().isInitialized()) {
                context.suchArten.add(SuchArt.A.getCaption());
            }
            // Example: Buchungskreis "0000" without permission 21 gives only the inventory
            // caption, so the selector shows one entry.
            if (!dc.user.getBuckr().getBuckr().equals("0000")) {
                context.suchArten.add(SuchArt.M.getCaption());
            }
        }
        // The selector is hidden only when not even the inventory mode could be added.
        context.isSuchModusVisible = !context.suchArten.isEmpty();
    }

    /**
     * manMap maps Mandant key to data group; bucKrMap maps Mandant key to a map of Buchungskreis
     * key to data group. Both are TreeMaps and so sorted by key, and a repeated key keeps the
     * later entry.
     */
    private void initMandantBuckr(ContextSelect context) throws ServiceException {
        // Replaced with a new map on each call so entries removed on the server vanish.
        context.manMap = new TreeMap<>();
        for (Mandant m : serviceProvider.getMandantenService().getAllMandanten(context.user, ManBuckrMode.ALL)) {
            DtaMandant dtaMandant = PojoConverter.convertToDataGroup(m, DtaMandant.class);
            context.manMap.put(dtaMandant.pKey.getMandant(), dtaMandant);
        }

        // Grouped by Mandant first so the view can list only the Buchungskreise of the selected
        // Mandant.
        context.bucKrMap = new TreeMap<>();
        for (Buchungskreis buckr : serviceProvider.getMandantenService().getAllBuchungskreise(context.user, ManBuckrMode.ALL)) {
            DtaMandant dtaBuckr = PojoConverter.convertToDataGroup(buckr, DtaMandant.class);
            // The inner map is created on the first Buchungskreis of each Mandant; the assignment
            // inside put hands the new map on to the put below.
            Map<String, DtaMandant> buckrMap = context.bucKrMap.get(dtaBuckr.pKey.getMandant());
            if (buckrMap == null) {
                context.bucKrMap.put(dtaBuckr.pKey.getMandant(), buckrMap = new TreeMap<>());
            }
            buckrMap.put(dtaBuckr.pKey.getBucKr(), dtaBuckr);
        }
    }

    /**
     * Resets the Stapel singleton to inventory mode for every context this controller removes.
     * When the main screen itself closes, the logout is written to the journal; a journal failure
     * is logged but does not keep the window open.
     */
    @Override
    public boolean beforeRemoveContext(String opecod, B2DataItem currentDataItem, Stack<B2DialogContext> contextStack) throws Throwable {
        Stapel.getInstance().init(false, SuchArt.I);

        // Only the main screen's removal counts as a logout, not the closing of its small dialogs.
        if (contextStack.peek() instanceof ContextSelect) {
            try {
                serviceProvider.getJournalService().log("ANMELD", "GOFF", null, null, dc.user.getUser(), null, null, 0,
                        "Benutzer abgemeldet");
            } catch (Exception e) {
                B2Protocol.getInstance().severe("Abmeldung kann nicht protokolliert werden: " + e.getMessage());
                B2Protocol.getInstance().error(e);
            }
        }

        return super.beforeRemoveContext(opecod, currentDataItem, contextStack);
    }

    /**
     * MAIN gates everything: when it is not licensed, the && short-circuits and the other three
     * flags become false without asking the service. Example: MAIN false and ANLBU true on the
     * server still gives isFeatureAnlbuLicensed false.
     */
    private void initLizenz(ContextSelect context) throws ServiceException {
        // Flags fuer die Lizenz setzen
        dc.isFeatureMainLicensed = serviceProvider.getLizenzService().isFeatureLizensiert(dc.user.getMandant(), LizenzFeature.MAIN);
        dc.isFeatureAnlbuLicensed = dc.isFeatureMainLicensed && serviceProvider.getLizenzService().isFeatureLizensiert(dc.user.getMandant(), LizenzFeature.ANLBU);
        dc.isFeatureBewegLicensed = dc.isFeatureMainLicensed && serviceProvider.getLizenzService().isFeatureLizensiert(dc.user.getMandant(), LizenzFeature.BEWEG);
        dc.isFeatureMeldeClientLicensed = dc.isFeatureMainLicensed && serviceProvider.getLizenzService().isFeatureLizensiert(dc.user.getMandant(), LizenzFeature.MELDECLIENT);
    }

    /**
     * Collects connections other than the current asset accounting that can be switched to, as
     * application id mapped to display name; connections without a name in Const.anlBuNames are
     * skipped. The LinkedHashMap keeps the cache's iteration order.
     */
    private void initSwitchableApplIds(ContextSelect context) {
        // Aus dem Connection-Cache alle Verbindungen ausser der aktuellen
        // Anlagenbuchhaltung sammeln, zu denen ein Name bekannt ist.
        context.switchableApplids = new LinkedHashMap<String, String>();
        // With no initialised proxy the map stays empty, so the switch choice offers nothing.
        if (AnlBuProxy.getInstance().isInitialized()) {
            // dc.cacheManager must be set here; it is used without a null check.
            final Map<String, DtaConnection> m = dc.cacheManager.get(ConnectionCache.class).getAll(dc.user.getManHH());
            for (DtaConnection dtaCon : m.values()) {
                final String applId = dtaCon.data.applid.toString().trim();
                // The id is trimmed before the comparison, so padded cache values still match the
                // proxy's id.
                if (!applId.equals(AnlBuProxy.getInstance().getApplID())) {
                    final String name = Const.anlBuNames.get(applId);
                    if (name != null) {
                        context.switchableApplids.put(applId, name);
                    }
                }
            }
        }
    }

    /**
     * Nachverarbeitung nach neuem Inventar. Wenn Inventar im Musterbereich
     * angelegt wurde, müssen die Caches gelöscht werden.
     */
    private void afterNewInventar(ContextSelect contextSelect, DtaInv inv) {
        // Only templates require the caches to be rebuilt; a normal inventory goes to the stack
        // alone.
        if (Methods.isInTemplateRange(inv.pKey.nummer.toString())) {
            // caches clearen.
            clearCaches();
        }
        // Every new inventory goes onto the inventory stack, template or not.
        dc.addToInventarStack(inv);
    }

    /**
     * After the base clear, each open window whose top context is a main screen reloads its
     * Mandant and Buchungskreis maps; a service failure appears in that window's status bar and
     * does not stop the loop.
     */
    @Override
    public void clearCaches() {
        super.clearCaches();
        // Walks all windows, not just the current one, because the caches are shared.
        for (B2DialogWindow window : dc.getWindowList().values()) {
            if (window.getContextStack().peek() instanceof ContextSelect) {
                ContextSelect contextSelect = (ContextSelect) window.getContextStack().peek();
                try {
                    initMandantBuckr(contextSelect);
                } catch (ServiceException e) {
                    // dient nur dem clearen der caches.
                    window.setStatusText(e.getMessage());
                }
            }
        }
    }

    /**
     * Returns true when the operation was handled and false when the top context is none of this
     * controller's types or the save/delete dialog gets another code. For the main screen every
     * code counts as handled, and unknown ones go to asset accounting at the end.
     */
    public boolean handleContext(String opecod, B2DataItem currentDataItem, Stack<B2DialogContext> contextStack) throws Exception {
        if (contextStack.peek() instanceof ContextSelect) {
            final ContextSelect contextSelect = (ContextSelect) contextStack.peek();

            // Used only to pick between the template and inventory wording in error messages.
            boolean isMuster = contextSelect.suchArt.toString().trim().equals(SuchArt.M.getCaption());

            // MNEU, SMUZ and CHGT do no work but still return true, so the framework treats them
            // as handled.
            if (opecod.equals("MNEU")) {
                // keine Verarbeitung
            } else if (opecod.equals("SMUD")) {
                // Stapel löschen
                contextSelect.zuordnung.fromExternalString("");
                // Clears the Zuordnung and rebuilds the Stapel for the currently selected search
                // mode.
                Stapel.getInstance().init(true, SuchArt.fromString(contextSelect.suchArt.getContent()));
            } else if (opecod.equals("SMUZ")) {
                // keine Verarbeitung
            } else if (opecod.equals("BFNCH")) {
                // Bedingungen ohne Feld löschen,
                // dann leeres erzeugen wenn das letzte nicht leer ist

                for (ContextSelectBewegungen csb : contextSelect.contextSelectBewegungenList) {
                    // Loops over every movement panel. The row that fired the action gets blank
                    // values cloned from its current field definition, so the value editors match
                    // the newly chosen field type.
                    if (csb.getAction() != null && csb.getAction().getActionObject() != null) {
                        FreeItemsRestriction fir = (FreeItemsRestriction) csb.getAction().getActionObject();
                        if (fir.dtaFreeItem != null) {
                            fir.value1 = new FreeItem((DtaFreeItem) fir.dtaFreeItem.clone());
                            fir.value1.getDataItem().fromExternalString("");
                            fir.value2 = new FreeItem((DtaFreeItem) fir.dtaFreeItem.clone());
                            fir.value2.getDataItem().fromExternalString("");
                        }
                    }
                    // Rows without a field are dropped, iterating backwards so each removal does
                    // not shift indexes still to be visited.
                    for (int i = csb.restrictions.size() - 1; i >= 0; i--) {
                        FreeItemsRestriction br = csb.restrictions.get(i);
                        if (br.dtaFreeItem == null) {
                            csb.restrictions.remove(i);
                        }
                    }
                    // Keeps exactly one trailing empty row. Example: rows [A, empty, B] become [A,
                    // B] and then [A, B, empty].
                    if (csb.restrictions.size() == 0 || csb.restrictions.get(csb.restrictions.size() - 1).dtaFreeItem != null) {
                        csb.restrictions.add(new FreeItemsRestriction());
                    }
                }
                // Same clean-up for the free search fields.
                for (int i = contextSelect.contextSelectFreieSuchfelder.restrictions.size() - 1; i >= 0; i--) {
                    FreeItemsRestriction br = contextSelect.contextSelectFreieSuchfelder.restrictions.get(i);
                    if (br.dtaFreeItem == null) {
                        contextSelect.contextSelectFreieSuchfelder.restrictions.remove(i);
                    }
                }
                if (contextSelect.contextSelectFreieSuchfelder.restrictions.size() == 0
                        || contextSelect.contextSelectFreieSuchfelder.restrictions.get(contextSelect.contextSelectFreieSuchfelder.restrictions.size()
                        - 1).dtaFreeItem != null) {
                    // Unlike movement panels, a new empty row is added only while some search
                    // field is still unused, since each field may appear in one row only.
                    if (getFeldNamen(contextSelect.contextSelectFreieSuchfelder, null).size() > 0) {
                        contextSelect.contextSelectFreieSuchfelder.restrictions.add(new FreeItemsRestriction());
                    }
                }
                // The free-field row that fired the action gets blank values for its new field
                // type, just as for movement rows above.
                if (contextSelect.contextSelectFreieSuchfelder.getAction() != null
                        && contextSelect.contextSelectFreieSuchfelder.getAction().getActionObject() != null) {
                    FreeItemsRestriction fir = (FreeItemsRestriction) contextSelect.contextSelectFreieSuchfelder.getAction().getActionObject();
                    if (fir.dtaFreeItem != null) {
                        fir.value1 = new FreeItem((DtaFreeItem) fir.dtaFreeItem.clone());
                        fir.value1.getDataItem().fromExternalString("");
                        fir.value2 = new FreeItem((DtaFreeItem) fir.dtaFreeItem.clone());
                        fir.value2.getDataItem().fromExternalString("");
                    }
                }
            } else if (opecod.equals("ASUC")) {
                // Anlagen-Suche
                B3MessageQryRequest req = AnlBuProxy.getInstance().createQryReq(contextSelect.contextAnlSKey.mAtf);
                // Asset search through the proxy with the search fields in contextAnlSKey; the
                // result list opens only when rows came back, otherwise the status bar reports it.
                B3MessageQryResponse resp = AnlBuProxy.getInstance().createQryResp();
                if (AnlBuProxy.getInstance().anfragen3("ANLQRY", "IQRY", req, resp) == 0) {
                    if (resp.count.getContent() > 0) {
                        ContextAnlQry contextAnlQry = new ContextAnlQry(dc);
                        contextAnlQry.ausInvSuche = false;
                        contextAnlQry.manHH = dc.user.getManHH();
                        contextAnlQry.contextAnlSKey = contextSelect.contextAnlSKey;
                        contextAnlQry.token.copyFrom(resp.token);
                        // Each returned asset is added to the result; assets with assigned
                        // inventories get an invLines entry with a null value so the list can
                        // expand them later.
                        for (int i = 0; i < resp.count.getContent(); i++) {
                            final B3DataGroupItem anl = resp.getZeile(i);
                            contextAnlQry.result.add(anl);

                            // Zuordnungen den Anlagen hinzufügen
                            final int invCount = KaiClient.getInstance().getCtrlAnl().getInventarCount(anl);
                            // The inventory count is asked for each row separately, one call per
                            // asset in the page.
                            if (invCount > 0) {
                                contextAnlQry.invLines.put(anl, null);
                            }
                        }
                        // A full page suggests more data: when the response filled every slot in
                        // zeile, the list offers the more button and continues with the kept
                        // token.
                        contextAnlQry.showMoreButton = resp.count.getContent() == resp.zeile.length;

                        contextStack.push(contextAnlQry);

                        contextSelect.getWindow().setStatusText(AnlBuProxy.getInstance().getMessage());
                    } else {
                        contextSelect.getWindow().setStatusText("Keine Daten gefunden.");
                    }
                } else {
                    contextSelect.getWindow().setStatusText(AnlBuProxy.getInstance().getMessage());
                }
            } else if (opecod.equals("AEXP")) {
                // A null file name means the file dialog was cancelled; nothing is exported.
                String fileName = FileDialog.execute(contextSelect.getWindow().getDesktopPane(), "Export Anlagegüter", "Export", "anlagen.xlsx", "xlsx",
                        JFileChooser.FILES_ONLY);
                if (fileName == null) {
                    contextSelect.getWindow().setStatusText("Vorgang abgebrochen.");
                    return true;
                }

                // The progress bar calls the static method named "exportAnlagegueter" on this
                // class with these parameters, so the name and the order fileName, field map must
                // match that method.
                B2ProgressBar pbar = new B2ProgressBar("Export Anlagegüter", CtrlSelect.class, "exportAnlagegueter", new Object[]{
                        fileName, contextSelect.contextAnlSKey.mAtf});

                pbar.start();

                // The result text wins over an exception, and cancellation is reported only when
                // neither exists.
                if (pbar.getResult() != null) {
                    contextSelect.getWindow().setStatusText((String) pbar.getResult());
                } else if (pbar.getLastException() != null) {
                    contextSelect.getWindow().setStatusText(pbar.getLastException().getMessage());
                } else if (pbar.isCancelled()) {
                    contextSelect.getWindow().setStatusText("Vorgang abgebrochen.");
                }
            } else if (opecod.equals("INEU")) {
                // Template numbers cannot be created while running detached; the field is marked
                // and nothing is pushed.
                if (DialogController.abgekoppelt && Methods.isInTemplateRange(contextSelect.invKey.nummer.toString())) {
                    contextSelect.getWindow().setStatusText("Keine Musteranlage/-verwaltung im abgekoppelten Modus möglich");
                    contextSelect.invKey.nummer.setFAttribut('X');
                    return true;
                }
                // New inventory dialog; its result returns through onUpdateContext with IWRT or
                // IWSS.
                ContextInv contextInv = new ContextInv(dc);
                contextStack.push(contextInv);
            } else if (opecod.equals("IAEN") || opecod.equals("IANZ")) {
                // Checks in order: number entered, number valid for the formatter, not a template
                // in detached mode. Each failure marks the field with 'X' and ends handling.
                IInvNumFormatter formatter = (IInvNumFormatter) InvNumFormatterFactory.getInstance().getFormatter();
                // An empty number gets the template or inventory wording according to the search
                // mode.
                if (contextSelect.invKey.nummer.isContentEmpty()) {
                    contextSelect.getWindow().setStatusText(isMuster ? "Musternummer erforderlich." : "Inventarnummer erforderlich.");
                    contextSelect.invKey.nummer.setFAttribut('X');
                    return true;
                }
                // The formatter keeps the reason of the last failed check, shown unchanged.
                if (!formatter.isValidInvNr(contextSelect.invKey.nummer.toString())) {
                    contextSelect.getWindow().setStatusText(formatter.getLastError());
                    contextSelect.invKey.nummer.setFAttribut('X');
                    return true;
                }
                if (DialogController.abgekoppelt && Methods.isInTemplateRange(contextSelect.invKey.nummer.toString())) {
                    contextSelect.getWindow().setStatusText("Keine Musteranlage/-verwaltung im abgekoppelten Modus möglich");
                    contextSelect.invKey.nummer.setFAttribut('X');
                    return true;
                }

                // Reads the inventory by its full key; the op code (IAEN or IANZ) is sent to the
                // server trimmed.
                B3MessageGetRequest req = MessageFactory.newGetReq(MessageFactory.getInvReq);
                B3MessageGetResponse resp = MessageFactory.newGetResp(MessageFactory.getInvResp);
                req.pKey.copyFrom(contextSelect.invKey);
                // Server failure marks the number and shows the connection message.
                if (dc.con.anfragen3("INVGET", opecod.trim(), req, resp) == 0) {
                    ContextInv contextInv = new ContextInv(dc);
                    contextInv.inv.copyFrom(resp.data);
                    // Organisation-unit permission is checked on the client after reading, so the
                    // record is fetched but not shown without permission.
                    if (!dc.user.grantedOE(contextInv.inv.data.orgEinheit.toString())) {
                        contextSelect.invKey.nummer.setFAttribut('X');
                        contextSelect.getWindow().setStatusText(
                                "Keine Berechtigung für " + contextSelect.dtaMan.data.bezeichnungOrgeinheit.getContent().trim() + " "
                                        + contextInv.inv.data.orgEinheit.toString());
                        return true;
                    }
                    // Changes are refused while an inventory count is running, recognised by a
                    // non-empty abinummer; display with IANZ stays possible.
                    if (opecod.equals("IAEN") && !contextInv.inv.data.abinummer.isContentEmpty()) {
                        contextSelect.invKey.nummer.setFAttribut('X');
                        contextSelect.getWindow().setStatusText(
                                "Inventargut kann wegen laufender Inventur " + contextInv.inv.data.abinummer.toString().trim() + " nicht geändert werden.");
                        return true;
                    }
                    // Pushed only after all checks passed.
                    contextStack.push(contextInv);
                } else {
                    contextSelect.invKey.nummer.setFAttribut('X');
                    contextSelect.getWindow().setStatusText(dc.con.getMessage());
                    return true;
                }
            } else if (opecod.equals("IDEL")) {
                // Deletion needs a date; the request carries manHH, main type, sub type and that
                // date as the disposal date.
                if (contextSelect.loeschDatum.isContentEmpty()) {
                    contextSelect.loeschDatum.setFAttribut('X');
                    contextSelect.getWindow().setStatusText("Datum erforderlich.");
                } else {
                    // Nothing is sent unless the user confirms.
                    if (JOptionPane.showConfirmDialog(contextSelect.getWindow().getDesktopPane(), "Inventargüter löschen ?", "Inventargüter löschen",
                            JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
                        // The first key row carries manHH and the first data row carries the
                        // selection; no response object is read, only the connection message.
                        B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putInvReq);
                        ((DtaInvPKey) req.getPKeyZeile(0)).manHH.copyFrom(dc.user.getManHH());
                        ((DtaInvData) req.getDataZeile(0)).hauptTyp.copyFrom(contextSelect.delType.hauptTypeKey.haupttyp);
                        ((DtaInvData) req.getDataZeile(0)).unterTyp.copyFrom(contextSelect.delType.untertyp);
                        ((DtaInvData) req.getDataZeile(0)).datumAbgang.copyFrom(contextSelect.loeschDatum);
                        // Success and failure both end with the connection message in the status
                        // bar.
                        dc.con.anfragen3("INVPUT", "IDEL", req, null);
                        contextSelect.getWindow().setStatusText(dc.con.getMessage());
                    }
                }
            } else if (opecod.equals("IHAUS")) {
                // Switches to the Mandant and Buchungskreis in dtaMan; a missing Buchungskreis
                // falls back to "0000". A MandantenSperreException marks the screen as locked and
                // shows its message, and the steps after the catch still run.
                try {
                    final Mandant mandant = serviceProvider.getMandantenService().getMandant(contextSelect.user, contextSelect.dtaMan.pKey.getMandant());
                    Buchungskreis buckr = serviceProvider.getMandantenService().getBuchungskreis(contextSelect.user, contextSelect.dtaMan.pKey.getMandant(),
                            contextSelect.dtaMan.pKey.getBucKr());
                    // Fallback to the overall Buchungskreis "0000" of the same Mandant.
                    if (buckr == null) {
                        buckr = serviceProvider.getMandantenService().getBuchungskreis(contextSelect.user, contextSelect.dtaMan.pKey.getMandant(), "0000");
                    }
                    // Sets the new Mandant and Buchungskreis on the session; the steps below read
                    // the session.
                    dc.setManHH(serviceProvider, mandant, buckr);

                    // Only reached when the switch succeeded; the offline and lock flags follow
                    // the new Buchungskreis and Mandant.
                    contextSelect.isGesperrt = false;
                    contextSelect.darfOfflineErfassen = serviceProvider.getBerechtigungsService()
                            .darfOfflineErfassen(contextSelect.user, buckr);
                    contextSelect.isSperrenEnabled = serviceProvider.getMandantenService()
                            .getSperre(mandant) == null;
                } catch (MandantenSperreException e) {
                    contextSelect.isGesperrt = true;
                    contextSelect.getWindow().setStatusText(e.getMessage());
                }

                // Reads the session's Buchungskreis parameters, whether or not the switch
                // succeeded.
                Buchungskreis buckrParams = dc.user.getBuckrParams();
                dc.initFormatter(buckrParams);
                contextSelect.dtaMan.copyFrom(PojoConverter.convertToDataGroup(buckrParams, DtaMandant.class));

                // Lizenzierte Features des Mandanten ermitteln.
                initLizenz(contextSelect);

                // Adds or removes EXTENDEDVIEW for the new Buchungskreis; the contains check
                // avoids a duplicate after repeated switches.
                updateCacheFilterModes(contextSelect);

                // All key groups used in lookups move to the new manHH.
                contextSelect.invKey.manHH.copyFrom(dc.user.getManHH());
                contextSelect.suchRaum.etageKey.gebaeudeKey.manHH.copyFrom(dc.user.getManHH());
                contextSelect.suchBereich.orgEinheitKey.manHH.copyFrom(dc.user.getManHH());
                contextSelect.suchType.hauptTypeKey.manHH.copyFrom(dc.user.getManHH());

                // Clears the proxy's error state before re-initialising for the new manHH.
                AnlBuProxy.getInstance().resetError();
                AnlBuProxy.getInstance().init(dc.user.getManHH(), true);
                initContextAnlSKey(contextSelect);

                // Back to inventory mode, since template or asset mode may not exist for the new
                // Buchungskreis.
                contextSelect.suchArt.setContent(SuchArt.I.getCaption());
                contextSelect.zuordnung.setContent("");

                // Stammdatenauswahl initialisieren
                contextSelect.stammdatenArten = KaiClient.getInstance().getCtrlSelect().getStammdatenArten(contextSelect, dc.user);
                setStammdatenButtons(contextSelect);

                initBewegungsRubriken(contextSelect, false);
                initFreieSuchfelder(contextSelect, false);
                initFesteSuchfelder(contextSelect, false);
                setBarcodeInventarNummer(contextSelect);
                initSwitchableApplIds(contextSelect);
                initSucharten(contextSelect);
                getAllSuchkriterien(contextSelect);

                // Lizenz fuer dessen Inventaranzahl pruefen.
                try {
                    // A licence violation of the new Mandant opens the IMAX dialog immediately.
                    serviceProvider.getLizenzService().checkInventarAnzahl(dc.user.getMandant());
                } catch (LizenzException e) {
                    B2ActionQueue.getInstance().addAndExecute(new B2Action(contextSelect, "IMAX", e));
                }
            } else if (opecod.equals("ISUC")) {
                // Builds the WHERE text with AbstractSql.appendToWhere on alias "i", then sends
                // the request with date, listing and status fields in the search key and the
                // movement JOIN.
                StringBuffer whereKlausel = new StringBuffer();

                B3MessageQryRequest req = MessageFactory.newQryReq(MessageFactory.qryInvReq);
                B3MessageQryResponse resp = MessageFactory.newQryResp(MessageFactory.qryInvResp);

                ((DtaInvSKey01) req.sKey).manHH.copyFrom(dc.user.getManHH());
                // The WHERE text starts with a blank, and each later part is appended behind it.
                whereKlausel.append(" ");

                if (!contextSelect.invnummer.isContentEmpty()) {
                    AbstractSql.appendToWhere(whereKlausel, contextSelect.invnummer, "=", false, 30, false, "i");
                }
                if (!contextSelect.fremdschluessel.isContentEmpty()) {
                    AbstractSql.appendToWhere(whereKlausel, contextSelect.fremdschluessel, "=", false, 50, false, "i");
                }
                // With neither checkbox set the text is cleared, so it neither filters nor appears
                // in the summary.
                if (contextSelect.chkSucheBez.isFalse() && contextSelect.chkSucheBesch.isFalse()) {
                    contextSelect.invbez.setContent("");
                }
                // One input field serves both description columns, so the second item gets the
                // same text.
                contextSelect.invbesch.copyFrom(contextSelect.invbez);
                if (!contextSelect.invbez.isContentEmpty()) {
                    // Both checkboxes give a bracketed OR over the two columns; with only one
                    // checkbox a single condition is added.
                    if (contextSelect.chkSucheBez.isTrue() && contextSelect.chkSucheBesch.isTrue()) {
                        whereKlausel.append("and (");
                        AbstractSql.appendToWhere(whereKlausel, contextSelect.invbez, "=", "", false, -1, true, "i");
                        AbstractSql.appendToWhere(whereKlausel, contextSelect.invbesch, "=", "or", false, -1, true, "i");
                        whereKlausel.append(")");
                    } else if (contextSelect.chkSucheBez.isTrue()) {
                        AbstractSql.appendToWhere(whereKlausel, contextSelect.invbez, "=", false, -1, true, "i");
                    } else if (contextSelect.chkSucheBesch.isTrue()) {
                        AbstractSql.appendToWhere(whereKlausel, contextSelect.invbesch, "=", false, -1, true, "i");
                    }
                }
                AbstractSql.appendToWhere(whereKlausel, contextSelect.suchType.hauptTypeKey.haupttyp, "=", false, -1, true, true, "i");
                AbstractSql.appendToWhere(whereKlausel, contextSelect.suchType.untertyp, "=", false, -1, true, true, "i");
                AbstractSql.appendToWhere(whereKlausel, contextSelect.suchRaum.etageKey.gebaeudeKey.gebaeude, "=", false, -1, true, true, "i");
                AbstractSql.appendToWhere(whereKlausel, contextSelect.suchRaum.etageKey.etage, "=", false, -1, true, true, "i");
                AbstractSql.appendToWhere(whereKlausel, contextSelect.suchRaum.raum, "=", false, -1, true, true, "i");
                AbstractSql.appendToWhere(whereKlausel, contextSelect.suchBereich.orgEinheitKey.orgeinheit, "=", false, -1, true, true, "i");
                AbstractSql.appendToWhere(whereKlausel, contextSelect.suchBereich.bereich, "=", false, -1, true, true, "i");
                // Template number of the inventory, searched like the text fields.
                AbstractSql.appendToWhere(whereKlausel, contextSelect.invmuster, "=", false, -1, true, "i");

                // Methods.getTemplateRange returns the lower and upper template number. Template
                // mode keeps only numbers inside that range; every other mode excludes them.
                // Example for range "A" to "B": "and (i.nummer>='A' and i.nummer<='B') ".
                final String[] templateRange = Methods.getTemplateRange();

                if (contextSelect.suchArt.toString().trim().equals(SuchArt.M.getCaption())) {
                    // nur Muster und Vorlagen
                    whereKlausel.append("and (i.nummer>='" + templateRange[0] + "' and i.nummer<='" + templateRange[1] + "') ");
                } else {
                    whereKlausel.append("and not (i.nummer>='" + templateRange[0] + "' and i.nummer<='" + templateRange[1] + "') ");
                }

                // One condition per free-field row that has a first operator; the column is
                // "suchfeld" plus the field's search number, e.g. number 3 gives suchfeld3.
                for (FreeItemsRestriction freeItemsRestriction : contextSelect.contextSelectFreieSuchfelder.restrictions) {
                    if (freeItemsRestriction.restriction != null && freeItemsRestriction.restriction.trim().length() > 0) {
                        final B2DataElementItem item;
                        // Multi-valued fields are searched through their string form in a string
                        // item of exactly that length.
                        if (freeItemsRestriction.value1.getDataType().equals("Multi")) {
                            final String s = freeItemsRestriction.value1.getStringValue();
                            item = new B2DataElementStringItem(s.length());
                            item.fromExternalString(s);
                        } else {
                            item = freeItemsRestriction.value1.getDataItem();
                        }
                        item.setDbFieldName("suchfeld" + freeItemsRestriction.value1.getSuchfeldNr());
                        // A "von"/"bis" pair is checked first: when the lower bound compares
                        // greater than the upper, both fields are marked and the search stops with
                        // a date or number message.
                        if (freeItemsRestriction.restriction.trim().equals("von") && freeItemsRestriction.restriction2 != null
                                && freeItemsRestriction.restriction2.trim().equals("bis")) {
                            if (freeItemsRestriction.value1.getDataItem().toCompareString()
                                    .compareTo(freeItemsRestriction.value2.getDataItem().toCompareString()) > 0) {
                                freeItemsRestriction.value1.getDataItem().setFAttribut('X');
                                freeItemsRestriction.value2.getDataItem().setFAttribut('X');
                                if (freeItemsRestriction.value1.getDataType().equals("Datum")) {
                                    contextSelect.getWindow().setStatusText("Bis-Datum liegt vor Von-Datum.");
                                } else {
                                    contextSelect.getWindow().setStatusText("Bis-Zahl liegt vor Von-Zahl.");
                                }
                                return true;
                            }
                        }

                        // The first operator is translated to SQL by Methods.translateComparator.
                        AbstractSql.appendToWhere(whereKlausel, item, Methods.translateComparator(freeItemsRestriction.restriction), true, -1, false, "i");
                    }
                    // A filled second value adds a "<=" condition and excludes rows whose column
                    // is a single blank.
                    if (freeItemsRestriction.restriction2 != null && freeItemsRestriction.restriction2.trim().length() > 0
                            && freeItemsRestriction.value2 != null && !freeItemsRestriction.value2.getDataItem().isContentEmpty()) {
                        freeItemsRestriction.value2.getDataItem().setDbFieldName("suchfeld" + freeItemsRestriction.value2.getSuchfeldNr());
                        AbstractSql.appendToWhere(whereKlausel, freeItemsRestriction.value2.getDataItem(), "<=", true, -1, false, "i");
                        whereKlausel.append(" and ").append(freeItemsRestriction.value2.getDataItem().getDbFieldName()).append("<>' '");
                    }
                }

                // Bis hier nur statische Bedingungen, die für alle
                // Suchzwecke identisch bleiben.
                ((DtaInvSKey01) req.sKey).kennzDatumVon.copyFrom(contextSelect.kennzDatumVon);
                ((DtaInvSKey01) req.sKey).datumVon.copyFrom(contextSelect.invDatumVon);
                ((DtaInvSKey01) req.sKey).kennzDatumBis.copyFrom(contextSelect.kennzDatumBis);
                ((DtaInvSKey01) req.sKey).datumBis.copyFrom(contextSelect.invDatumBis);
                ((DtaInvSKey01) req.sKey).listArt.copyFrom(contextSelect.listArt);
                ((DtaInvSKey01) req.sKey).status.copyFrom(contextSelect.status);
                // The asset-accounting WHERE part is added only when the proxy initialised.
                if (AnlBuProxy.getInstance().isInitialized()) {
                    whereKlausel.append(KaiClient.getInstance().getCtrlAnl().getAnlBuWhere(contextSelect));
                }
                ((DtaInvSKey01) req.sKey).joinKlausel.fromExternalString(getBewegungenJoin(contextSelect));
                ((DtaInvSKey01) req.sKey).whereKlausel.fromExternalString(whereKlausel.toString());

                // An empty token requests the first page.
                req.token.fromExternalString("");

                // Results are sorted by InvComparator; rows with at least one non-empty free item
                // go to detailLines so the list can show their details.
                if (dc.con.anfragen3("INVQRY", "IQRY", req, resp) == 0) {
                    if (resp.count.getContent() > 0) {
                        final ContextInvQry contextInvQry = new ContextInvQry(dc);
                        contextInvQry.suchkriterien = createSuchKriterium(contextSelect, false);
                        contextInvQry.suchArt.copyFrom(contextSelect.suchArt);
                        contextInvQry.zuordnung.copyFrom(contextSelect.zuordnung);
                        contextInvQry.invSKey01.copyFrom(req.sKey);
                        contextInvQry.token.copyFrom(resp.token);
                        contextInvQry.result = new TreeMap<>(new InvComparator());
                        // Each row is cloned so the result keeps its own copy of the response
                        // rows.
                        for (int i = 0; i < resp.count.getContent(); i++) {
                            DtaInv inv = (DtaInv) resp.getZeile(i).clone();
                            Map<String, FreeItem> m = FidMethods
                                    .removeEmptyFreeItems(FidMethods.getFreeItems(dc.cacheManager, inv, null));
                            if (m.size() > 0) {
                                contextInvQry.detailLines.add(inv);
                            }
                            contextInvQry.result.put(inv, null);
                        }

                        if (resp.count.getContent() > 0) {
                            // A second request with the same search key and op code CNT returns
                            // the total; if it fails only the status bar changes and the total
                            // stays unset.
                            B3MessageQryResponse cntresp = MessageFactory.newQryResp(MessageFactory.qryCountResp);
                            if (dc.con.anfragen3("INVQRY", "CNT", req, cntresp) == 0) {
                                contextInvQry.totalRecordCount = ((DtaCountData) cntresp.getZeile(0)).count.getContent();
                            } else {
                                contextSelect.getWindow().setStatusText(dc.con.getMessage());
                            }

                            contextInvQry.listedRecordCount = contextInvQry.result.size();
                            // Same full-page rule as the asset search: more may exist when every
                            // slot was filled.
                            contextInvQry.showMoreButton = resp.count.getContent() == resp.zeile.length;
                            // Summary of the conditions for the result dialog, built by
                            // getWhereLines.
                            contextInvQry.whereLines = getWhereLines(contextSelect);
                            contextInvQry.contextSelect = contextSelect;

                            // Anlagenbuchhaltung
                            if (AnlBuProxy.getInstance().isInitialized()) {
                                // The "Dialog" mask is tried first and the "Export" mask as a
                                // fallback; when both are missing the list runs without asset
                                // columns.
                                contextInvQry.contextAnlPKey = KaiClient.getInstance().getCtrlAnl().createAnlContext(dc.user.getManHH(), null, true,
                                        false, false, false, 3, "Dialog", true, false, false);
                                if (contextInvQry.contextAnlPKey == null) {
                                    // Spezielle Dialog-Maske nicht
                                    // gefunden
                                    contextInvQry.contextAnlPKey = KaiClient.getInstance().getCtrlAnl().createAnlContext(dc.user.getManHH(), null, true,
                                            false, false, false, 3, "Export", true, false, false);
                                }
                                // Mode 1 with keyView.xml gives the key view for each listed
                                // asset.
                                if (contextInvQry.contextAnlPKey != null) {
                                    contextInvQry.contextAnlPKey.mode = 1;
                                    contextInvQry.contextAnlPKey.cadXml = CtrlAnl.createAnlXmlContext("/anlbu/keyView.xml", true,
                                            contextInvQry.contextAnlPKey.mAtf);
                                }
                            }

                            contextStack.push(contextInvQry);
                        } else {
                            contextSelect.getWindow().setStatusText("Keine Daten gefunden.");
                        }
                    } else {
                        contextSelect.getWindow().setStatusText("Keine Daten gefunden.");
                    }
                } else {
                    contextSelect.getWindow().setStatusText(dc.con.getMessage());
                }
            } else if (opecod.equals("IMINV")) {
                // One import filter starts at once through a START action; several open a
                // selection; none only reports it.
                ArrayList<DtaFilter> filterList = FilterCtrl.getFilterList("Inventar", "Import");
                if (filterList.size() == 1) {
                    ContextXmlFilter contextFilter = new ContextXmlFilter();
                    contextFilter.workMode = "Import";
                    contextFilter.filterCtrl = FilterCtrl.createFilterCtrl(filterList.get(0));
                    contextStack.push(contextFilter);
                    // Filter direkt starten.
                    B2ActionQueue.getInstance().addAndExecute(new B2Action(contextStack.peek(), "START", null));
                } else if (filterList.size() > 1) {
                    ContextFilterQry contextFilterSelect = new ContextFilterQry(dc);
                    contextFilterSelect.manHH.copyFrom(dc.user.getManHH());
                    contextFilterSelect.workMode = "Import";
                    contextFilterSelect.filterList = filterList;
                    contextStack.push(contextFilterSelect);
                } else {
                    contextSelect.getWindow().setStatusText("Kein Import-Filter für Inventare vorhanden.");
                }
            } else if (opecod.equals("EXSTM")) {
                // Export
                ArrayList<DtaFilter> filterList = FilterCtrl.getFilterList(contextSelect.stammdatenAuswahl.toString().trim(), "Export");
                // Export filters are looked up by the selected master-data kind; one filter starts
                // at once, several open a selection.
                if (filterList.size() == 1) {
                    ContextXmlFilter contextImEx = new ContextXmlFilter();
                    contextImEx.workMode = "Export";
                    contextImEx.filterCtrl = FilterCtrl.createFilterCtrl(filterList.get(0));
                    contextStack.push(contextImEx);
                    // Filter direkt starten.
                    B2ActionQueue.getInstance().addAndExecute(new B2Action(contextStack.peek(), "START", null));
                } else if (filterList.size() > 1) {
                    ContextFilterQry contextFilterSelect = new ContextFilterQry(dc);
                    contextFilterSelect.manHH.copyFrom(dc.user.getManHH());
                    contextFilterSelect.workMode = "Export";
                    contextFilterSelect.filterList = filterList;
                    contextStack.push(contextFilterSelect);
                } else {
                    contextSelect.getWindow().setStatusText("Kein Export-Filter für " + contextSelect.stammdatenAuswahl.toString().trim() + " vorhanden.");
                }
            } else if (opecod.equals("IMSTM")) {
                // Import
                ArrayList<DtaFilter> filterList = FilterCtrl.getFilterList(contextSelect.stammdatenAuswahl.toString().trim(), "Import");
                // Import works like export, and every branch ends with clearAllCaches so imported
                // master data is read fresh.
                if (filterList.size() == 1) {
                    ContextXmlFilter contextImEx = new ContextXmlFilter();
                    contextImEx.workMode = "Import";
                    contextImEx.filterCtrl = FilterCtrl.createFilterCtrl(filterList.get(0));
                    contextStack.push(contextImEx);
                    // Filter direkt starten.
                    B2ActionQueue.getInstance().addAndExecute(new B2Action(contextStack.peek(), "START", null));
                } else if (filterList.size() > 1) {
                    ContextFilterQry contextFilterSelect = new ContextFilterQry(dc);
                    contextFilterSelect.manHH.copyFrom(dc.user.getManHH());
                    contextFilterSelect.workMode = "Import";
                    contextFilterSelect.filterList = filterList;
                    contextStack.push(contextFilterSelect);
                } else {
                    contextSelect.getWindow().setStatusText("Kein Import-Filter für " + contextSelect.stammdatenAuswahl.toString().trim() + " vorhanden.");
                }
                // Nach Import Caches löschen
                SubCtrl.clearAllCaches(null, true);
            } else if (opecod.equals("VERSTM")) {
                // Auswahl oeffnen
                final String modus = contextSelect.stammdatenAuswahl.toString().trim();
                // The strings must match those in getStammdatenArten. "Freifelder" has no
                // management dialog here, so it falls through to the message, and
                // setStammdatenButtons never enables this button for it.
                if (modus.equals("Druckvorlagen")) {
                    final ContextBerichtsDokumentVerwaltung context = new ContextBerichtsDokumentVerwaltung();
                    contextStack.push(context);
                } else if (modus.equals("Standorte")) {
                    final ContextStandort context = new ContextStandort(dc);
                    contextStack.push(context);
                } else if (modus.equals("Typen")) {
                    final ContextTypen context = new ContextTypen(dc);
                    context.extended.setFalse();
                    contextStack.push(context);
                } else if (modus.equals("Org.-Einheiten")) {
                    final ContextOrgEinheit context = new ContextOrgEinheit(dc);
                    context.extended.setFalse();
                    contextStack.push(context);
                } else if (modus.equals("Mengeneinheiten")) {
                    final ContextMengenEinheit context = new ContextMengenEinheit(dc);
                    context.manHH.copyFrom(dc.user.getManHH());
                    context.editItem = new DtaMengenEinheit();
                    context.editItem.pKey.manHH.copyFrom(context.manHH);
                    context.extended.setFalse();
                    contextStack.push(context);
                } else if (modus.equals("Rubriken")) {
                    final ContextRubrik context = new ContextRubrik(dc);
                    Buchungskreis bukKreisParams = dc.user.getBuckrParams();
                    // haelt die Daten des aktuell angemeldeten Mandaten und
                    // Bucherkreises.
                    context.dtaMandant = PojoConverter.convertToDataGroup(bukKreisParams, DtaMandant.class);
                    context.editItem = new DtaRubrik();
                    context.editItem.pKey.manHH.copyFrom(context.dtaMandant.pKey);
                    context.extended.setFalse();
                    contextStack.push(context);
                } else if (modus.equals("Tabellen")) {
                    final ContextTabellen context = new ContextTabellen();
                    contextStack.push(context);
                } else if (modus.equals("Benutzer")) {
                    final ContextBenutzerQry context = new ContextBenutzerQry();
                    contextStack.push(context);
                } else if (modus.equals("Mandanten")) {
                    contextStack.push(new ContextMandantenQry());
                } else if (modus.equals("Verbindungen")) {
                    final ContextVerbindungQry context = new ContextVerbindungQry();
                    contextStack.push(context);
                } else if (modus.equals("Anlagen-Tableaus")) {
                    final ContextAnlTabQry context = new ContextAnlTabQry(dc);
                    contextStack.push(context);
                } else if (modus.equals("Etiketten")) {
                    final ContextEtiQry context = new ContextEtiQry();
                    contextStack.push(context);
                } else {
                    contextSelect.getWindow().setStatusText("Stammdaten-Dialog ist noch nicht implementiert: " + modus);
                }
            } else if (opecod.equals("DRUCK")) {
                // With the NeuDruck parameter set, printing goes through document selection;
                // otherwise only "Freifelder" has a print layout.
                if (B2Parameter.getInstance().get("NeuDruck", "false").equalsIgnoreCase("true")) {
                    // Auswahl oeffnen
                    contextSelect.getWindow().pushContext(new ContextBerichtsDokumentAuswahl());
                } else {
                    final String modus = contextSelect.stammdatenAuswahl.toString().trim();
                    // Previews the free-field master list with LayoutStammFreifelder.
                    if (modus.equals("Freifelder")) {
                        new Preview().execute(null, "Freifelder", 1, 1, -1, new LayoutStammFreifelder());
                    } else {
                        contextSelect.getWindow().setStatusText("Drucken ist nicht implementiert: " + modus);
                    }
                }
            } else if (opecod.equals("STM")) {
                // SwitchCombobox
                setStammdatenButtons(contextSelect);
            } else if (opecod.equals("RINV")) {
                // Reorganisation der Inventare
                if (JOptionPane.showConfirmDialog(contextSelect.getWindow().getDesktopPane(),
                        "Reorganisation der Muster und Inventargüter starten?", "Reorganisation Muster / Inventargüter", JOptionPane.YES_NO_OPTION,
                        JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
                    // At Buchungskreis "0000" the reorganisation covers every Buchungskreis of the
                    // Mandant, so a second warning must be confirmed.
                    if (contextSelect.dtaMan.pKey.haushalt.toString().equals("0000")) {
                        // Die Reorganisation verarbeitet alle Buchungskreise,
                        // daher wird nachgefragt.
                        if (JOptionPane.showConfirmDialog(contextSelect.getWindow().getDesktopPane(),
                                "Achtung: Die Reorganisation wird für alle\n" + "Buchungskreise des Mandanten "
                                        + contextSelect.dtaMan.pKey.mandant.toString().trim() + " durchgeführt.\n\n" + "Fortfahren?",
                                "Reorganisation Muster / Inventargüter", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
                            // Benutzer will nicht fortfahren
                            // Vorgang augenblicklich beenden
                            return true;
                        }
                    }
                    // Two passes: templates inside the range first, then everything outside it,
                    // each as its own progress bar running reorgInventar.
                    final String[] templateRange = Methods.getTemplateRange();
                    // The parameter is a WHERE fragment starting with " and "; reorgInventar puts
                    // it into the search key unchanged.
                    B2ProgressBar pbar = new B2ProgressBar("Reorg. Muster", CtrlSelect.class, "reorgInventar", new Object[]{
                            " and i.nummer>='" + templateRange[0] + "' and i.nummer<='" + templateRange[1] + "'"});
                    pbar.start();
                    if (pbar.getResult() != null) {
                        contextSelect.getWindow().setStatusText((String) pbar.getResult());
                    } else if (pbar.getLastException() != null) {
                        contextSelect.getWindow().setStatusText(pbar.getLastException().getMessage());
                    } else if (pbar.isCancelled()) {
                        contextSelect.getWindow().setStatusText("Vorgang abgebrochen.");
                    }

                    // The second pass is skipped when the first was cancelled.
                    if (!pbar.isCancelled()) {
                        pbar = new B2ProgressBar("Reorg. Inventare", CtrlSelect.class, "reorgInventar", new Object[]{
                                " and not (i.nummer>='" + templateRange[0] + "' and i.nummer<='" + templateRange[1] + "')"});
                        pbar.start();

                        if (pbar.getResult() != null) {
                            contextSelect.getWindow().setStatusText((String) pbar.getResult());
                        } else if (pbar.getLastException() != null) {
                            contextSelect.getWindow().setStatusText(pbar.getLastException().getMessage());
                        } else if (pbar.isCancelled()) {
                            contextSelect.getWindow().setStatusText("Vorgang abgebrochen.");
                        }
                    }
                    // The closing request carries only manHH and tells the server whether the run
                    // ended (REND) or was cancelled (RCNC).
                    B3MessageQryRequest req = MessageFactory.newQryReq(MessageFactory.qryInvReq);
                    B3MessageQryResponse resp = MessageFactory.newQryResp(MessageFactory.qryCountResp);
                    ((DtaInvSKey01) req.sKey).manHH.copyFrom(dc.user.getManHH());
                    // pbar is the last bar started, so a cancel in either pass sends RCNC.
                    if (pbar.isCancelled()) {
                        dc.con.anfragen3("REORG", "RCNC", req, resp);
                    } else {
                        dc.con.anfragen3("REORG", "REND", req, resp);
                    }
                }
            } else if (opecod.equals("ZUOANL")) {
                // Zuordnung
                ArrayList<DtaFilter> filterList = FilterCtrl.getFilterList("Anlagenbuch;Anlagenbuch-Datei", "Export");
                // The filter kind string lists two kinds separated by a semicolon; the selection
                // dialog runs in "Zuordnung" mode.
                if (filterList.size() > 0) {
                    ContextFilterQry contextFilterSelect = new ContextFilterQry(dc);
                    contextFilterSelect.manHH.copyFrom(dc.user.getManHH());
                    contextFilterSelect.workMode = "Zuordnung";
                    contextFilterSelect.filterList = filterList;
                    contextStack.push(contextFilterSelect);
                } else {
                    contextSelect.getWindow().setStatusText("Kein Export-Filter für Überleitung ins Anlagenbuch vorhanden.");
                }
            } else if (opecod.equals("UNANL")) {
                // Import aus dem Anlagenbuch
                ArrayList<DtaFilter> filterList = FilterCtrl.getFilterList("Anlagenbuch", "Import");
                // Like the two operations that follow, this always opens the selection dialog,
                // even for a single filter.
                if (filterList.size() > 0) {
                    ContextFilterQry contextFilterSelect = new ContextFilterQry(dc);
                    contextFilterSelect.manHH.copyFrom(dc.user.getManHH());
                    contextFilterSelect.workMode = "Import";
                    contextFilterSelect.filterList = filterList;
                    contextStack.push(contextFilterSelect);
                } else {
                    contextSelect.getWindow().setStatusText("Kein Import-Filter für Überleitung ins Anlagenbuch vorhanden.");
                }
            } else if (opecod.equals("REIANL")) {
                // Reimport Anlagenbuch
                ArrayList<DtaFilter> filterList = FilterCtrl.getFilterList("Anlagenbuch-Reimport", "Import");
                if (filterList.size() > 0) {
                    ContextFilterQry contextFilterSelect = new ContextFilterQry(dc);
                    contextFilterSelect.manHH.copyFrom(dc.user.getManHH());
                    contextFilterSelect.workMode = "Reimport";
                    contextFilterSelect.filterList = filterList;
                    contextStack.push(contextFilterSelect);
                } else {
                    contextSelect.getWindow().setStatusText("Kein Import-Filter für Anlagenbuch-Reimport vorhanden.");
                }
            } else if (opecod.equals("ANLIMP")) {
                // Anlagen-Import
                ArrayList<DtaFilter> filterList = FilterCtrl.getFilterList("Anlagen-Import", "Import");
                if (filterList.size() > 0) {
                    ContextFilterQry contextFilterSelect = new ContextFilterQry(dc);
                    contextFilterSelect.manHH.copyFrom(dc.user.getManHH());
                    contextFilterSelect.workMode = "Import";
                    contextFilterSelect.filterList = filterList;
                    contextStack.push(contextFilterSelect);
                } else {
                    contextSelect.getWindow().setStatusText("Kein Import-Filter für Anlagen-Import vorhanden.");
                }
            } else if (opecod.equals("ANLUPD")) {
                // Änderungen am Inventarbestand ab einem Datum ins Anlagenbuch übernehmen
                String targetTimeStamp = null;
                // sdf reads the entered date; sdfTimeStamp turns it into the compact form passed
                // to the transfer.
                final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
                final SimpleDateFormat sdfTimeStamp = new SimpleDateFormat("yyyyMMdd");

                // Asks again until a valid date is entered; cancelling the picker throws and ends
                // the operation with that message.
                while (targetTimeStamp == null) {
                    // Zieldatum abfragen
                    targetTimeStamp = DatePicker.datePickerDialog();
                    if (targetTimeStamp == null) {
                        // Operation abgebrochen.
                        throw new Exception("Operation abgebrochen.");
                    }

                    try {
                        // Empty input, a future date or text that does not format back to the same
                        // string count as invalid. Example: day 31 of a 30-day month rolls into
                        // the next month, formats differently and is rejected.
                        if (targetTimeStamp.isEmpty()) {
                            throw new Exception("Bitte ein Datum eingeben.");
                        } else {
                            Date d = sdf.parse(targetTimeStamp);
                            // Only dates up to now are accepted.
                            if (d.after(new Date())) {
                                throw new Exception("Das Datum kann nicht in der Zukunft liegen.");
                            }
                            // The round trip catches rolled-over dates and input with extra or
                            // missing characters.
                            if (!sdf.format(d).equals(targetTimeStamp)) {
                                throw new Exception("Ungültige Eingabe.");
                            }
                            // Example: "05.03.2021" becomes "20210305".
                            targetTimeStamp = sdfTimeStamp.format(d);
                        }
                    } catch (Exception e) {
                        // Invalid input is logged and shown, and the loop asks again.
                        B2Protocol.getInstance().error(e);
                        targetTimeStamp = null;
                        JOptionPane.showConfirmDialog(contextSelect.getWindow().getDesktopPane(), e.getMessage(), "Änderungen ab", JOptionPane.DEFAULT_OPTION,
                                JOptionPane.ERROR_MESSAGE);
                    }
                }

                // Testmodus nur abfragen, wenn die Anlagenbuchhaltung eine Dialog-Neuanlage,
                // aber keinen GDPdU-Import kann; sonst immer Testmodus.
                final boolean testModus;
                // Test mode can be chosen only when asset accounting supports dialog creation but
                // not the GDPdU import; in every other case the run is a test.
                if (AnlBuProxy.getInstance().canDialogNeuanlage() && !AnlBuProxy.getInstance().canGDPdUImport()) {
                    final JCheckBox testmodusCheckBox = new JCheckBox("Testmodus. Es werden keine Daten übertragen.");
                    // Test mode is preselected, so data is transferred only when the user clears
                    // the box.
                    testmodusCheckBox.setSelected(true);
                    int mr = JOptionPane.showConfirmDialog(contextSelect.getController().getRootPane(),
                            new Object[]{"Sollen die Änderungen am Inventarbestand ins Anlagenbuch übernommen werden?\n\n", testmodusCheckBox},
                            "Änderungen übernehmen?", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);

                    // No or closing the dialog cancels the transfer.
                    if (mr == JOptionPane.NO_OPTION || mr == JOptionPane.CLOSED_OPTION) {
                        contextSelect.getWindow().setStatusText("Vorgang abgebrochen.");
                        return true;
                    }
                    testModus = testmodusCheckBox.isSelected();
                } else {
                    testModus = true;
                }

                // Runs anlagenAbgleich on the asset controller with formatter, manHH, test flag
                // and the yyyyMMdd date, in that order.
                B2ProgressBar pbar = new B2ProgressBar("Anlagenabgleich", KaiClient.getInstance().getCtrlAnl(), "anlagenAbgleich",
                        new Object[]{InvNumFormatterFactory.getInstance().getFormatter(), dc.user.getManHH(), Boolean.valueOf(testModus), targetTimeStamp});

                pbar.start();
                if (pbar.getResult() != null) {
                    contextSelect.getWindow().setStatusText((String) pbar.getResult());
                } else if (pbar.getLastException() != null) {
                    contextSelect.getWindow().setStatusText(pbar.getLastException().getMessage());
                } else if (pbar.isCancelled()) {
                    contextSelect.getWindow().setStatusText("Vorgang abgebrochen.");
                }
            } else if (opecod.equals("ANLABG")) {
                // Zuordnungsliste drucken
                B2ProgressBar pbar = new B2ProgressBar("Drucken", KaiClient.getInstance().getCtrlAnl(), "printZuordnungsListe",
                        new Object[]{InvNumFormatterFactory.getInstance().getFormatter()});
                // printZuordnungsListe on the asset controller receives the inventory number
                // formatter only.
                pbar.start();
                if (pbar.getResult() != null) {
                    contextSelect.getWindow().setStatusText((String) pbar.getResult());
                } else if (pbar.getLastException() != null) {
                    contextSelect.getWindow().setStatusText(pbar.getLastException().getMessage());
                } else if (pbar.isCancelled()) {
                    contextSelect.getWindow().setStatusText("Vorgang abgebrochen.");
                }
            } else if (opecod.equals("ANLSWT")) {
                // Umstellung der Anlagenbuchhaltung
                if (contextSelect.applid.isContentEmpty()) {
                    // The switch needs a target application id, usually chosen from
                    // switchableApplids.
                    contextSelect.getWindow().setStatusText("Appl.-ID erforderlich.");
                } else {
                    // switchAnlBu receives the formatter and the target id as a string.
                    B2ProgressBar pbar = new B2ProgressBar("Umstellung Anlagenbuchhaltung", KaiClient.getInstance().getCtrlAnl(), "switchAnlBu",
                            new Object[]{InvNumFormatterFactory.getInstance().getFormatter(), contextSelect.applid.toString()});
                    pbar.start();
                    if (pbar.getResult() != null) {
                        contextSelect.getWindow().setStatusText((String) pbar.getResult());
                    } else if (pbar.getLastException() != null) {
                        contextSelect.getWindow().setStatusText(pbar.getLastException().getMessage());
                    } else if (pbar.isCancelled()) {
                        contextSelect.getWindow().setStatusText("Vorgang abgebrochen.");
                    }
                }
            } else if (opecod.equals("ANLCHK")) {
                // Anlagen-Verknüpfungsüberprüfung
                B2ProgressBar pbar = new B2ProgressBar("Überprüfung Anlagen-Verknüpfung", KaiClient.getInstance().getCtrlAnl(), "checkZuordnungen",
                        new Object[]{InvNumFormatterFactory.getInstance().getFormatter()});
                // checkZuordnungen runs with the formatter; its text, error or cancel is shown as
                // for the other bars.
                pbar.start();
                if (pbar.getResult() != null) {
                    contextSelect.getWindow().setStatusText((String) pbar.getResult());
                } else if (pbar.getLastException() != null) {
                    contextSelect.getWindow().setStatusText(pbar.getLastException().getMessage());
                } else if (pbar.isCancelled()) {
                    contextSelect.getWindow().setStatusText("Vorgang abgebrochen.");
                }
            } else if (opecod.equals("GDPIMP")) {
                // Neuanlagen Import
                ArrayList<DtaFilter> filterList = new ArrayList<>();
                // The filter list depends on the proxy's capabilities: GDPdU filters, file
                // filters, both or neither.
                if (AnlBuProxy.getInstance().canGDPdUImport()) {
                    filterList.addAll(FilterCtrl.getFilterList("GDPdU-Import", "Import"));
                }
                if (AnlBuProxy.getInstance().canFileImport()) {
                    filterList.addAll(FilterCtrl.getFilterList("Anlagenbuch-Datei", "Import"));
                }
                if (filterList.size() > 0) {
                    // The context is built only for its field map, which shapes the count request
                    // below.
                    final ContextAnlDlg ctx = KaiClient.getInstance().getCtrlAnl().createAnlContext(dc.user.getManHH(), null, true, false, false, false, 4,
                            "Dialog", true, false, true);
                    // Virtual records exist only with dialog creation, so only then is the count
                    // asked for.
                    if (AnlBuProxy.getInstance().canDialogNeuanlage()) {
                        ctx.mode = 1;

                        final B3MessageQryRequest req = AnlBuProxy.getInstance().createQryReq(ctx.mAtf);
                        final B3MessageQryResponse resp = MessageFactory.newQryResp(MessageFactory.qryCountResp);
                        // nur virtuelle Datensätze zählen
                        final B2DataElementItem suchModus = (B2DataElementItem) req.sKey.getItemByFieldName("A9999");
                        // The search-mode field is set so only virtual records are counted.
                        suchModus.fromExternalString("NVA");

                        // A failed count request goes on without a warning.
                        if (AnlBuProxy.getInstance().anfragen3("ANLQRY", "ICNT", req, resp) == 0) {
                            // A count above zero needs explicit confirmation, since the import
                            // rebuilds the mirror database.
                            final int count = ((DtaCountData) resp.getZeile(0)).count.getContent();
                            if (count > 0) {
                                // es existieren virtuelle Anlagen
                                if (JOptionPane.showConfirmDialog(contextSelect.getWindow().getDesktopPane(),
                                        "Es existieren " + count + " virtuelle Anlagen-Datensätze in der Spiegel-Datenbank.\n\n"
                                                + "Soll die Spiegel-Datenbank trotzdem gelöscht werden?",
                                        "Spiegel-Datenbank neu erstellen", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
                                    contextSelect.getWindow().setStatusText("Vorgang abgebrochen.");
                                    return true;
                                }
                            }
                        }
                    }
                    ContextFilterQry contextFilterSelect = new ContextFilterQry(dc);
                    contextFilterSelect.manHH.copyFrom(dc.user.getManHH());
                    contextFilterSelect.workMode = "Import";
                    contextFilterSelect.filterList = filterList;
                    contextStack.push(contextFilterSelect);
                } else {
                    contextSelect.getWindow().setStatusText("Kein Import-Filter für GDPdU-Import vorhanden.");
                }
            } else if (opecod.equals("GDPRST")) {
                // Spiegel-Datenbank löschen
                final ContextAnlDlg ctx = KaiClient.getInstance().getCtrlAnl().createAnlContext(dc.user.getManHH(), null, true, false, false, false, 4,
                        "Dialog", true, false, true);
                // Set after the virtual-records warning was accepted, so the general confirmation
                // below is not asked a second time.
                boolean alreadyChecked = false;
                if (AnlBuProxy.getInstance().canDialogNeuanlage()) {
                    ctx.mode = 1;

                    final B3MessageQryRequest req = AnlBuProxy.getInstance().createQryReq(ctx.mAtf);
                    final B3MessageQryResponse resp = MessageFactory.newQryResp(MessageFactory.qryCountResp);
                    // nur virtuelle Datensätze zählen
                    final B2DataElementItem suchModus = (B2DataElementItem) req.sKey.getItemByFieldName("A9999");
                    suchModus.fromExternalString("NVA");

                    // As in GDPIMP, a failed count request skips the warning.
                    if (AnlBuProxy.getInstance().anfragen3("ANLQRY", "ICNT", req, resp) == 0) {
                        final int count = ((DtaCountData) resp.getZeile(0)).count.getContent();
                        if (count > 0) {
                            // es existieren virtuelle Anlagen
                            if (JOptionPane.showConfirmDialog(contextSelect.getWindow().getDesktopPane(),
                                    "Es existieren " + count + " virtuelle Anlagen-Datensätze in der Spiegel-Datenbank.\n\n"
                                            + "Soll die Spiegel-Datenbank trotzdem gelöscht werden?",
                                    "Spiegel-Datenbank löschen", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
                                contextSelect.getWindow().setStatusText("Vorgang abgebrochen.");
                                return true;
                            }
                            // Only reached when the user answered yes.
                            alreadyChecked = true;
                        }
                    }
                }

                // Without virtual records, or without dialog creation, the general deletion
                // question is asked.
                if (!alreadyChecked) {
                    if (JOptionPane.showConfirmDialog(contextSelect.getWindow().getDesktopPane(),
                            "Sollen die Daten der Spiegel-Datenbank wirklich gelöscht werden?", "Spiegel-Datenbank löschen", JOptionPane.YES_NO_OPTION,
                            JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
                        contextSelect.getWindow().setStatusText("Vorgang abgebrochen.");
                        return true;
                    }
                }

                // Deletion is a put request ADEL built from the same field map; the proxy's
                // message is shown whether it succeeded or not.
                final B3MessagePutRequest putReq = AnlBuProxy.getInstance().createPutReq(ctx.mAtf);
                final B3MessagePutResponse putResp = AnlBuProxy.getInstance().createPutResp();
                AnlBuProxy.getInstance().anfragen3("ANLIMP", "ADEL", putReq, putResp);
                contextSelect.getWindow().setStatusText(AnlBuProxy.getInstance().getMessage());
            } else if (opecod.equals("GDPEXP")) {
                // Neuanlagen Export
                ArrayList<DtaFilter> filterList = FilterCtrl.getFilterList("GDPdU-Import", "Import");
                // Uses the same filter kind as the GDPdU import, but opens the selection in
                // "Export" mode.
                if (filterList.size() > 0) {
                    ContextFilterQry contextFilterSelect = new ContextFilterQry(dc);
                    contextFilterSelect.manHH.copyFrom(dc.user.getManHH());
                    contextFilterSelect.workMode = "Export";
                    contextFilterSelect.filterList = filterList;
                    contextStack.push(contextFilterSelect);
                } else {
                    contextSelect.getWindow().setStatusText("Kein Export-Filter für Export Neuanlagen vorhanden.");
                }
            } else if (opecod.equals("ENDE")) {
                // ENDE and CANCL only report the end of processing in the status bar.
                contextSelect.getWindow().setStatusText("Verarbeitung beendet.");
            } else if (opecod.equals("CANCL")) {
                contextSelect.getWindow().setStatusText("Verarbeitung abgebrochen.");
            } else if (opecod.equals("PRNBAR")) {
                // Barcode printing needs a number and a count other than zero; each missing value
                // is marked and reported.
                if (contextSelect.barCodeNum.toExternalString().trim().length() == 0) {
                    contextSelect.barCodeNum.setFAttribut('X');
                    contextSelect.getWindow().setStatusText(isMuster ? "Musternummer erforderlich." : "Inventarnummer erforderlich.");
                    return true;
                }
                if (contextSelect.barCodeCount.getContent() == 0) {
                    contextSelect.barCodeCount.setFAttribut('X');
                    contextSelect.getWindow().setStatusText("Anzahl erforderlich.");
                    return true;
                }
                // The barcode dialog reads number and count from the main screen.
                contextSelect.getWindow().pushContext(new ContextBarcodes());
            } else if (opecod.equals("ICLR")) {
                // Resets all search fields and reloads the saved searches.
                initAllSuchFelder(contextSelect);
            } else if (opecod.equals("ACLR")) {
                // Replaces the asset search context with an empty one using mode 1 and
                // searchView.xml, the same setup initContextAnlSKey uses.
                contextSelect.contextAnlSKey = KaiClient.getInstance().getCtrlAnl().createAnlContext(dc.user.getManHH(), null, false, true, false, false, 1,
                        "Dialog", true, false, true);
                contextSelect.contextAnlSKey.mode = 1;
                contextSelect.contextAnlSKey.cadXml = CtrlAnl.createAnlXmlContext("/anlbu/searchView.xml", true, contextSelect.contextAnlSKey.mAtf);
            } else if (opecod.equals("ABIK")) {
                // Übersicht der Inventuren oeffnen.
                final ContextAbiUebersicht contextAbiUebersicht = new ContextAbiUebersicht();
                // Opens the overview of inventory counts.
                contextStack.push(contextAbiUebersicht);
            } else if (opecod.equals("ABIS")) {
                // Einzel-Ansicht der Inventuren oeffnen.
                final ContextInventur context = new ContextInventur();
                // A new inventory master record for the current manHH, with the edit year set to
                // the current year.
                context.editItem = new DtaAbiStamm();
                context.editItem.pKey.manHH.copyFrom(dc.user.getManHH());
                context.editYearItem.setContent(new SimpleDateFormat("yyyy").format(new Date()));
                // The count-route controller's caches are cleared before the dialog opens.
                KaiClient.getInstance().getCtrlGang().clearCaches();
                contextStack.push(context);
            } else if (opecod.equals("ABIB")) {
                // Opens the selection of count routes.
                final ContextGangSelect context = new ContextGangSelect(dc);
                contextStack.push(context);
            } else if (opecod.equals("BAR")) {
                // Prüfziffer berechnen
                try {
                    // The check digit is computed over the number with a trailing "0"; the
                    // substring keeps the characters from index getSize()-1. Example: size 8,
                    // seven-digit number plus "0" gives eight characters, and substring(7) yields
                    // the check digit.
                    final IInvNumFormatter formatter = (IInvNumFormatter) InvNumFormatterFactory.getInstance().getFormatter();
                    if (formatter.hasCheckSum()) {
                        // Any exception, such as a result shorter than getSize()-1, leaves "0" as
                        // the check digit.
                        contextSelect.barCodePz.setContent(Methods.calcCheckSum(contextSelect.barCodeNum.toString() + "0").substring(formatter.getSize() - 1));
                    } else {
                        contextSelect.barCodePz.setContent("0");
                    }
                } catch (Exception ex) {
                    contextSelect.barCodePz.setContent("0");
                }
            } else if (opecod.equals("LOGL")) {
                // LogLevel ändern
                B2Protocol.getInstance().setLevel("" + contextSelect.logLevelClient.getContent());
                // The new client level is set from the field's numeric content as a string.
                B2Protocol.getInstance().flushLog();

                // LogLevel vom Server setzen
                if (dc.clientProperties.getProperty("spring.profiles.active").equalsIgnoreCase("fat") || !dc.user.granted(0, 41)) {
                    // The server level is sent only when the active profile is not "fat" and
                    // permission (0, 41) is granted; otherwise only the client level changes.
                    contextSelect.getWindow().setStatusText("Protokollierungsstufe geändert.");
                } else {
                    // The level travels as properties text in the request's properties field.
                    B3MessageGetRequest req = MessageFactory.newGetReq(MessageFactory.getMetaReq);
                    B3MessageGetResponse resp = MessageFactory.newGetResp(MessageFactory.getMetaResp);

                    // Properties vorbereiten
                    Properties props = new Properties();
                    // Properties.store writes the key and value; the buffer starts at the field's
                    // external length, and the text is compressed with B2Utils.compress before it
                    // goes into the field.
                    props.setProperty("Kai_LogLevel", contextSelect.logLevelServer.toString());
                    ByteArrayOutputStream bos = new ByteArrayOutputStream(((DtaServerMetaData) req.pKey).properties.extLen());
                    props.store(bos, null);
                    ((DtaServerMetaData) req.pKey).properties.fromExternalString(B2Utils.compress(bos.toString()));

                    // On success the local copy of the server properties is updated so a later
                    // read shows the new level.
                    if (dc.con.anfragen3("META", "LOGL", req, resp) != 0) {
                        contextSelect.getWindow().setStatusText(dc.con.getMessage());
                    } else {
                        contextSelect.getWindow().setStatusText("Protokollierungsstufe geändert.");
                        dc.serverProperties.put("Kai_LogLevel", contextSelect.logLevelServer.toString());
                    }
                }
            } else if (opecod.equals("SELTIM") || opecod.equals("SELTIMA")) {
                // SELTIMA first resets the status to its first choice. A "von" date with a second
                // marker also "von" becomes a one-day range: the marker turns to "bis" and the
                // date is copied; without "von" the upper bound is cleared.
                if (opecod.equals("SELTIMA")) {
                    contextSelect.status.fromExternalString(Const.selStatus[0]);
                }
                if (contextSelect.kennzDatumVon.toString().equals("von")) {
                    if (contextSelect.kennzDatumBis.toString().equals("von")) {
                        contextSelect.kennzDatumBis.setContent("bis");
                        contextSelect.invDatumBis.copyFrom(contextSelect.invDatumVon);
                    }
                } else {
                    contextSelect.kennzDatumBis.fromExternalString("");
                    contextSelect.invDatumBis.fromExternalString("");
                }

                // Listing disposals forces the status to the third entry of Const.selStatus.
                if (contextSelect.listArt.toString().trim().equals("Abgang")) {
                    contextSelect.status.fromExternalString(Const.selStatus[2]);
                }
            } else if (opecod.equals("CHGT")) {
                // keine Verarbeitung
            } else if (opecod.equals("TYPU")) {
                // Die Typenänderung beeinflusst andere Felder in diesem Dialog.
                // Also bauen wir die bewegungsdaten neu auf.
                initBewegungsRubriken(contextSelect, false);
                initFreieSuchfelder(contextSelect, false);
            } else if (opecod.equals("SPS")) {
                // Support
                ContextSupport context = new ContextSupport();
                // Returns at once; on return onUpdateContext clears all caches.
                contextStack.push(context);
                return true;
            } else if (opecod.equals("SDEL")) {
                // Removes the Stapel entries of the selected Zuordnung and reports how many went,
                // in singular or plural.
                int count = Stapel.getInstance().clear(Zuordnung.fromString(contextSelect.zuordnung.getContent()));
                if (count == 1) {
                    contextSelect.getWindow().setStatusText("1 Inventargut aus dem Stapel entfernt.");
                } else {
                    contextSelect.getWindow().setStatusText("" + count + " Inventargüter aus dem Stapel entfernt.");
                }
            } else if (opecod.equals("SANZ")) {
                // Lists the Stapel instead of a search: the key holds only manHH, and the server
                // picks the rows by op code.
                B3MessageQryRequest req = MessageFactory.newQryReq(MessageFactory.qryInvStapelReq);
                B3MessageQryResponse resp = MessageFactory.newQryResp(MessageFactory.qryInvResp);
                req.sKey.copyFrom(dc.user.getManHH());

                ContextInvQry contextInvQry = new ContextInvQry(dc);
                // true marks the snapshot as a Stapel listing.
                contextInvQry.suchkriterien = createSuchKriterium(contextSelect, true);
                contextInvQry.suchArt.copyFrom(contextSelect.suchArt);
                contextInvQry.zuordnung.copyFrom(contextSelect.zuordnung);
                contextInvQry.isStapel = true;
                contextInvQry.result = new TreeMap<>(new InvComparator());

                // STQY lists inventories, STQM templates, STQA all assets; a chosen Zuordnung
                // gives "STA" plus the name of its Zuordnung constant.
                String opCode = "STQY";
                if (contextSelect.suchArt.getContent().trim().equals(SuchArt.M.getCaption())) {
                    opCode = "STQM";
                } else if (contextSelect.suchArt.getContent().trim().equals(SuchArt.A.getCaption())) {
                    if (contextSelect.zuordnung.isContentEmpty()) {
                        // Abfrage alle Anlagen
                        opCode = "STQA";
                    } else {
                        // Abfrage einer bestimmten Zuordnung
                        opCode = "STA" + Zuordnung.fromString(contextSelect.zuordnung.getContent()).name();
                    }
                }

                // A failed request ends handling here without setting a status text.
                if (dc.con.anfragen3("INVQRY", opCode, req, resp) != 0) {
                    return true;
                }

                // Rows with non-empty free items go to detailLines, as in the normal search.
                for (int i = 0; i < resp.count.getContent(); i++) {
                    DtaInv inv = (DtaInv) resp.getZeile(i).clone();
                    Map<String, FreeItem> m = FidMethods.removeEmptyFreeItems(FidMethods.getFreeItems(dc.cacheManager, inv, null));
                    if (m.size() > 0) {
                        contextInvQry.detailLines.add(inv);
                    }
                    contextInvQry.result.put(inv, null);
                }
                contextInvQry.token.copyFrom(resp.token);
                // Empty summary, since a Stapel listing has no search conditions.
                contextInvQry.whereLines = new TreeMap<String, String>();
                // More than 100 Stapel entries with no more rows listed than entries gives the
                // more button and the Stapel size as total. Example: 250 entries and 100 listed
                // gives the button and total 250; 80 entries gives no button and total 80.
                contextInvQry.showMoreButton = Stapel.getInstance().values().size() > 100 && Stapel.getInstance().values().size() >= contextInvQry.result
                        .size();
                contextInvQry.totalRecordCount = contextInvQry.showMoreButton ? Stapel.getInstance().values().size() : contextInvQry.result.size();
                contextInvQry.contextSelect = contextSelect;
                contextInvQry.listedRecordCount = contextInvQry.result.size();

                // Only the "Dialog" key mask is tried here; without it the list has no asset
                // columns.
                if (AnlBuProxy.getInstance().isInitialized()) {
                    contextInvQry.contextAnlPKey = KaiClient.getInstance().getCtrlAnl().createAnlContext(dc.user.getManHH(), null, true, false, false, false,
                            3, "Dialog", true, false, false);
                    if (contextInvQry.contextAnlPKey != null) {
                        // Spezielle Dialog-Maske gefunden
                        contextInvQry.contextAnlPKey.mode = 1;
                        contextInvQry.contextAnlPKey.cadXml = CtrlAnl.createAnlXmlContext("/anlbu/keyView.xml", true, contextInvQry.contextAnlPKey.mAtf);
                    }
                }

                contextStack.push(contextInvQry);
            } else if (opecod.equals("MSPE")) {
                // Reports an existing lock with its owner; otherwise opens the text dialog, where
                // SSVE sets the lock.
                try {
                    final Sperre sperre = serviceProvider.getMandantenService().getSperre(dc.user.getMandant());
                    if (sperre != null) {
                        // The wording differs when the current user already holds the lock.
                        if (dc.user.getUser().getUserid().equals(sperre.getUserid())) {
                            contextSelect.getWindow().setStatusText("Mandant " + sperre.getMandant() + " ist bereits gesperrt.");
                        } else {
                            contextSelect.getWindow()
                                    .setStatusText("Mandant " + sperre.getMandant() + " ist bereits durch Benutzer " + sperre.getUserid() + " gesperrt.");
                        }
                    } else {
                        contextSelect.getWindow().pushContext(new ContextSperrtext());
                    }
                } finally {
                    // Cache neu aufbauen
                    B3MessageGetRequest req = MessageFactory.newGetReq(MessageFactory.getMetaReq);
                    // Runs in finally, so the server's META MSCL request is sent after every lock
                    // attempt, even when a lock already existed or an exception occurred.
                    dc.con.anfragen3("META", "MSCL", req, null);
                }
            } else if (opecod.equals("MESP")) {
                // Mandant frei geben.
                try {
                    // After releasing, the flag is read back, and success is reported only when no
                    // lock remains.
                    serviceProvider.getMandantenService().releaseSperre(dc.user.getUser(), dc.user.getMandant());
                    contextSelect.isSperrenEnabled = serviceProvider.getMandantenService().getSperre(dc.user.getMandant()) == null;
                    if (contextSelect.isSperrenEnabled) {
                        contextSelect.getWindow().setStatusText("Mandant " + dc.user.getMandant().getMandant() + " freigegeben.");
                    }
                } catch (Exception e) {
                    // The flag is refreshed before rethrowing so the buttons match the server's
                    // state.
                    contextSelect.isSperrenEnabled = serviceProvider.getMandantenService().getSperre(dc.user.getMandant()) == null;
                    throw e;
                } finally {
                    // Cache neu aufbauen
                    B3MessageGetRequest req = MessageFactory.newGetReq(MessageFactory.getMetaReq);
                    // As for MSPE, the META MSCL request is sent in every case.
                    dc.con.anfragen3("META", "MSCL", req, null);
                }
            } else if (opecod.equals("USRI") || opecod.equals("USRE")) {
                // Informationstext bearbeiten.
                contextSelect.getWindow().pushContext(new ContextSperrtext());
            } else if (opecod.equals("IMAX")) {
                // Die Inventarzahl des bestehenden Mandanten ist zu gross.
                ContextSperrtext contextSperrtext = new ContextSperrtext();
                // The action object is the licence exception when IMAX was queued from a failed
                // check; any other object shows "?".
                if (contextSelect.getAction().getActionObject() instanceof Exception) {
                    contextSperrtext.text = "<html><body><b>" + ((Exception) contextSelect.getAction().getActionObject()).getMessage()
                            + "</b></body></html>";
                } else {
                    contextSperrtext.text = "?";
                }
                contextSelect.getWindow().pushContext(contextSperrtext);
            } else if (opecod.endsWith("JOURN")) {
                // Suffix match: any op code ending in JOURN opens the journal.
                contextSelect.getWindow().pushContext(new ContextJournal());
            } else if (opecod.endsWith("LIZE")) {
                // Any op code ending in LIZE opens the licence dialog.
                contextSelect.getWindow().pushContext(new ContextLizenz());
            } else if (opecod.equals("KSLC")) {
                // Loads the criterion chosen in the combo box into the fields.
                setSuchkriterien(contextSelect);
            } else if (opecod.equals("KBEA") || opecod.equals("KLOE")) {
                // KBEA and KLOE open the same dialog; onInitContext sets save or delete mode from
                // the op code.
                contextSelect.getWindow().pushContext(new ContextSelectSuchkriterium());
            } else if (opecod.equals("JUMP")) {
                // Sprungziele in das PDF-Handbuch erzeugen
                HelpDialog.createJumpDestinations(KaiClient.getInstance().getAppCtx().getBeansOfType(B2SubCtrl.class), "help/Kai-02.03-Handbuch.pdf",
                        "help/Kai-02.03-Handbuch.txt");

                // Done once the jump destinations for the PDF handbook are written.
                contextSelect.getWindow().setStatusText("Fertig!");
            } else if (opecod.equals("REFR")) {
                // Without an asset search context there is nothing to recompute.
                if (contextSelect.contextAnlSKey == null) {
                    return true;
                }
                // Formulas run on a clone of the field map in mode 1, and only the resulting
                // values are copied back into the live map.
                final Map<String, AnlTabField> mAtf = CtrlAnl.cloneAtfMap(contextSelect.contextAnlSKey.mAtf, 1);
                contextSelect.contextAnlSKey.formelParser.init(mAtf, dc.user.getUserID());
                contextSelect.contextAnlSKey.formelParser.computeAllFormeln(false);
                CtrlAnl.copyAtfMapValues(mAtf, contextSelect.contextAnlSKey.mAtf, 1);
            } else {
                // Unknown op codes go to asset accounting as ANLACTION with the op code; the
                // returned data is mapped into the fields and formulas are recomputed. Without an
                // asset context nothing happens, yet the code still counts as handled.
                if (contextSelect.contextAnlSKey != null) {
                    // Aktion an die Anlagenbuchhaltung weiterreichen
                    final B3MessagePutRequest req = AnlBuProxy.getInstance().createPutReq(contextSelect.contextAnlSKey.mAtf);
                    final B3MessageGetResponse resp = AnlBuProxy.getInstance().createGetResp();
                    // A failed request shows the proxy message and leaves the fields unchanged.
                    if (AnlBuProxy.getInstance().anfragen3("ANLACTION", opecod, req, resp) != 0) {
                        contextSelect.getWindow().setStatusText(AnlBuProxy.getInstance().getMessage());
                        return true;
                    }
                    // XML.mapAnlDta2Atf copies the response data into the live field map before
                    // the recomputation.
                    XML.mapAnlDta2Atf(resp.data, contextSelect.contextAnlSKey.mAtf);

                    final Map<String, AnlTabField> mAtf = CtrlAnl.cloneAtfMap(contextSelect.contextAnlSKey.mAtf, 1);
                    contextSelect.contextAnlSKey.formelParser.init(mAtf, dc.user.getUserID());
                    contextSelect.contextAnlSKey.formelParser.computeAllFormeln(false);
                    CtrlAnl.copyAtfMapValues(mAtf, contextSelect.contextAnlSKey.mAtf, 1);
                }
            }
        } else if (contextStack.peek() instanceof ContextSelectSuchkriterium) {
            ContextSelectSuchkriterium contextSelectSuchkriterium = (ContextSelectSuchkriterium) contextStack.peek();

            // The stored object returned by the service replaces the local one, so the main
            // screen's SKRSAVE update stores the saved version.
            if (opecod.equals("SKRSAVE")) {
                contextSelectSuchkriterium.suchkriterium = serviceProvider.getInventarService().saveSuchkriterium(dc.user.getUser(),
                        contextSelectSuchkriterium.suchkriterium);
                contextSelectSuchkriterium.getWindow().setStatusText("Suchkriterien gespeichert.");
                // Popping returns to the main screen, whose update branch for SKRSAVE or SKRDEL
                // adjusts the criteria map.
                contextSelectSuchkriterium.getWindow().popContext();
            } else if (opecod.equals("SKRDEL")) {
                // Deletion is passed the criterion built when the dialog opened, with the name the
                // user may have edited.
                serviceProvider.getInventarService().deleteSuchkriterium(dc.user.getUser(), contextSelectSuchkriterium.suchkriterium);
                contextSelectSuchkriterium.getWindow().setStatusText("Suchkriterien gelöscht.");
                contextSelectSuchkriterium.getWindow().popContext();
            } else {
                // Any other code is left to the framework.
                return false;
            }
        } else if (contextStack.peek() instanceof ContextSperrtext) {
            ContextSperrtext contextSperrtext = (ContextSperrtext) contextStack.peek();
            // SSVE stores the text as a lock or as information, according to isSperre set when the
            // dialog opened.
            if (opecod.equals("SSVE")) {
                // A lock names user and Mandant and is followed by the META MSCL request, as the
                // other lock operations do.
                if (contextSperrtext.isSperre) {
                    serviceProvider.getMandantenService().setSperre(dc.user.getUser(), dc.user.getMandant(), contextSperrtext.text);
                    contextSperrtext.getWindow().setStatusText("Mandant " + dc.user.getMandant().getMandant() + " gesperrt.");
                    B3MessageGetRequest req = MessageFactory.newGetReq(MessageFactory.getMetaReq);
                    dc.con.anfragen3("META", "MSCL", req, null);
                } else {
                    // A null result from setInfo is reported as deletion of the information.
                    final Sperre sperre = serviceProvider.getMandantenService().setInfo(dc.user.getUser(), contextSperrtext.text);
                    if (sperre == null) {
                        contextSperrtext.getWindow().setStatusText("Benutzerinformation gelöscht.");
                    } else {
                        contextSperrtext.getWindow().setStatusText("Benutzerinformation gespeichert.");
                    }
                }
                // The dialog closes after either save; onUpdateContext then refreshes the lock
                // flag.
                contextSperrtext.getWindow().popContext();
            }
        } else {
            // Contexts of other controllers are not handled.
            return false;
        }
        return true;
    }

    /**
     * Keeps EXTENDEDVIEW in the cache modes only for the overall Buchungskreis "0000"; FLAT is
     * left as it is.
     */
    private void updateCacheFilterModes(ContextSelect context) {
        if (dc.user.getBucKreisString().equals("0000")) {
            // Haushalt "0000" ist der Gesamthaushalt.
            // Hier ist der erweiterte Lesemodus erlaubt.
            if (!context.cacheFilterModesList.contains(CacheFilterModes.EXTENDEDVIEW)) {
                // The contains check avoids a duplicate entry when the switch to "0000" happens
                // more than once.
                context.cacheFilterModesList.add(CacheFilterModes.EXTENDEDVIEW);
            }
        } else {
            // remove does nothing when the mode is not in the list.
            context.cacheFilterModesList.remove(CacheFilterModes.EXTENDEDVIEW);
        }
    }

    /**
     * Full reset: the saved criteria are reloaded, every field returns to its default and the
     * criteria selection is cleared.
     */
    private void initAllSuchFelder(ContextSelect contextSelect) throws ServiceException {
        // Reloaded first so the combo box matches the server before the fields are cleared.
        getAllSuchkriterien(contextSelect);
        initSuchFelder(contextSelect);
        contextSelect.selectedKriteriumItem.setContent("");
    }

    /**
     * Sets defaults: both text columns empty with only the description search enabled, first
     * listing kind and status, no dates. Both condition panels are rebuilt with cleared values and
     * each reduced to a single empty row, and the mode returns to inventory.
     */
    private void initSuchFelder(ContextSelect contextSelect) {
        contextSelect.invnummer.fromExternalString("");
        contextSelect.fremdschluessel.fromExternalString("");
        contextSelect.invbez.fromExternalString("");
        contextSelect.invbesch.fromExternalString("");
        // Description search on and detail search off is the default pairing, so entered text
        // searches the description only.
        contextSelect.chkSucheBez.setTrue();
        contextSelect.chkSucheBesch.setFalse();
        contextSelect.suchType.hauptTypeKey.haupttyp.fromExternalString("");
        contextSelect.suchType.untertyp.fromExternalString("");
        contextSelect.suchRaum.etageKey.gebaeudeKey.gebaeude.fromExternalString("");
        contextSelect.suchRaum.etageKey.etage.fromExternalString("");
        contextSelect.suchRaum.raum.fromExternalString("");
        contextSelect.suchBereich.orgEinheitKey.orgeinheit.fromExternalString("");
        contextSelect.suchBereich.bereich.fromExternalString("");
        contextSelect.invDatumVon.fromExternalString("");
        contextSelect.invDatumBis.fromExternalString("");
        contextSelect.invmuster.fromExternalString("");
        // Defaults are the first entries of Const.selArt and Const.selStatus.
        contextSelect.listArt.fromExternalString(Const.selArt[0]);
        contextSelect.status.fromExternalString(Const.selStatus[0]);
        contextSelect.kennzDatumVon.fromExternalString("");
        contextSelect.kennzDatumBis.fromExternalString("");
        // initValues true clears operators and values of rows that survive the rebuild.
        initBewegungsRubriken(contextSelect, true);
        initFreieSuchfelder(contextSelect, true);
        // Rebuilds the number field with an empty value at the formatter's current length.
        initFesteSuchfelder(contextSelect, true);

        // Any rows kept by the rebuild above are discarded here.
        contextSelect.contextSelectFreieSuchfelder.restrictions = new ArrayList<FreeItemsRestriction>(); // der erste ist immer leer
        contextSelect.contextSelectFreieSuchfelder.restrictions.add(new FreeItemsRestriction());

        // Each movement panel likewise restarts with one empty row.
        for (ContextSelectBewegungen contextSelectBewegungen : contextSelect.contextSelectBewegungenList) {
            contextSelectBewegungen.restrictions = new ArrayList<FreeItemsRestriction>(); // der erste ist immer leer
            contextSelectBewegungen.restrictions.add(new FreeItemsRestriction());
        }
        // Back to inventory mode with no Zuordnung.
        contextSelect.suchArt.setContent(SuchArt.I.getCaption());
        contextSelect.zuordnung.setContent("");
        // The Stapel is re-initialised for the mode just set.
        Stapel.getInstance().init(true, SuchArt.fromString(contextSelect.suchArt.getContent()));
    }

    /**
     * Builds the caption-to-text summary of active conditions shown with the search result. The
     * LinkedHashMap keeps insertion order, and a repeated caption keeps only the last text.
     */
    private Map<String, String> getWhereLines(ContextSelect context) {
        // The listing kind is always the first line; the other lines appear only when set.
        Map<String, String> m = new LinkedHashMap<>();
        m.put("Art der Anzeige", context.listArt.toString());
        // Date range text. Example: von date A and bis date B gives "von A bis B"; a second marker
        // without a first is not shown.
        if (!context.kennzDatumVon.isContentEmpty()) {
            StringBuffer sb = new StringBuffer();
            sb.append(context.kennzDatumVon.toString().trim()).append(" ").append(context.invDatumVon.toString());
            if (!context.kennzDatumBis.isContentEmpty()) {
                sb.append(" ").append(context.kennzDatumBis.toString()).append(" ").append(context.invDatumBis.toString().trim());
            }
            m.put("Zeitraum", sb.toString());
        }
        if (!context.status.isContentEmpty()) {
            m.put("Status heute", context.status.toString());
        }
        // The caption tells which columns the text searched, following the same checkbox logic as
        // the query.
        if (!context.invbez.isContentEmpty()) {
            if (context.chkSucheBez.isTrue() && context.chkSucheBesch.isTrue()) {
                m.put("Bezeichnung/Beschreibung", context.invbez.toString());
            } else if (context.chkSucheBez.isTrue()) {
                m.put("Bezeichnung", context.invbez.toString());
            } else if (context.chkSucheBesch.isTrue()) {
                m.put("Beschreibung", context.invbez.toString());
            }
        }
        if (!context.suchType.hauptTypeKey.haupttyp.isContentEmpty()) {
            m.put("Typ", context.suchType.hauptTypeKey.haupttyp.toString());
        }
        if (!context.suchType.untertyp.isContentEmpty()) {
            m.put("U-Typ", context.suchType.untertyp.toString());
        }
        if (!context.suchRaum.etageKey.gebaeudeKey.gebaeude.isContentEmpty()) {
            m.put("Gebäude", context.suchRaum.etageKey.gebaeudeKey.gebaeude.toString());
        }
        if (!context.suchRaum.etageKey.etage.isContentEmpty()) {
            m.put("Etage", context.suchRaum.etageKey.etage.toString());
        }
        if (!context.suchRaum.raum.isContentEmpty()) {
            m.put("Raum", context.suchRaum.raum.toString());
        }
        if (!context.suchBereich.orgEinheitKey.orgeinheit.isContentEmpty()) {
            m.put("Org.-Einheit", context.suchBereich.orgEinheitKey.orgeinheit.toString());
        }
        if (!context.suchBereich.bereich.isContentEmpty()) {
            m.put("U.-Einheit", context.suchBereich.bereich.toString());
        }
        if (!context.invmuster.isContentEmpty()) {
            m.put("Vorlage", context.invmuster.toString());
        }
        // The Zuordnung appears only in asset mode with an initialised proxy, shown as its caption
        // instead of the stored text.
        if (AnlBuProxy.getInstance().isInitialized() && context.suchArt.toString().trim().equals(SuchArt.A.getCaption())
                && !context.zuordnung.isContentEmpty()) {
            // Zuordnung als Klartext ausgeben.
            m.put("Zuordnung Anlagegut", Zuordnung.fromString(context.zuordnung.toString()).getCaption());
        }
        // Free-field rows with either operator produce "operator value [bis value]" under the
        // field's caption.
        for (FreeItemsRestriction freeItemsRestriction : context.contextSelectFreieSuchfelder.restrictions) {
            if (freeItemsRestriction.restriction != null && freeItemsRestriction.restriction.trim().length() > 0
                    || freeItemsRestriction.restriction2 != null && freeItemsRestriction.restriction2.trim().length() > 0) {
                final StringBuffer sb = new StringBuffer();
                // Both values are shown through getStringValue.
                if (freeItemsRestriction.restriction != null && freeItemsRestriction.restriction.trim().length() > 0) {
                    sb.append(freeItemsRestriction.restriction.trim()).append(" ").append(freeItemsRestriction.value1.getStringValue());
                }
                if (freeItemsRestriction.restriction2 != null && freeItemsRestriction.restriction2.trim().length() > 0) {
                    sb.append(" ").append(freeItemsRestriction.restriction2.toString()).append(" ").append(freeItemsRestriction.value2.getStringValue());
                }
                // Two rows on fields with the same caption share one key, so only the later row
                // shows.
                m.put(freeItemsRestriction.getBezeichnung(freeItemsRestriction.value1), sb.toString());
            }
        }
        // Movement rows follow the same format and can overwrite free-field lines with the same
        // caption.
        for (ContextSelectBewegungen contextSelectBewegungen : context.contextSelectBewegungenList) {
            for (FreeItemsRestriction freeItemsRestriction : contextSelectBewegungen.restrictions) {
                if (freeItemsRestriction.restriction != null && freeItemsRestriction.restriction.trim().length() > 0
                        || freeItemsRestriction.restriction2 != null && freeItemsRestriction.restriction2.trim().length() > 0) {
                    final StringBuffer sb = new StringBuffer();
                    if (freeItemsRestriction.restriction != null && freeItemsRestriction.restriction.trim().length() > 0) {
                        sb.append(freeItemsRestriction.restriction.trim()).append(" ").append(freeItemsRestriction.value1.getStringValue());
                    }
                    if (freeItemsRestriction.restriction2 != null && freeItemsRestriction.restriction2.trim().length() > 0) {
                        sb.append(" ").append(freeItemsRestriction.restriction2.toString()).append(" ").append(freeItemsRestriction.value2.getStringValue());
                    }
                    m.put(freeItemsRestriction.getBezeichnung(freeItemsRestriction.value1), sb.toString());
                }
            }
        }
        return m;
    }

    @Override
    public boolean onKeyEvent(Stack<B2DialogContext> contextStack, KeyEvent e) {
        // 401 is KEY_PRESSED. ESC is swallowed so the main screen cannot be closed with it, except
        // while a combo box popup is open, where returning false lets the combo close its popup.
        if (e.getID() == 401 && !e.isConsumed() && e.getKeyCode() == 27 /* VK_ESCAPE */) {
            // Dieser Dialog soll nicht mittels ESC verlassen werden.
            if (e.getSource() instanceof JComboBox) {
                // Only a combo box as event source can free the key.
                if (((JComboBox<?>) e.getSource()).isPopupVisible()) {
                    return false;
                }
            }
            // Swallowed in every other ESC case.
            return true;
        } else if (e.getID() == 401 && !e.isConsumed() && e.getKeyCode() == 118 /* VK_F7 */) {
            // F7 queues KBEA to save the current criteria, but only when isKriteriumErfasst is
            // set; the key is consumed either way.
            B2DialogContext context = contextStack.peek();
            if (context instanceof ContextSelect) {
                if (((ContextSelect) context).isKriteriumErfasst) {
                    B2ActionQueue.getInstance().addAndExecute(new B2Action(context, "KBEA", null));
                }
            }
            return true;
        }
        // Other keys go to the default handling.
        return super.onKeyEvent(contextStack, e);
    }

    public void setStammdatenButtons(ContextSelect contextSelect) {
        // All four flags are cleared first, so an unknown or empty selection leaves every button
        // disabled.
        contextSelect.hasVERSTM = false;
        contextSelect.hasDRUCK = false;
        contextSelect.hasIMSTM = false;
        contextSelect.hasEXSTM = false;

        // With no choice yet, the first allowed kind is preselected; an empty list leaves the
        // selection empty.
        if (contextSelect.stammdatenAuswahl.isContentEmpty() && contextSelect.stammdatenArten.size() > 0) {
            contextSelect.stammdatenAuswahl.fromExternalString(contextSelect.stammdatenArten.get(0));
        }
        // Print templates can only be managed, not imported or exported.
        if (contextSelect.stammdatenAuswahl.toString().trim().equals("Druckvorlagen")) {
            contextSelect.hasVERSTM = true;
            contextSelect.hasIMSTM = false;
            contextSelect.hasEXSTM = false;
        } else if (contextSelect.stammdatenAuswahl.toString().trim().equals("Standorte")) {
            contextSelect.hasVERSTM = true;
            contextSelect.hasIMSTM = true;
            contextSelect.hasEXSTM = true;
        } else if (contextSelect.stammdatenAuswahl.toString().trim().equals("Typen")) {
            contextSelect.hasVERSTM = true;
            contextSelect.hasIMSTM = true;
            contextSelect.hasEXSTM = true;
        } else if (contextSelect.stammdatenAuswahl.toString().trim().equals("Freifelder")) {
            // Free fields can be printed, imported and exported but have no management dialog.
            contextSelect.hasDRUCK = true;
            contextSelect.hasIMSTM = true;
            contextSelect.hasEXSTM = true;
        } else if (contextSelect.stammdatenAuswahl.toString().trim().equals("Org.-Einheiten")) {
            contextSelect.hasVERSTM = true;
            contextSelect.hasIMSTM = true;
            contextSelect.hasEXSTM = true;
        } else if (contextSelect.stammdatenAuswahl.toString().trim().equals("Mengeneinheiten")) {
            contextSelect.hasVERSTM = true;
        } else if (contextSelect.stammdatenAuswahl.toString().trim().equals("Tabellen")) {
            contextSelect.hasVERSTM = true;
            contextSelect.hasIMSTM = true;
            contextSelect.hasEXSTM = true;
        } else if (contextSelect.stammdatenAuswahl.toString().trim().equals("Rubriken")) {
            contextSelect.hasVERSTM = true;
            contextSelect.hasIMSTM = true;
            contextSelect.hasEXSTM = true;
        } else if (contextSelect.stammdatenAuswahl.toString().trim().equals("Benutzer")) {
            contextSelect.hasVERSTM = true;
        } else if (contextSelect.stammdatenAuswahl.toString().trim().equals("Mandanten")) {
            contextSelect.hasVERSTM = true;
        } else if (contextSelect.stammdatenAuswahl.toString().trim().equals("Verbindungen")) {
            contextSelect.hasVERSTM = true;
            contextSelect.hasIMSTM = true;
            contextSelect.hasEXSTM = true;
        } else if (contextSelect.stammdatenAuswahl.toString().trim().equals("Anlagen-Tableaus")) {
            contextSelect.hasVERSTM = true;
        } else if (contextSelect.stammdatenAuswahl.toString().trim().equals("Etiketten")) {
            contextSelect.hasVERSTM = true;
            contextSelect.hasIMSTM = true;
            contextSelect.hasEXSTM = true;
        }
    }

    /**
     * Must run after initLizenz, because it reads dc's MAIN and ANLBU flags. Master-data kinds
     * need the MAIN licence, a non-blank Buchungskreis string and permission 31. Benutzer,
     * Mandanten and Verbindungen follow their own rights, and the list order is the combo box
     * order.
     */
    public ArrayList<String> getStammdatenArten(ContextSelect context, UserSession user) {
        ArrayList<String> result = new ArrayList<String>();
        // Example: a user with only the right to manage users gets just ["Benutzer"].
        if (dc.isFeatureMainLicensed && user.getBucKreisString().trim().length() > 0) {
            // kann Stammdatenbereich verwalten
            if (user.granted(31)) {
                // Print templates are listed only when the NeuDruck parameter is "true".
                if (B2Parameter.getInstance().get("NeuDruck", "false").equalsIgnoreCase("true")) {
                    result.add("Druckvorlagen");
                }
                result.add("Standorte");
                result.add("Typen");
                result.add("Freifelder");
                result.add("Org.-Einheiten");
                result.add("Mengeneinheiten");
                result.add("Rubriken");
                result.add("Tabellen");
                result.add("Etiketten");
                // Asset tableaus need the ANLBU licence as well.
                if (dc.isFeatureAnlbuLicensed) {
                    result.add("Anlagen-Tableaus");
                }
            }
        }
        // The three right flags were set on the context in onInitContext.
        if (context.darfBenutzerVerwalten) {
            result.add("Benutzer");
        }
        // Either Mandant or Buchungskreis management enables the Mandanten entry.
        if (context.darfMandantenVerwalten || context.darfBuchungskreiseVerwalten) {
            result.add("Mandanten");
        }
        // Connections need permission (0, 41) and the ANLBU licence.
        if (user.granted(0, 41) && dc.isFeatureAnlbuLicensed) {
            result.add("Verbindungen");
        }
        return result;
    }

    /**
     * Rebuilds one panel per movement rubric that has free-field definitions for the selected type
     * and sub type. An existing panel of the same rubric is reused, so entered rows survive; rows
     * whose field no longer exists or is incompatible are dropped.
     */
    private void initBewegungsRubriken(ContextSelect contextSelect, boolean initValues) {
        // The TreeMap keyed by the rubric sort key puts the panels in position order; a rubric
        // with the same key as an earlier one replaces that panel.
        final Map<String, ContextSelectBewegungen> contextMap = new TreeMap<String, ContextSelectBewegungen>();
        // All rubrics of the current manHH from the cache; only those marked as movement data are
        // used.
        final Map<String, DtaRubrik> rubrikenMap = dc.cacheManager.get(RubrikCache.class).getAll(dc.user.getManHH());
        for (DtaRubrik dtaRubrik : rubrikenMap.values()) {
            if (dtaRubrik.data.bewegung.isTrue()) {
                final Collection<DtaFreeItem> freeItems = FidMethods
                        .getFreeItemsDef(dc.cacheManager, dc.user.getMandantString(), dc.user.getBucKreisString(),
                                contextSelect.suchType.hauptTypeKey.haupttyp.toString(),
                                contextSelect.suchType.untertyp.toString(), dtaRubrik.pKey.rubrik.toString())
                        .values();
                // A rubric without definitions for this type gets no panel and drops out of the
                // list.
                if (freeItems.size() > 0) {
                    ContextSelectBewegungen csb = new ContextSelectBewegungen(contextSelect);
                    // Looks for an existing panel of the same rubric; without one, the new panel
                    // created above is used.
                    for (ContextSelectBewegungen context : contextSelect.contextSelectBewegungenList) {
                        if (context.rubrik.pKey.rubrik.isContentEqual(dtaRubrik.pKey.rubrik)) {
                            csb = context;
                            break;
                        }
                    }
                    // Rubric and definitions are refreshed even on a reused panel.
                    csb.rubrik = dtaRubrik;
                    csb.dtaFreeItems = freeItems;

                    // Kept rows are collected in a new list and replace the old one below.
                    final List<FreeItemsRestriction> restrictions = new ArrayList<FreeItemsRestriction>();
                    for (FreeItemsRestriction freeItemsRestriction : csb.restrictions) {
                        if (freeItemsRestriction.dtaFreeItem != null) {
                            boolean bFound = false;
                            for (DtaFreeItem freeItem : csb.dtaFreeItems) {
                                // A row survives only when a definition with the same name exists
                                // and is compatible in the same rubric; it is then pointed at that
                                // current definition.
                                if (freeItem.pKey.name.isContentEqual(freeItemsRestriction.dtaFreeItem.pKey.name) &&
                                        Methods.checkFIDIsCompatible(freeItem.data, dtaRubrik, freeItemsRestriction.dtaFreeItem.data, dtaRubrik)
                                ) {
                                    bFound = true;
                                    freeItemsRestriction.dtaFreeItem = freeItem;
                                    break;
                                }
                            }
                            if (bFound) {
                                try {
                                    // With initValues, operators are cleared and existing values
                                    // become blank clones of the new definition; rows without
                                    // values keep none.
                                    if (initValues) {
                                        freeItemsRestriction.restriction = null;
                                        freeItemsRestriction.restriction2 = null;

                                        if (freeItemsRestriction.value1 != null) {
                                            freeItemsRestriction.value1 = new FreeItem((DtaFreeItem) freeItemsRestriction.dtaFreeItem.clone());
                                            freeItemsRestriction.value1.getDataItem().fromExternalString("");
                                        }
                                        if (freeItemsRestriction.value2 != null) {
                                            freeItemsRestriction.value2 = new FreeItem((DtaFreeItem) freeItemsRestriction.dtaFreeItem.clone());
                                            freeItemsRestriction.value2.getDataItem().fromExternalString("");
                                        }
                                    }
                                    restrictions.add(freeItemsRestriction);
                                } catch (Exception e) {
                                    // Clone failures are wrapped unchecked, so they end the
                                    // rebuild.
                                    throw new RuntimeException(e);
                                }
                            }
                        }
                    }
                    csb.restrictions = restrictions;
                    // Ensures one trailing empty row after the kept rows.
                    if (csb.dtaFreeItems.size() > 0 && (csb.restrictions.size() == 0 || csb.restrictions.get(csb.restrictions.size() - 1).dtaFreeItem != null)) {
                        csb.restrictions.add(new FreeItemsRestriction());
                    }

                    // Sorting uses the rubric's "Position" value.
                    String key = Methods.getRubrikSortKey(dtaRubrik, "Position");

                    contextMap.put(key, csb);
                }
            }
        }
        // The TreeMap's value view becomes the panel list; rubrics not seen in this run are gone.
        contextSelect.contextSelectBewegungenList = contextMap.values();
    }

    /**
     * Recreates the number field at the formatter's current length, which may change after a
     * Buchungskreis switch, and keeps the old input unless initValues is set.
     */
    private void initFesteSuchfelder(ContextSelect contextSelect, boolean initValues) {
        IInvNumFormatter formatter = (IInvNumFormatter) InvNumFormatterFactory.getInstance().getFormatter();
        // Read before the item is replaced, since the new item starts empty.
        String oldInvNummer = contextSelect.invnummer.toExternalString();

        // dbFieldName "nummer" is the column the search condition uses.
        contextSelect.invnummer = new B2DataElementStringItem(formatter.getSize());
        contextSelect.invnummer.setDbFieldName("nummer");
        if (!initValues) {
            contextSelect.invnummer.fromExternalString(oldInvNummer);
        }
    }

    /**
     * Rebuilds the free search-field panel for the selected type and sub type. Only definitions
     * with a search number of 1 or more are searchable and they are sorted by that number. Rows
     * whose field still exists and is compatible are kept and pointed at the current definition.
     */
    private void initFreieSuchfelder(ContextSelect contextSelect, boolean initValues) {
        Map<String, DtaFreeItem> fidMap = FidMethods.getFreeItemsDef(dc.cacheManager, dc.user.getMandantString(), dc.user.getBucKreisString(),
                contextSelect.suchType.hauptTypeKey.haupttyp.toString(), contextSelect.suchType.untertyp.toString(), null);
        Collection<DtaFreeItem> freeItems = new TreeSet<DtaFreeItem>(DtaFreeItemSuchfeldNrComparator.getInstance());
        for (DtaFreeItem dta : fidMap.values()) {
            // Example: search number 0 gives idx -1 and the field is not offered.
            int idx = dta.data.suchfeldnr.getContent() - 1;
            if (idx >= 0) {
                freeItems.add(dta);
            }
        }

        // The TreeSet uses DtaFreeItemSuchfeldNrComparator, so two definitions with the same
        // search number count as one.
        contextSelect.contextSelectFreieSuchfelder.dtaFreeItems = freeItems;

        final List<FreeItemsRestriction> restrictions = new ArrayList<FreeItemsRestriction>();
        for (FreeItemsRestriction freeItemsRestriction : contextSelect.contextSelectFreieSuchfelder.restrictions) {
            if (freeItemsRestriction.dtaFreeItem != null) {
                boolean bFound = false;
                for (DtaFreeItem freeItem : contextSelect.contextSelectFreieSuchfelder.dtaFreeItems) {
                    // The compatibility check uses the rubric the definition belongs to, looked up
                    // in the cache for each candidate.
                    final DtaRubrik dtaRubrik = dc.cacheManager.get(RubrikCache.class).get(KeyConverter.getRubrikKey(freeItem));
                    if (freeItem.pKey.name.isContentEqual(freeItemsRestriction.dtaFreeItem.pKey.name) &&
                            Methods.checkFIDIsCompatible(freeItem.data, dtaRubrik, freeItemsRestriction.dtaFreeItem.data, dtaRubrik)
                    ) {
                        bFound = true;
                        // No break here: when several definitions match, the row ends up on the
                        // last one.
                        freeItemsRestriction.dtaFreeItem = freeItem;
                    }
                }
                // Unmatched rows are dropped, along with the conditions they held.
                if (bFound) {
                    try {
                        if (initValues) {
                            freeItemsRestriction.restriction = null;
                            freeItemsRestriction.restriction2 = null;

                            if (freeItemsRestriction.value1 != null) {
                                freeItemsRestriction.value1 = new FreeItem((DtaFreeItem) freeItemsRestriction.dtaFreeItem.clone());
                                freeItemsRestriction.value1.getDataItem().fromExternalString("");
                            }
                            if (freeItemsRestriction.value2 != null) {
                                freeItemsRestriction.value2 = new FreeItem((DtaFreeItem) freeItemsRestriction.dtaFreeItem.clone());
                                freeItemsRestriction.value2.getDataItem().fromExternalString("");
                            }
                        }
                        restrictions.add(freeItemsRestriction);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        // The kept rows replace the old list before the trailing empty row is considered.
        contextSelect.contextSelectFreieSuchfelder.restrictions = restrictions;
        // An empty row is added only while rows are fewer than available fields. Example: three
        // fields and three rows gives no extra row.
        if (contextSelect.contextSelectFreieSuchfelder.dtaFreeItems.size() > 0
                && contextSelect.contextSelectFreieSuchfelder.restrictions.size() < contextSelect.contextSelectFreieSuchfelder.dtaFreeItems.size()) {
            if (contextSelect.contextSelectFreieSuchfelder.restrictions.size() == 0
                    || contextSelect.contextSelectFreieSuchfelder.restrictions.get(contextSelect.contextSelectFreieSuchfelder.restrictions.size() - 1).dtaFreeItem != null) {
                contextSelect.contextSelectFreieSuchfelder.restrictions.add(new FreeItemsRestriction());
            }
        }
    }

    /**
     * Column 0 selects value1, any other column value2; the view passes the column of the edited
     * editor.
     */
    private FreeItem getFreeItem(FreeItemsRestriction restriction, int column) {
        if (column == 0) {
            return restriction.value1;
        } else {
            return restriction.value2;
        }
    }

    // Bei Textvergleichen wird die Spalte in Kleinbuchstaben verglichen
    private void appendSqlAttribut(StringBuilder buffer, String column, boolean isLike) {
        // Only LIKE searches wrap the column in LOWER, matching the lowercased value built in
        // appendSqlRestiction.
        if (isLike) {
            buffer.append("LOWER(");
        }
        buffer.append(column);
        if (isLike) {
            buffer.append(")");
        }
    }

    // Hängt die Bedingung fuer eine Spalte an: "=  " als like-Suche, "von" als >=, sonst <=
    private void appendSqlRestiction(StringBuilder buffer, String column, String restiction, String value) {
        // "=  " with exactly two blanks chooses the LIKE branch; any other operator compares the
        // raw column.
        appendSqlAttribut(buffer, column, "=  ".equals(restiction));
        // Single quotes are doubled so a value stays one SQL string literal; O'Neil becomes
        // O''Neil.
        value = value.replaceAll("'", "''");
        // Example: "=  " with "Ab " gives "LOWER(value) like '%ab%'", a case-insensitive substring
        // search.
        if ("=  ".equals(restiction)) {
            buffer.append(" like '%" + B2Convert.withoutTrailingBlanks(value.toLowerCase()) + "%'");
        } else if ("von".equals(restiction)) {
            // "von" gives a lower bound, e.g. value>='20210101'.
            buffer.append(">='" + value + "'");
        } else {
            // Any other operator, in practice "bis", gives an upper bound.
            buffer.append("<='" + value + "'");
        }
    }

    // Erzeugt den Join auf die Bewegungsdaten fuer alle gesetzten Bewegungs-Bedingungen
    private String getBewegungenJoin(ContextSelect contextSelect) throws Exception {
        // Returns an empty string when no movement row is complete, so the request carries no
        // join.
        StringBuilder result = new StringBuilder();
        if (contextSelect.contextSelectBewegungenList != null && !contextSelect.contextSelectBewegungenList.isEmpty()) {
            StringBuilder cond = new StringBuilder();
            for (ContextSelectBewegungen csb : contextSelect.contextSelectBewegungenList) {
                for (FreeItemsRestriction br : csb.restrictions) {
                    // A row counts only with a field, a first operator and a non-empty first
                    // value; each gives "rubrik=... and name=... and <condition> or ".
                    if (br.dtaFreeItem != null && br.restriction != null && !br.value1.isEmpty()) {
                        cond.append("rubrik='").append(csb.rubrik.pKey.rubrik.getContent().trim()).append("' and ");
                        cond.append("name='").append(br.dtaFreeItem.pKey.name.getContent().trim()).append("' and ");
                        String strValue1;
                        // Dates use getContent instead of the display text, so the stored internal
                        // form is compared.
                        if (br.value1.getDataItem() instanceof B2DataElementDateItem) {
                            strValue1 = ((B2DataElementDateItem) br.value1.getDataItem()).getContent();
                        } else {
                            strValue1 = br.value1.getDataItem().toString();
                        }
                        // Trailing blanks are removed before the condition is built.
                        strValue1 = B2Convert.withoutTrailingBlanks(strValue1);
                        appendSqlRestiction(cond, "value", br.restriction, strValue1);
                        // The second bound is added only with a second operator and a non-empty
                        // second value.
                        if (br.restriction2 != null && br.restriction2.trim().length() > 0 && !br.value2.isEmpty()) {
                            cond.append("and ");
                            String strValue2;
                            if (br.value2.getDataItem() instanceof B2DataElementDateItem) {
                                strValue2 = ((B2DataElementDateItem) br.value2.getDataItem()).getContent();
                            } else {
                                strValue2 = br.value2.getDataItem().toString();
                            }
                            strValue2 = B2Convert.withoutTrailingBlanks(strValue2);
                            // When the upper bound compares less than the lower one, both fields
                            // are marked and an exception is thrown; the ISUC search then ends
                            // without a request.
                            if (br.value2.getDataItem().toCompareString().compareTo(br.value1.getDataItem().toCompareString()) < 0) {
                                br.value1.getDataItem().setFAttribut('X');
                                br.value2.getDataItem().setFAttribut('X');
                                // The message depends on the field's data type: Datum gets the
                                // date wording, every other type the number wording.
                                if (br.dtaFreeItem.data.datatyp.getContent().trim().equals("Datum")) {
                                    throw new Exception("Bis-Datum liegt vor Von-Datum.");
                                }
                                throw new Exception("Bis-Zahl liegt vor Von-Zahl.");
                            }
                            appendSqlRestiction(cond, "value", br.restriction2, strValue2);
                        }
                        // Rows are OR-joined, so an inventory matches when any single movement
                        // condition holds.
                        cond.append(" or ");
                    }
                }
            }
            // Only with at least one condition is the derived table built.
            if (cond.length() > 0) {
                // A distinct set of (mandant, haushalt, nummer) from bewcolvalue is joined to the
                // inventory alias i, so each inventory appears once however many rows match.
                result.append("inner join (select distinct mandant,haushalt,nummer from bewcolvalue where mandant='")
                        .append(contextSelect.dtaMan.getMandant().trim()).append("' and ");
                // For Buchungskreis "0000" no haushalt filter is added, so all Buchungskreise of
                // the Mandant are searched.
                if (!contextSelect.dtaMan.getBucKr().equals("0000")) {
                    result.append("haushalt='").append(contextSelect.dtaMan.getBucKr().trim()).append("' and ");
                }
                // The OR conditions are bracketed so they bind after the Mandant filter.
                result.append(" (");
                // letztes " or " entfernen
                result.append(cond.substring(0, cond.length() - 4));
                // Example for one row: "inner join (select distinct ... where mandant='M' and
                // (rubrik='R' and name='N' and LOWER(value) like '%x%')) b on i.mandant=b.mandant
                // and ...".
                result.append(")) b on i.mandant=b.mandant and i.haushalt=b.haushalt and i.nummer=b.nummer");
            }
        }
        return result.toString();
    }

    /**
     * The view always gets at least one row to edit; an empty list is filled in place.
     */
    public List<FreeItemsRestriction> getRestrictionsList(ContextSelectBewegungen context) {
        if (context.restrictions.size() == 0) {
            context.restrictions.add(new FreeItemsRestriction());
        }
        return context.restrictions;
    }

    /**
     * Same guarantee for the free search fields.
     */
    public List<FreeItemsRestriction> getRestrictionsList(ContextSelectFreieSuchfelder context) {
        if (context.restrictions.size() == 0) {
            context.restrictions.add(new FreeItemsRestriction());
        }
        return context.restrictions;
    }

    /**
     * The condition label shows only when the first row has a field chosen.
     */
    public boolean isLabelBedingungVisible(ContextSelectBewegungen context) {
        return context.restrictions.size() > 0 && context.restrictions.get(0).dtaFreeItem != null;
    }

    /**
     * Same rule for the free search fields.
     */
    public boolean isLabelBedingungVisible(ContextSelectFreieSuchfelder context) {
        return context.restrictions.size() > 0 && context.restrictions.get(0).dtaFreeItem != null;
    }

    /**
     * Binding accessor for the field combo box of a row.
     */
    public DtaFreeItem getFieldName(FreeItemsRestriction restriction) {
        return restriction.dtaFreeItem;
    }

    /**
     * Sets the row's field and returns it to the binding; values are reset later, when BFNCH runs
     * for the row.
     */
    public DtaFreeItem setFieldName(FreeItemsRestriction restriction, DtaFreeItem value) throws Exception {
        restriction.dtaFreeItem = value;
        return value;
    }

    /**
     * Movement panels offer every definition to every row, so one field may appear in several
     * rows.
     */
    public Collection<DtaFreeItem> getFeldNamen(ContextSelectBewegungen context, FreeItemsRestriction restriction) {
        return context.dtaFreeItems;
    }

    // Die Feldnamen für eine gewisse bedingung
    public Collection<DtaFreeItem> getFeldNamen(ContextSelectFreieSuchfelder context, FreeItemsRestriction restriction) {
        // wählbar sind folgende fields:
        // (1) möglichen feldnamen (context.dtaFreeItems)
        // minus (-)
        // die verwendeten feldnamen (context.restrictions)
        // plus (+)
        // bereits zugewiesener feldname (restriction.dtaFreeItem)

        final TreeSet<DtaFreeItem> result = new TreeSet<DtaFreeItem>(DtaFreeItemSuchfeldNrComparator.getInstance());
        // Example: fields with search numbers 1, 2 and 3, rows using 1 and 2, asked for the row
        // using 2: the result is {2, 3}.
        result.addAll(context.dtaFreeItems);

        // Removal uses the comparator, so any definition with the same search number is taken out.
        for (FreeItemsRestriction freeItemsRestriction : context.restrictions) {
            if (freeItemsRestriction.dtaFreeItem != null) {
                result.remove(freeItemsRestriction.dtaFreeItem);
            }
        }
        // The asking row's own field is added back so its combo box can still show it.
        if (restriction != null && restriction.dtaFreeItem != null) {
            result.add(restriction.dtaFreeItem);
        }
        return result;
    }

    /**
     * Binding accessors for the first and second operator combo boxes of a row.
     */
    public String getActRestriction(FreeItemsRestriction restriction) {
        return restriction.restriction;
    }

    public void setActRestriction(FreeItemsRestriction restriction, String value) {
        restriction.restriction = value;
    }

    public String getActRestriction2(FreeItemsRestriction restriction) {
        return restriction.restriction2;
    }

    public void setActRestriction2(FreeItemsRestriction restriction, String value) {
        restriction.restriction2 = value;
    }

    /**
     * Text and Schalter fields offer only the LIKE operator; all other types also offer "von" and
     * "bis". The row must have a field.
     */
    public List<String> getRestrictions(FreeItemsRestriction restriction) {
        if (restriction.dtaFreeItem.data.datatyp.getContent().trim().equals("Text") || restriction.dtaFreeItem.data.datatyp.getContent().trim().equals("Schalter")) {
            return RESTRICTIONS;
        } else {
            return RESTRICTIONS_DATUM;
        }
    }

    /**
     * The second operator is the same single "bis" choice for every field type.
     */
    public List<String> getRestrictions2(FreeItemsRestriction restriction) {
        return RESTRICTIONS_DATUM2;
    }

    /**
     * Editor attributes come from value1 and bind to the value and value-list expressions, which
     * call getValue and getWerte with the row and column.
     */
    public Map<String, String> getComponentAttributes(FreeItemsRestriction restriction) {
        FreeItem freeItem = restriction.value1;
        return Methods.getXmlComponentAttributesForFreeItem(freeItem, "$ctrl.$Value(@actRestriction, @column)", "$ctrl.$Werte(@actRestriction, @column)", true);
    }

    /**
     * Hands out the live item of the chosen column, so the editor writes straight into the row.
     */
    public B2DataElementItem getValue(FreeItemsRestriction restriction, Integer column) {
        FreeItem freeItem = getFreeItem(restriction, column);
        return freeItem.getDataItem();
    }

    /**
     * Copies into the existing item instead of replacing it, so the FreeItem keeps its item.
     */
    public void setValue(FreeItemsRestriction restriction, Integer column, B2DataElementItem value) {
        FreeItem freeItem = getFreeItem(restriction, column);
        freeItem.getDataItem().copyFrom(value);
    }

    /**
     * The free item's value list is cast to String[] and wrapped as a fixed-size list.
     */
    public List<String> getWerte(FreeItemsRestriction restriction, Integer column) {
        FreeItem freeItem = getFreeItem(restriction, column);
        String[] werte = (String[]) freeItem.getWerteVorrat();
        return Arrays.asList(werte);
    }

    /**
     * "von" narrows the first value to one column so the "bis" editor fits beside it; any other
     * operator spans five columns.
     */
    public Integer getValue1ColumnSpan(String restriction) {
        if (restriction.equals("von")) {
            return 1;
        } else {
            return 5;
        }
    }

    /**
     * With a check digit the barcode number is one position shorter, since BAR computes the last
     * digit.
     */
    public void setBarcodeInventarNummer(ContextSelect contextSelect) {
        final IInvNumFormatter formatter = (IInvNumFormatter) InvNumFormatterFactory.getInstance().getFormatter();
        if (formatter.hasCheckSum()) {
            contextSelect.barCodeNum = new B2DataElementKeyItem(formatter.getSize() - 1, '9', '0', 1, true, false);
        } else {
            contextSelect.barCodeNum = new B2DataElementKeyItem(formatter.getSize(), '9', '0', 1, true, false);
        }
    }

    /**
     * Stored text keeps line breaks as the two characters backslash and n. Update mode gives real
     * newlines for editing; show mode gives HTML with <br>. Example: stored "a\nb" is shown as
     * "<html><body>a<br>b</body></html>".
     */
    public String getText(ContextSperrtext context) {
        String sperrText = context.text;
        if (sperrText != null) {
            // Null text is returned unchanged in both modes.
            if (context.isModeUpdate()) {
                sperrText = sperrText.replace("\\n", "\n");
            } else {
                sperrText = "<html><body>" + sperrText.replace("\\n", "<br>") + "</body></html>";
            }
        }
        return sperrText;
    }

    /**
     * Reverses the edit form: each real newline is stored as backslash and n.
     */
    public void setText(ContextSperrtext context, String value) {
        context.text = value.replace("\n", "\\n");
    }

    /**
     * Run by a progress bar through its method name. params[0] is a WHERE fragment; the matching
     * count sets the progress range, then RINV requests run page by page with the token until
     * fewer than 100 come back, the user cancels or an error occurs.
     */
    public static String reorgInventar(B2ProgressBar sender, Object[] params) {
        // Static and called off the dialog, so it reaches session and connection through the
        // DialogController singleton.
        DialogController dc = DialogController.getInstance();
        int returnCode = 0;

        B3MessageQryRequest req = MessageFactory.newQryReq(MessageFactory.qryInvReq);
        B3MessageQryResponse resp = MessageFactory.newQryResp(MessageFactory.qryCountResp);

        ((DtaInvSKey01) req.sKey).manHH.copyFrom(dc.user.getManHH());
        ((DtaInvSKey01) req.sKey).whereKlausel.setContent(params[0].toString());

        // When the count is zero or its request fails, no reorganisation request is sent.
        if (dc.con.anfragen3("INVQRY", "CNT", req, resp) == 0) {
            int recordCount = ((DtaCountData) resp.getZeile(0)).count.getContent();
            if (recordCount > 0) {
                // Example: 250 records process in chunks of 100, 100 and 50; progress moves to
                // 100, 200, 250 and stops after the chunk below 100.
                sender.setProgressRange(0, recordCount);
                int count = 0;

                // A fresh count response receives the per-chunk processed counts.
                resp = MessageFactory.newQryResp(MessageFactory.qryCountResp);
                returnCode = dc.con.anfragen3("REORG", "RINV", req, resp);
                // A response with a row count of zero ends the loop as well.
                while (returnCode == 0 && resp.count.getContent() > 0) {
                    if (sender.isCancelled()) {
                        break;
                    }
                    count += ((DtaCountData) resp.getZeile(0)).count.getContent();
                    sender.setProgressValue(count);
                    // Fewer than 100 processed means the last chunk.
                    if (((DtaCountData) resp.getZeile(0)).count.getContent() < 100) {
                        // Weniger als 100 verarbeitet: keine weiteren Daten.
                        break;
                    }
                    // The token continues the next chunk where the last ended.
                    req.token.copyFrom(resp.token);
                    returnCode = dc.con.anfragen3("REORG", "RINV", req, resp);
                }
            }
        }

        // The message depends only on the last reorganisation return code and the cancel state.
        if (returnCode == 0) {
            if (sender.isCancelled()) {
                return "Reorganisation abgebrochen.";
            } else {
                return "Reorganisation durchgeführt.";
            }
        } else {
            // Errors are shown in a dialog over the progress bar and also returned as the result
            // text.
            JOptionPane.showConfirmDialog(B2ProgressBar.getModalDialog(), dc.con.getMessage(), "Reorganisation", JOptionPane.DEFAULT_OPTION,
                    JOptionPane.ERROR_MESSAGE);
            return dc.con.getMessage();
        }
    }

    /**
     * Trennt den Tablename und Fieldname eines DB-Feldes.
     *
     * @param item             B2DataElementItem mit dem Inhalt 'table.field'
     * @param defaultTablename Vordefinierter Tabellenname
     * @return Array mit dem Tablename [0] und Fieldname [1]
     */
    private static String[] extractTableAndFieldname(B2DataElementItem item, String defaultTablename) {
        // Takes the plain column name by default; a qualified name overrides both parts.
        String dbfieldname = item.getDbFieldName();
        String tablename = defaultTablename;
        // The limit -1 keeps empty parts, so "a." still splits into two parts.
        String[] ss = item.getDbFieldName().split("\\.", -1);
        // A name of three or more parts is treated as unqualified: the whole name stays the field
        // name.
        if (ss.length == 2) {
            if (tablename != null) {
                // With a default table given, fields of another table return null and are skipped
                // by the caller.
                if (!ss[0].equalsIgnoreCase(tablename)) {
                    // Felder werden nur aus einer Tabelle vertragen
                    return null;
                }
            }
            // Example: "[ANL].[WERT]" gives table "ANL" and field "WERT" once the brackets are
            // removed below.
            tablename = ss[0];
            dbfieldname = ss[1];
        } else if (tablename == null) {
            // Feld ohne Tabelle (z.B. SAP): Blatt der Anwendung
            tablename = AnlBuProxy.getInstance().getApplID();
        }
        // Square brackets are removed from both parts.
        tablename = tablename.replaceAll("\\[", "").replaceAll("\\]", "");
        dbfieldname = dbfieldname.replaceAll("\\[", "").replaceAll("\\]", "");
        return new String[]{tablename, dbfieldname};
    }

    /**
     * Run by a progress bar. Pages through the proxy's EQRY query with the token; each asset's
     * fields are grouped by table in field order and written as one row per table. Column formats
     * are taken from the first asset only, and the writer is closed in finally.
     */
    @SuppressWarnings("unchecked")
    public static String exportAnlagegueter(B2ProgressBar sender, Object[] params) throws Exception {
        int count = 0;
        String fileName = (String) params[0];
        Map<String, AnlTabField> mAtf = (Map<String, AnlTabField>) params[1];
        Map<String, Format> columnFormate = new HashMap<>();
        // Stays null, so fields of any table are accepted.
        String defaultTablename = null;
        XLSWriter xlsWriter = new XLSWriter();

        // The workbook is opened before the loop; write errors leave it to the finally block.
        xlsWriter.open(null, fileName);

        // The loop ends when a request fails or returns no rows.
        try {
            B3MessageQryRequest req = AnlBuProxy.getInstance().createQryReq(mAtf);
            B3MessageQryResponse resp = AnlBuProxy.getInstance().createQryResp(true);
            while (AnlBuProxy.getInstance().anfragen3("ANLQRY", "EQRY", req, resp) == 0 && resp.count.getContent() > 0) {
                for (int i = 0; i < resp.count.getContent(); i++) {
                    count++;
                    // Tabelle => Feld => Wert
                    Map<String, Map<String, Object>> tables = new LinkedHashMap<>();

                    // Tables are collected per asset, so each asset gives one row in every table
                    // it has fields for.
                    final B3DataGroupItem anl = resp.getZeile(i);
                    // Only data elements with a database field name are exported.
                    for (B2DataItem field : anl.getFields()) {
                        if (field instanceof B2DataElementItem) {
                            final B2DataElementItem item = (B2DataElementItem) field;
                            if (item.getDbFieldName() != null) {
                                // A null result drops the field from every row.
                                final String[] tfn = extractTableAndFieldname(item, defaultTablename);
                                if (tfn == null) {
                                    continue;
                                }
                                Map<String, Object> fields = tables.get(tfn[0]);
                                if (fields == null) {
                                    tables.put(tfn[0], fields = new LinkedHashMap<>());
                                }
                                fields.put(tfn[1], item);
                                // Formats are keyed by field name alone, so equal names in
                                // different tables share one format.
                                if (count == 1) {
                                    columnFormate.put(tfn[1], B2Convert.item2ColumnFormat(item));
                                }
                            }
                        }
                    }

                    // Column formats are set once, after the first asset's fields are known.
                    if (count == 1) {
                        // Nur im ersten Durchlauf werden die Column-Formate gesetzt
                        xlsWriter.setColumnFormate(columnFormate);
                    }

                    // Each table maps to the sheet written under its name.
                    for (Map.Entry<String, Map<String, Object>> entry : tables.entrySet()) {
                        xlsWriter.write(entry.getKey(), entry.getValue(), new String[0]);
                    }
                }
                // The token lets the next request continue after this page.
                req.token.copyFrom(resp.token);
            }
        } finally {
            // Closed even when a request or write throws.
            xlsWriter.close();
        }

        // Counts assets, not table rows; e.g. "12 Anlagen nach f.xlsx exportiert."
        return "" + count + " Anlagen nach " + fileName + " exportiert.";
    }

    /**
     * The TreeMap keeps criteria sorted by name; for duplicate names the merge keeps the first.
     */
    private void getAllSuchkriterien(ContextSelect context) throws ServiceException {
        context.kriterien = serviceProvider.getInventarService().getAllSuchkriterien(dc.user.getUser(), dc.user.getBuckr()).stream()
                .collect(Collectors.toMap(Suchkriterium::getName, sk -> sk, (k1, k2) -> k1, TreeMap::new));
    }

    /**
     * Copies every search field into a new criterion for the current Mandant, Buchungskreis and
     * user. Blank texts become null, dates are parsed from their internal form into Timestamps,
     * free-field rows are stored without a rubric and movement rows with theirs.
     */
    private Suchkriterium createSuchKriterium(ContextSelect context, boolean isStapel) throws ParseException, IOException {
        Suchkriterium result = new Suchkriterium();
        result.setMandant(dc.user.getBuckr().getMandant());
        result.setBuckr(dc.user.getBuckr().getBuckr());
        result.setUserid(dc.user.getUser().getUserid());
        result.setName(context.selectedKriteriumItem.toString().trim());
        result.setSuchart(SuchArt.fromString(context.suchArt.toString()));
        result.setZuordnung(Zuordnung.fromString(context.zuordnung.toString()));
        // nullIfEmpty makes blank fields null, so saved criteria hold no padding.
        result.setInvnummer(nullIfEmpty(context.invnummer.toString()));
        result.setFremdschluessel(nullIfEmpty(context.fremdschluessel.toString()));
        result.setInvmuster(nullIfEmpty(context.invmuster.toString()));
        result.setIssuchebez(context.chkSucheBez.getContent());
        result.setIssuchebes(context.chkSucheBesch.getContent());
        result.setInvbez(nullIfEmpty(context.invbez.toString()));
        result.setHaupttyp(nullIfEmpty(context.suchType.hauptTypeKey.haupttyp.toString()));
        result.setUntertyp(nullIfEmpty(context.suchType.untertyp.toString()));
        result.setStandort1(nullIfEmpty(context.suchRaum.etageKey.gebaeudeKey.gebaeude.toString()));
        result.setStandort2(nullIfEmpty(context.suchRaum.etageKey.etage.toString()));
        result.setStandort3(nullIfEmpty(context.suchRaum.raum.toString()));
        result.setOrgeinheit(nullIfEmpty(context.suchBereich.orgEinheitKey.orgeinheit.toString()));
        result.setBereich(nullIfEmpty(context.suchBereich.bereich.toString()));
        result.setListart(ListArt.fromString(context.listArt.toString().trim()));
        result.setKennzdatumvon(context.kennzDatumVon.toString().trim());
        result.setKennzdatumbis(context.kennzDatumBis.toString().trim());
        // A date whose internal string does not fit Const.SDF_yyyyMMdd throws ParseException out
        // of this method.
        if (!context.invDatumVon.isContentEmpty()) {
            result.setInvdatumvon(new Timestamp(Const.SDF_yyyyMMdd.parse(context.invDatumVon.toInternalString()).getTime()));
        }
        if (!context.invDatumBis.isContentEmpty()) {
            result.setInvdatumbis(new Timestamp(Const.SDF_yyyyMMdd.parse(context.invDatumBis.toInternalString()).getTime()));
        }
        result.setStatus(Status.fromString(context.status.toString().trim()));
        // Free-field rows use a null rubric, which setRestrictions later uses to tell them apart.
        result.setFreeitemswerte(createSkfList(context.contextSelectFreieSuchfelder.restrictions, null));
        List<SuchKriteriumFreifeld> skfList = new ArrayList<>();
        for (ContextSelectBewegungen contextSelectBewegungen : context.contextSelectBewegungenList) {
            // Movement rows carry their rubric, trimmed.
            skfList.addAll(createSkfList(contextSelectBewegungen.restrictions, contextSelectBewegungen.rubrik.pKey.rubrik.toString().trim()));
        }
        result.setBewegungenwerte(skfList);
        // true only for the Stapel listing.
        result.setStapel(isStapel);
        return result;
    }

    /**
     * Example: "  " gives null and " a " gives "a".
     */
    private String nullIfEmpty(String s) {
        if (s == null) {
            return null;
        }
        return s.trim().isEmpty() ? null : s.trim();
    }

    /**
     * Converts rows with a field into saved entries; the trailing empty row is skipped. Values are
     * stored only when their operator is set, both in internal and in compare form.
     */
    private List<SuchKriteriumFreifeld> createSkfList(List<FreeItemsRestriction> firList, String rubrik) {
        List<SuchKriteriumFreifeld> result = new ArrayList<>();
        firList.forEach(fir -> {
            // Rows without a field are not saved.
            if (fir.dtaFreeItem != null) {
                final SuchKriteriumFreifeld skf = new SuchKriteriumFreifeld();

                // The search number becomes the index; the key is the concatenated primary key of
                // the definition.
                skf.setIndex(fir.dtaFreeItem.data.suchfeldnr.getContent());
                skf.setRubrik(rubrik);
                // setRestrictions matches the definitions by this same key when loading.
                skf.setKey(getKeyString(fir.dtaFreeItem));
                skf.setCaption(fir.dtaFreeItem.data.bezeichnung.toString().trim());
                skf.setOp1(fir.restriction != null ? fir.restriction.trim() : null);
                skf.setOp2(fir.restriction2 != null ? fir.restriction2.trim() : null);
                // A second value without a second operator is not saved.
                if (skf.getOp1() != null) {
                    if (fir.value1 != null) {
                        skf.setV1(fir.value1.getDataItem().toInternalString().trim());
                        skf.setCv1(fir.value1.getDataItem().toCompareString().trim());
                    }
                }
                if (skf.getOp2() != null) {
                    if (fir.value2 != null) {
                        skf.setV2(fir.value2.getDataItem().toInternalString().trim());
                        skf.setCv2(fir.value2.getDataItem().toCompareString().trim());
                    }
                }
                result.add(skf);
            }
        });
        return result;
    }

    /**
     * Loads the selected criterion into the fields, always starting from defaults, so an empty or
     * unknown name leaves a cleared form.
     */
    private void setSuchkriterien(ContextSelect context) {
        // Resetting first means fields missing in the criterion stay at their defaults.
        initSuchFelder(context);
        Suchkriterium sk = null;
        // An unknown name is reported and the form stays cleared.
        if (!context.selectedKriteriumItem.isContentEmpty()) {
            sk = context.kriterien.get(context.selectedKriteriumItem.toExternalString().trim());
            if (sk == null) {
                context.getWindow().setStatusText("Suchkriterium nicht gefunden.");
            }
        }
        if (sk == null) {
            return;
        }
        // Missing mode falls back to inventory; missing Zuordnung, listing kind or status become
        // empty.
        context.suchArt.fromExternalString(sk.getSuchart() == null ? SuchArt.I.getCaption() : sk.getSuchart().getCaption());
        context.zuordnung.fromExternalString(sk.getZuordnung() == null ? "" : sk.getZuordnung().getCaption());
        context.invnummer.fromExternalString(sk.getInvnummer());
        context.fremdschluessel.fromExternalString(sk.getFremdschluessel());
        context.invmuster.fromExternalString(sk.getInvmuster());
        // Checkboxes take "X" for true and "" for false.
        context.chkSucheBez.fromExternalString(sk.isIssuchebez() ? "X" : "");
        context.chkSucheBesch.fromExternalString(sk.isIssuchebes() ? "X" : "");
        context.invbez.fromExternalString(sk.getInvbez());
        context.suchType.hauptTypeKey.haupttyp.fromExternalString(sk.getHaupttyp());
        context.suchType.untertyp.fromExternalString(sk.getUntertyp());
        context.suchRaum.etageKey.gebaeudeKey.gebaeude.fromExternalString(sk.getStandort1());
        context.suchRaum.etageKey.etage.fromExternalString(sk.getStandort2());
        context.suchRaum.raum.fromExternalString(sk.getStandort3());
        context.suchBereich.orgEinheitKey.orgeinheit.fromExternalString(sk.getOrgeinheit());
        context.suchBereich.bereich.fromExternalString(sk.getBereich());
        context.listArt.fromExternalString(sk.getListart() == null ? "" : sk.getListart().getCaption());
        context.kennzDatumVon.fromExternalString(sk.getKennzdatumvon() == null ? "" : sk.getKennzdatumvon().toString());
        context.kennzDatumBis.fromExternalString(sk.getKennzdatumbis() == null ? "" : sk.getKennzdatumbis().toString());
        // Dates go back into the fields in internal form through Const.SDF_yyyyMMdd.
        context.invDatumVon.fromInternalString(sk.getInvdatumvon() == null ? "" : Const.SDF_yyyyMMdd.format(sk.getInvdatumvon()));
        context.invDatumBis.fromInternalString(sk.getInvdatumbis() == null ? "" : Const.SDF_yyyyMMdd.format(sk.getInvdatumbis()));
        context.status.fromExternalString(sk.getStatus() == null ? "" : sk.getStatus().getCaption());

        // The panels are rebuilt first because the restored type decides which definitions exist.
        initBewegungsRubriken(context, false);
        initFreieSuchfelder(context, false);

        // The rebuilt rows are replaced by the saved ones; fields that no longer exist are
        // dropped.
        context.contextSelectFreieSuchfelder.restrictions = setRestrictions(context.contextSelectFreieSuchfelder.dtaFreeItems, null, sk.getFreeitemswerte());
        for (ContextSelectBewegungen contextSelectBewegungen : context.contextSelectBewegungenList) {
            // Each movement panel takes only the entries of its own rubric.
            contextSelectBewegungen.restrictions = setRestrictions(contextSelectBewegungen.dtaFreeItems,
                    contextSelectBewegungen.rubrik.pKey.rubrik.toExternalString().trim(), sk.getBewegungenwerte());
        }
        // The Stapel is re-initialised for the restored mode.
        Stapel.getInstance().init(true, SuchArt.fromString(context.suchArt.getContent()));
    }

    /**
     * Builds rows from saved entries whose rubric matches: both null for free fields, or equal for
     * movement panels. Any exception is logged and the rows built so far are kept. A trailing
     * empty row is always added.
     */
    private List<FreeItemsRestriction> setRestrictions(Collection<DtaFreeItem> dtaFreeItems, String rubrik, List<SuchKriteriumFreifeld> skfList) {
        List<FreeItemsRestriction> result = new ArrayList<>();
        try {
            // Collectors.toMap throws on duplicate keys; the catch below then leaves only the
            // empty row.
            final Map<String, DtaFreeItem> fiMap = dtaFreeItems.stream().collect(Collectors.toMap(v -> getKeyString(v), v -> v));
            skfList.forEach(skf -> {
                // A null rubric matches only entries without a rubric.
                if ((rubrik == null && skf.getRubrik() == null) || (skf.getRubrik() != null && skf.getRubrik().equals(rubrik))) {
                    final FreeItemsRestriction fir = getFreeItemsRestriction(fiMap, skf);
                    if (fir != null) {
                        result.add(fir);
                    }
                }
            });
        } catch (Exception e) {
            // Loading continues with whatever rows were built.
            B2Protocol.getInstance().error(e);
        }
        // The empty row lets the user add a condition.
        result.add(new FreeItemsRestriction());
        return result;
    }

    /**
     * Returns null when the saved key matches no current definition, so that entry is silently
     * dropped.
     */
    private FreeItemsRestriction getFreeItemsRestriction(Map<String, DtaFreeItem> fiMap, SuchKriteriumFreifeld skf) {
        final DtaFreeItem fi = fiMap.get(skf.getKey());
        // The definition may have been deleted since the criterion was saved.
        if (fi == null) {
            return null;
        }
        // Both values are cloned from the definition so the editors match its type.
        final FreeItemsRestriction fir = new FreeItemsRestriction();
        fir.dtaFreeItem = fi;
        try {
            fir.value1 = new FreeItem((DtaFreeItem) fir.dtaFreeItem.clone());
            fir.value2 = new FreeItem((DtaFreeItem) fir.dtaFreeItem.clone());
        } catch (FreeItemException e) {
            B2Protocol.getInstance().error(e);
            return null;
        }
        // The first value is restored from its internal form.
        fir.restriction = skf.getOp1();
        fir.value1.getDataItem().fromInternalString(skf.getV1());
        fir.restriction2 = skf.getOp2();
        // The second value is filled only with a saved second operator.
        if (fir.restriction2 != null) {
            fir.value2.getDataItem().fromInternalString(skf.getV2());
        }
        return fir;
    }

    /**
     * Joins the key parts without a separator; e.g. parts "A", "B", "C" give "ABC".
     */
    private String getKeyString(DtaFreeItem fi) {
        StringBuilder sb = new StringBuilder();
        for (String key : fi.getKey()) {
            sb.append(key);
        }
        return sb.toString();
    }

    /**
     * Baut den Suchkontext der Anlagenbuchhaltung auf. Ohne Anlagen-Tableau
     * oder Dialog-Konfiguration bleibt contextAnlSKey null.
     */
    public void initContextAnlSKey(ContextSelect contextSelect) throws Exception {
        // Cleared first so any missing step leaves no search context.
        contextSelect.contextAnlSKey = null;

        // Looks up the asset tableau configured for "Dialog" for the current Buchungskreis.
        DtaAnlTab anlTab = CtrlAnl.getDtaAnlTab(dc.cacheManager, dc.user.getBuckrParams(), contextSelect.dtaMan.pKey, "Dialog");

        // Gibt es eine Anlagenbuchhaltung in diesem Haushalt
        if (anlTab != null) {
            // Dialog-Konfiguration laden
            Document dialogDocument = XML.getAnlTabDocument(anlTab.data.applid.toString().trim(), "Dialog");
            // Without the dialog document no search context is built.
            if (dialogDocument != null) {
                contextSelect.contextAnlSKey = KaiClient.getInstance().getCtrlAnl().createAnlContext(contextSelect.dtaMan.pKey,
                        null, false, true, false, false, 1, "Dialog", true, false, false);
                // Mode 1 with searchView.xml sets the context up as the asset search mask.
                if (contextSelect.contextAnlSKey != null) {
                    contextSelect.contextAnlSKey.mode = 1;
                    contextSelect.contextAnlSKey.cadXml = CtrlAnl.createAnlXmlContext("/anlbu/searchView.xml", true, contextSelect.contextAnlSKey.mAtf);
                }
            }
        }
    }

    /**
     * The focus goes to the name field so the user can rename before saving.
     */
    private void initDialogTitle(ContextSelectSuchkriterium context) {
        context.setFocusCandidateName("edtKriterium");
        // The single | evaluates both calls but gives the same result as ||; insert and update
        // both get the save caption.
        if (context.isModeInsert() | context.isModeUpdate()) {
            context.setCaption("Suchkriterien speichern");
        } else if (context.isModeDelete()) {
            context.setCaption("Suchkriterien löschen");
        }
    }
}
