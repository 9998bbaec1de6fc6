/*
 * Runs the screens that list maintenance packages and that build, import or show them. The list
 * screen (ContextSupport) loads packages page by page through anfragen3, filters them by text, and
 * enables its buttons from the current selection. Its codes push a ContextSupportAuswahl dialog,
 * whose checkboxes and package flags are kept consistent by initControls on every CHK. When that
 * dialog closes with EXRT or IMRT, onUpdateContext queues the same code against the list context,
 * whose branch runs importExportDump in a B2ProgressBar. Download and upload also run in
 * B2ProgressBar, through the static methods named by string in those calls.
 */
package de.ixnovo.Kai.client.support;

import de.ixnovo.Basics.B2Parameter;
import de.ixnovo.Basics.B2ProgressBar;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Basics.FileDialog;
import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.SupportPackager;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.client.SubCtrl;
import de.ixnovo.Kai.client.select.ContextSelect;
import de.ixnovo.Kai.data.DtaDownloadSuppRequest;
import de.ixnovo.Kai.data.DtaDownloadSuppResponse;
import de.ixnovo.Kai.data.DtaMandantPKey;
import de.ixnovo.Kai.data.DtaSupportFileData;
import de.ixnovo.Kai.data.DtaSupportPackage;
import de.ixnovo.Kai.data.DtaSupportPackageRequest;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.shared.enumeration.SuchArt;
import de.ixnovo.Kai.utils.Stapel;
import de.ixnovo.Kai.utils.comparator.DtaSupportPackageComparator;
import de.ixnovo.ScreenItems2.B2Action;
import de.ixnovo.ScreenItems2.B2ActionQueue;
import de.ixnovo.ScreenItems2.B2DialogContext;
import de.ixnovo.halloServer.messages.B3MessageGetRequest;
import de.ixnovo.halloServer.messages.B3MessageGetResponse;
import de.ixnovo.halloServer.messages.B3MessagePutRequest;
import de.ixnovo.halloServer.messages.B3MessagePutResponse;
import de.ixnovo.halloServer.messages.B3MessageQryRequest;
import de.ixnovo.halloServer.messages.B3MessageQryResponse;
import de.ixnovo.jGoodies.table.model.XmlTableModel;

import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import javax.swing.JOptionPane;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring-managed bean; the two context classes passed to super in the constructor are the ones
 * this controller's callbacks test for with instanceof.
 */
@Component
public class CtrlSupport extends SubCtrl {

    /**
     * Spring injects this field, so it is only set on an instance created by the container.
     * importExportDump is static and receives it through its params array instead.
     */
    @Autowired
    private ServiceProvider serviceProvider;
    
    /**
     * Registers ContextSupport as the list screen and ContextSupportAuswahl as the package dialog
     * that the list pushes.
     */
    public CtrlSupport() {
        super(ContextSupport.class, ContextSupportAuswahl.class);
    }

    /**
     * Fills a context that is about to be shown, copying state from the context that opened it.
     * opecod is the code that caused the push, and it becomes the list's modus or the dialog's
     * betriebsModus.
     */
    @Override
    public void onInitContext(String opecod, B2DialogContext context, B2DialogContext newContext) {
        // The table is loaded only when the list is opened from ContextSelect, but the buttons are
        // recomputed for any previous context.
        if (newContext instanceof ContextSupport) {
            ContextSupport contextSupport = (ContextSupport) newContext;
            if (context instanceof ContextSelect) {
                ContextSelect contextSelect = (ContextSelect) context;
                contextSupport.modus = opecod;
                contextSupport.setCaption("Wartungspakete verwalten");
                // Variablen aus ContextSelect übernehmen
                contextSupport.user = contextSelect.user;
                // initTable reads filterText, so the filter field must already hold a non-null
                // value at this point.
                initTable(contextSupport);
            }
            // Runs on every entry so button visibility always follows the selectedItem that is
            // current after the copy above.
            initButtons(contextSupport);

        } else if (newContext instanceof ContextSupportAuswahl) {
            ContextSupportAuswahl contextSupportAuswahl = (ContextSupportAuswahl) newContext;
            if (context instanceof ContextSupport) {
                ContextSupport contextSupport = (ContextSupport) context;
                // Variablen aus ContextSupport übernehmen.
                contextSupportAuswahl.clientServerModus = contextSupport.modus;
                contextSupportAuswahl.betriebsModus = opecod;
                contextSupportAuswahl.selectedItem = contextSupport.selectedItem;
                contextSupportAuswahl.dialogTitle = "Wartungspaket";
                // Default Einstellungen für die Checkboxen setzen...
                if (opecod.equals("EXPO")) {
                    // A fresh package for the current mandant. Fotos starts unchecked and the
                    // other content flags start checked; initControls later clears any that their
                    // prerequisites forbid.
                    contextSupportAuswahl.dtaSupportPackage = new DtaSupportPackage();
                    contextSupportAuswahl.dtaSupportPackage.manHH.mandant.copyFrom(dc.user.getManHH().mandant);
                    contextSupportAuswahl.dtaSupportPackage.flagConfig.setContent(true);
                    contextSupportAuswahl.dtaSupportPackage.flagLogfiles.setContent(true);
                    contextSupportAuswahl.dtaSupportPackage.flagStammdaten.setContent(true);
                    contextSupportAuswahl.dtaSupportPackage.flagInventare.setContent(true);
                    contextSupportAuswahl.dtaSupportPackage.flagFotos.setContent(false);
                    contextSupportAuswahl.dtaSupportPackage.flagHistorie.setContent(true);
                    contextSupportAuswahl.dtaSupportPackage.flagInventuren.setContent(true);
                    contextSupportAuswahl.dialogTitle += " - Erstellen";
                } else if (opecod.equals("IMPO")) {
                    // Import works on a separate DtaSupportPackage filled by copyFrom, so
                    // initControls clears its flags and not the flags of the row shown in the
                    // list.
                    contextSupportAuswahl.dtaSupportPackage = new DtaSupportPackage();
                    contextSupportAuswahl.dtaSupportPackage.copyFrom(contextSupport.selectedItem);
                    contextSupportAuswahl.dialogTitle += " - Einspielen";
                } else if (opecod.equals("INHA")) {
                    // Inhalt shares the row object itself, so flags that initControls clears also
                    // change the package held in the list model.
                    contextSupportAuswahl.dtaSupportPackage = contextSupport.selectedItem;
                    contextSupportAuswahl.dialogTitle += " - Inhalt";
                }
            }
            // Runs for every dialog entry. It reads dtaSupportPackage, which only the three codes
            // above assign here.
            initControls(contextSupportAuswahl);
        }

    }

    /**
     * Runs when a context becomes current again. Only the return from the package dialog with IMRT
     * or EXRT triggers work.
     */
    @Override
    public void onUpdateContext(String opecod, B2DialogContext oldContext, B2DialogContext newContext) {
        if (newContext instanceof ContextSupport) {
            ContextSupport contextSupport = (ContextSupport) newContext;
            if (oldContext instanceof ContextSupportAuswahl) {
                // ABBR and the other codes leave the list unchanged.
                if (opecod.equals("IMRT") || opecod.equals("EXRT")) {
                    ContextSupportAuswahl contextSupportAuswahl = (ContextSupportAuswahl) oldContext;
                    // Re-queues the same code on the list context with the dialog's package as the
                    // data item. The IMRT and EXRT branches of handleContext for ContextSupport
                    // copy that item from currentDataItem.
                    B2ActionQueue.getInstance().addAndExecute(new B2Action(contextSupport, opecod, contextSupportAuswahl.dtaSupportPackage));
                }
            }
        }
    }

    /**
     * Reloads the package list from the server and keeps the selection at the same row index.
     * Example: if row 2 was selected and the reloaded list has 5 rows, row 2 of the new list is
     * selected; if it has only 2 rows, the selection becomes null.
     */
    private void initTable(ContextSupport context) {
        // -1 means no previous row. This covers the first load, when model is still null.
        int selectedRow = -1;

        if (context.model != null && context.selectedItem != null)
            selectedRow = context.model.getRowIndexFrom(context.selectedItem);

        // Filter auswerten
        String filter = context.filterText.getContent().toUpperCase().trim();

        // Daten vom Server ermitteln.
        List<DtaSupportPackage> paketList = getServerSupportPackages(filter);
        // Every call replaces the model, so the row index taken above is the only link between the
        // old selection and the new one.
        context.model = new XmlTableModel(paketList, DtaSupportPackageComparator.getInstance());

        // The check keeps the index inside the new model; an index past the end clears the
        // selection.
        if (selectedRow >= 0 && selectedRow < context.model.getRowCount()) {
            context.selectedItem = context.model.getRowValue(selectedRow);
        } else {
            context.selectedItem = null;
        }

    }

    /**
     * Sets visibility only; it changes no data and must be called again after any change to
     * selectedItem or model.
     */
    private void initButtons(ContextSupport context) {
        // Import needs a valid package that carries at least one data flag. Config and log files
        // alone do not count, so a package holding only those cannot be imported.
        context.isBtnImportVisible = ((context.selectedItem != null) && (context.selectedItem.isInvalid.isFalse())
                && (
                context.selectedItem.flagStammdaten.isTrue()
                        || context.selectedItem.flagInventare.isTrue()
                        || context.selectedItem.flagHistorie.isTrue()
                        || context.selectedItem.flagInventuren.isTrue()
                        || context.selectedItem.flagFotos.isTrue()
                        || context.selectedItem.flagJournal.isTrue()
                        || context.selectedItem.flagBenutzer.isTrue()
                        || context.selectedItem.flagBerechtigungen.isTrue()
        ));
        // Download and delete need only a selection, so they stay available for packages marked
        // invalid.
        context.isBtnDownloadVisible = (context.selectedItem != null);

        // Button Upload ist immer sichtbar.
        context.isBtnUploadVisible = true;

        // Button Export ist immer sichtbar.
        context.isBtnExportVisible = true;

        // Delete is offered even for invalid packages.
        context.isBtnLoeschenVisible = (context.selectedItem != null);
        // Inhalt is hidden for invalid packages, which matches the isInvalid check in the INHA
        // branch of handleContext.
        context.isBtnInhaltVisible = (context.selectedItem != null) && (context.selectedItem.isInvalid.isFalse());

    }

    /**
     * Recomputes every checkbox and the create button from betriebsModus and the package flags. It
     * also clears package flags whose prerequisite is unset, so the flags that reach the server
     * always follow the same dependency rules.
     */
    @SuppressWarnings("static-access")
    private void initControls(ContextSupportAuswahl context) {

        // Erstmal alle Controls ausgeschaltet, dann nur die aktiven einschalten
        context.isChkConfigEnabled = false;
        context.isChkLogfilesEnabled = false;
        context.isChkHistorieEnabled = false;
        context.isChkInventurenEnabled = false;
        context.isChkInventareEnabled = false;
        context.isChkFotosEnabled = false;
        context.isChkStammdatenEnabled = false;
        context.isChkJournalEnabled = false;
        context.isChkBenutzerEnabled = false;
        context.isChkBerechtigungenEnabled = false;

        // Config and log files are always shown but are enabled only in the export branch. In
        // import and Inhalt mode they are read-only.
        context.isChkConfigVisible = true;
        context.isChkLogfilesVisible = true;
        context.isChkHistorieVisible = false;
        context.isChkInventurenVisible = false;
        context.isChkInventareVisible = false;
        context.isChkFotosVisible = false;
        context.isChkStammdatenVisible = false;
        context.isChkJournalVisible = false;
        context.isChkBenutzerVisible = false;
        context.isChkBerechtigungenVisible = false;
        context.isChkDeleteAnlbuVerbindungVisible = false;

        // Default für Anmerkungen = nicht editierbar
        context.isKommentarEditable = false;

        // The three mode checks exclude each other. A betriebsModus other than the three codes
        // leaves only the defaults above in place.
        if (isBetriebsModusExport(context)) {
            // Wenn es ein Wartungspaket Export ist, dann wählt man selber was man will
            context.isChkLogfilesEnabled = true;
            context.isChkConfigEnabled = true;
            context.isChkHistorieVisible = true;
            context.isChkInventareVisible = true;
            // The Fotos checkbox is shown when the parameter fotos.enabled is missing or equals
            // true in any letter case; any other value hides it.
            context.isChkFotosVisible = B2Parameter.getInstance().get("fotos.enabled", "true").equalsIgnoreCase("true");
            context.isChkInventurenVisible = true;
            context.isChkStammdatenVisible = true;
            context.isChkJournalVisible = true;
            context.isChkBenutzerVisible = true;
            context.isChkBerechtigungenVisible = true;
            // Checkboxen aktivieren...
            context.isChkHistorieEnabled = true;
            context.isChkInventareEnabled = true;
            // Fotos nur wenn Inventare gesetzt.
            context.isChkFotosEnabled = true;
            context.isChkInventurenEnabled = true;
            context.isChkStammdatenEnabled = true;
            // Journal nur exportieren, wenn der Benutzer die Berechtigung dafür hat...
            context.isChkJournalEnabled = dc.user.granted(dc.user.getManHH(), 1, 42);
            context.isChkBenutzerEnabled = true;
            context.isChkBerechtigungenEnabled = true;
            context.isKommentarEditable = true;

        } else if (isBetriebsModusImport(context)) {
            // Bei Import kann man nur das einspielen, was im Wartungspaket vorhanden ist.
            context.isChkHistorieVisible = true;
            context.isChkInventareVisible = true;
            context.isChkFotosVisible = B2Parameter.getInstance().get("fotos.enabled", "true").equalsIgnoreCase("true");
            context.isChkInventurenVisible = true;
            context.isChkStammdatenVisible = true;
            context.isChkJournalVisible = true;
            context.isChkBenutzerVisible = true;
            context.isChkBerechtigungenVisible = true;
            context.isChkDeleteAnlbuVerbindungVisible = true;
            // Checkboxen aktivieren...
            context.isChkHistorieEnabled = context.selectedItem.flagHistorie.isTrue();
            context.isChkInventareEnabled = context.selectedItem.flagInventare.isTrue();
            context.isChkFotosEnabled = context.selectedItem.flagFotos.isTrue();
            context.isChkInventurenEnabled = context.selectedItem.flagInventuren.isTrue();
            context.isChkStammdatenEnabled = context.selectedItem.flagStammdaten.isTrue();
            context.isChkJournalEnabled = context.selectedItem.flagJournal.isTrue();
            context.isChkBenutzerEnabled = context.selectedItem.flagBenutzer.isTrue();
            context.isChkBerechtigungenEnabled = context.selectedItem.flagBerechtigungen.isTrue();

        } else if (isBetriebsModusInhalt(context)) {
            // Der Inhalt zeigt alles an, was vorhanden ist.
            context.isChkHistorieVisible = true;
            context.isChkInventareVisible = true;
            context.isChkFotosVisible = B2Parameter.getInstance().get("fotos.enabled", "true").equalsIgnoreCase("true");
            context.isChkInventurenVisible = true;
            context.isChkStammdatenVisible = true;
            context.isChkJournalVisible = true;
            context.isChkBenutzerVisible = true;
            context.isChkBerechtigungenVisible = true;

        }

        // The cascade runs in this order so that a single call settles everything. Example:
        // unchecking Stammdaten clears Inventare here, the next block then sees Inventare false
        // and clears Fotos, Inventuren and Historie as well.
        if (context.dtaSupportPackage.flagStammdaten.isFalse()) {
            // Wenn keine Stammdaten, dann auch keine Inventare, Fotos oder Inventuren.
            context.isChkInventareEnabled = false;
            context.isChkInventurenEnabled = false;
            context.dtaSupportPackage.flagInventare.setFalse();
            context.dtaSupportPackage.flagInventuren.setFalse();
        }

        // These rules also set the flags on the package itself to false, not only on the
        // checkboxes.
        if (context.dtaSupportPackage.flagInventare.isFalse()) {
            // Wenn keine Inventare, dann auch keine Fotos, Inventuren oder Historie.
            context.isChkFotosEnabled = false;
            context.isChkInventurenEnabled = false;
            context.isChkHistorieEnabled = false;
            context.dtaSupportPackage.flagFotos.setFalse();
            context.dtaSupportPackage.flagInventuren.setFalse();
            context.dtaSupportPackage.flagHistorie.setFalse();
        }

        // Benutzer and Berechtigungen form their own chain, separate from the Stammdaten chain
        // above.
        if (context.dtaSupportPackage.flagBenutzer.isFalse()) {
            // Wenn keine Benutzer, dann auch keine Berechtigungen.
            context.isChkBerechtigungenEnabled = false;
            context.dtaSupportPackage.flagBerechtigungen.setFalse();
        }

        // Das Paket kann nur erstellt werden, wenn mindestens ein Inhalt gewählt ist.
        context.isBtnErstellenEnabled = context.dtaSupportPackage.flagConfig.isTrue()
                || context.dtaSupportPackage.flagLogfiles.isTrue()
                || context.dtaSupportPackage.flagStammdaten.isTrue()
                || context.dtaSupportPackage.flagInventare.isTrue()
                || context.dtaSupportPackage.flagFotos.isTrue()
                || context.dtaSupportPackage.flagHistorie.isTrue()
                || context.dtaSupportPackage.flagInventuren.isTrue()
                || context.dtaSupportPackage.flagJournal.isTrue()
                || context.dtaSupportPackage.flagBenutzer.isTrue()
                || context.dtaSupportPackage.flagBerechtigungen.isTrue();
    }

    /**
     * Returns true when this controller handled opecod for the context on top of the stack, and
     * false so that other code can handle it. The branch taken depends on the type of the top
     * context.
     */
    @Override
    @SuppressWarnings("unused")
    public boolean handleContext(String opecod, B2DataItem currentDataItem, Stack<B2DialogContext> contextStack) throws Exception {
        // Codes sent while the package dialog is on top.
        if (contextStack.peek() instanceof ContextSupportAuswahl) {
            ContextSupportAuswahl context = (ContextSupportAuswahl) contextStack.peek();

            // EXRT, IMRT and ABBR only close the dialog here; the work for EXRT and IMRT is queued
            // by onUpdateContext on the list context.
            if (opecod.equals("EXRT")) {
                // Rückgabe nach Export...
                context.getWindow().popContext();
                return true;

            } else if (opecod.equals("IMRT")) {
                // Rückgabe nach Import...
                context.getWindow().popContext();
                return true;

            } else if (opecod.equals("ABBR")) {
                // Abbruch im Subdialog.
                context.getWindow().popContext();
                return true;

            } else if (opecod.equals("CHK")) {
                // Repainten, wenn eine Checkbox gesetzt wurde...
                initControls(context);
                return true;
            }

        } else if (contextStack.peek() instanceof ContextSupport) {
            ContextSupport context = (ContextSupport) contextStack.peek();

            // IMPO, EXPO and INHA all push an empty ContextSupportAuswahl. onInitContext then
            // fills it from this list context, using the same code.
            if (opecod.equals("IMPO")) {
                // Import starten.
                context.getWindow().pushContext(new ContextSupportAuswahl());
                return true;

            } else if (opecod.equals("EXPO")) {
                // Export starten
                context.getWindow().pushContext(new ContextSupportAuswahl());
                return true;

            } else if (opecod.equals("DELE")) {
                // Paket löschen
                if (JOptionPane.showConfirmDialog(context.getWindow().getDesktopPane(),
                        "Möchten Sie das Wartungspaket wirklich löschen?", "Wartungspaket löschen",
                        JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {

                    // A failed delete throws a RuntimeException, so the selection and table are
                    // then left untouched.
                    delete(context.modus, context.selectedItem);
                    // The model still contains the deleted row at this point. Example with 5 rows:
                    // deleting row 4 selects row 3; deleting row 2 keeps index 2, and initTable
                    // then selects the row that moved up into position 2.
                    int selectedRow = context.model.getRowIndexFrom(context.selectedItem);
                    // When the deleted row was the last one, the index moves back by one. With a
                    // single row this gives -1, and the selection becomes null.
                    if (selectedRow == context.model.getRowCount() - 1)
                        --selectedRow;
                    if (selectedRow >= 0 && selectedRow <= (context.model.getRowCount() - 1)) {
                        context.selectedItem = context.model.getRowValue(selectedRow);
                    } else {
                        context.selectedItem = null;
                    }
                    // Reload first, then buttons, because initButtons reads the selectedItem that
                    // initTable leaves behind.
                    initTable(context);
                    initButtons(context);
                } else {
                    context.getWindow().setStatusText("Vorgang abgebrochen.");
                }

                return true;

            } else if (opecod.equals("DOWN")) {
                // Downlaod starten
                download(context);
                return true;

            } else if (opecod.equals("UPLO")) {
                // Upload starten.
                try {
                    // The table and buttons are refreshed even when upload throws, so a package
                    // that was partly sent still appears in the list.
                    upload(context);
                } finally {
                    initTable(context);
                    initButtons(context);
                }
                return true;

            } else if (opecod.equals("INHA")) {
                // Inhalte anzeigen.
                if (context.selectedItem.isInvalid.isFalse()) {
                    // Opens the content view only for valid packages; otherwise the code is
                    // consumed without any effect.
                    context.getWindow().pushContext(new ContextSupportAuswahl());
                }
                return true;

            } else if (opecod.equals("SELE")) {
                // Buttons initialisieren...
                initButtons(context);
                return true;

            } else if (opecod.equals("FILT")) {
                // Filter gesetzt...
                initTable(context);
                initButtons(context);

                return true;

            } else if (opecod.equals("CC")) {
                // Änderung des Mandanten
                initTable(context);
                initButtons(context);

                return true;

            } else if (opecod.equals("IMRT")) {

                // Import first deletes the whole mandant (see importExportDump), so the mandant
                // record is read before the job and written back afterwards. Declining the prompt
                // throws instead of returning.
                if (JOptionPane.showConfirmDialog(context.getWindow().getDesktopPane(),
                        "ACHTUNG! Alle Daten des Mandanten " + dc.user.getManHH().mandant.toString().trim() + " werden überschrieben.\n\nFortfahren?",
                        "Wartungspaket einspielen", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION) {

                    // Wichtig! Mandantbeschreibung speichern,
                    // sonst ist der Name/Beschreibung weg nachdem der Mandant gelöscht wurde!
                    Mandant origMandant = serviceProvider.getMandantenService().getMandant(dc.user.getUser(), dc.user.getMandant().getMandant());

                    // Hallo-Server Request...
                    B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putManReq);
                    ((DtaMandantPKey) req.getPKeyZeile(0)).mandant.copyFrom(dc.user.getManHH().mandant);

                    // The put request built above is not sent in this method.
                    try {
                        // Mache aus dem currentDataItem ein DtaSupportPackage
                        DtaSupportPackage dtaSupportPackage = new DtaSupportPackage();
                        // currentDataItem is the package queued by onUpdateContext. It is copied
                        // into a DtaSupportPackage before being passed to the worker.
                        dtaSupportPackage.copyFrom(currentDataItem);
                        // The progress bar calls importExportDump by name. The array order here
                        // must match the casts of params[0] to params[3] in that method.
                        B2ProgressBar pbar = new B2ProgressBar("Wartungspaket einspielen", CtrlSupport.class, "importExportDump",
                                new Object[]{serviceProvider, context.user, "IMPO", dtaSupportPackage});
                        pbar.start();
                        // Errors and cancellation become exceptions so that one catch puts their
                        // message into the status line. A successful job shows the server's
                        // message instead.
                        if (pbar.getLastException() != null)
                            throw new Exception(pbar.getLastException().getMessage());
                        else if (pbar.isCancelled())
                            throw new Exception("Vorgang abgebrochen.");
                        else if (pbar.getResult() != null)
                            context.getWindow().setStatusText((String) pbar.getResult());

                        // Mandant wieder zuordnen...
                        dc.user.setMandant(serviceProvider, dc.con, origMandant.getMandant(), null);

                    } catch (Exception e) {
                        context.getWindow().setStatusText(e.getMessage());
                    } finally {
                        // Mandanten Beschreibung wieder herstellen. Schlägt das Update fehl, wird ein Insert ausgelöst.
                        try {
                            // Runs after success and after failure. If the first save throws, the
                            // id is cleared and the record is saved again.
                            serviceProvider.getMandantenService().saveMandant(dc.user.getUser(), origMandant);
                        } catch (Exception e) {
                            // With a null id the second saveMandant treats the record as new.
                            origMandant.setId(null);
                            serviceProvider.getMandantenService().saveMandant(dc.user.getUser(), origMandant);
                        }
                    }

                } else {
                    // Reached only when the user declines the overwrite prompt.
                    throw new Exception("Vorgang abgebrochen.");
                }

                return true;

            } else if (opecod.equals("EXRT")) {
                try {
                    // Mache aus dem currentDataItem ein DtaSupportPackage
                    DtaSupportPackage dtaSupportPackage = new DtaSupportPackage();
                    dtaSupportPackage.copyFrom(currentDataItem);
                    // Export records the current mandant as the package's target; downloadDump
                    // later uses targetManHH to find the local dump directory.
                    dtaSupportPackage.targetManHH.mandant.copyFrom(dc.user.getManHH().mandant);

                    // Same worker as import, called with EXPO, so no mandant is deleted. Any
                    // exception propagates to the caller after the table is reloaded.
                    B2ProgressBar pbar = new B2ProgressBar("Wartungspaket erstellen", CtrlSupport.class, "importExportDump",
                            new Object[]{serviceProvider, context.user, "EXPO", dtaSupportPackage});
                    pbar.start();
                    if (pbar.getLastException() != null)
                        throw new Exception(pbar.getLastException().getMessage());
                    else if (pbar.isCancelled())
                        throw new Exception("Vorgang abgebrochen.");
                    else if (pbar.getResult() != null)
                        context.getWindow().setStatusText((String) pbar.getResult());

                } finally {
                    // Reloads the list even on failure so a newly created package becomes visible.
                    // The buttons are not recomputed here.
                    initTable(context);
                }

                return true;

            }
        }

        return false;
    }

    /**
     * The getters from here on turn a package into display strings for table columns.
     */
    public String getDatum(DtaSupportPackage dtaSupportPackage) {
        return dtaSupportPackage.datum.toExternalString();
    }

    /**
     * Builds a comma-separated list of the parts a package contains. Example: config and log files
     * only give "Konfiguration, Logdateien".
     */
    public String getInhaltBeschreibung(DtaSupportPackage dtaSupportPackage) {
        StringBuffer sb = new StringBuffer();
        if (dtaSupportPackage.flagConfig.isTrue()) {
            sb.append("Konfiguration").append(", ");
        }
        if (dtaSupportPackage.flagLogfiles.isTrue()) {
            sb.append("Logdateien").append(", ");
        }
        if (dtaSupportPackage.flagStammdaten.isTrue()) {
            sb.append("Stammdaten").append(", ");
        }
        if (dtaSupportPackage.flagInventare.isTrue()) {
            sb.append("Inventare").append(", ");
        }
        if (dtaSupportPackage.flagFotos.isTrue()) {
            sb.append("Fotos").append(", ");
        }
        if (dtaSupportPackage.flagHistorie.isTrue()) {
            sb.append("Historie").append(", ");
        }
        if (dtaSupportPackage.flagInventuren.isTrue()) {
            sb.append("Inventuren").append(", ");
        }
        if (dtaSupportPackage.flagJournal.isTrue()) {
            sb.append("Journal").append(", ");
        }
        if (dtaSupportPackage.flagBenutzer.isTrue()) {
            sb.append("Benutzer").append(", ");
        }
        if (dtaSupportPackage.flagBerechtigungen.isTrue()) {
            sb.append("Berechtigungen").append(", ");
        }
        // Each part appends a two-character separator, so removing the last two characters drops
        // the trailing one. An empty package gives an empty string.
        if (sb.length() > 0) {
            sb.delete(sb.length() - 2, sb.length()); // Letzten Komma entfernen.
        }
        return sb.toString();
    }

    public String getUserid(DtaSupportPackage dtaSupportPackage) {
        return dtaSupportPackage.userPKey.userid.toString().trim();
    }

    public String getVersion(DtaSupportPackage dtaSupportPackage) {
        return dtaSupportPackage.version.toString().trim();
    }

    /**
     * Example: a 25-character comment is cut to its first 20 characters plus "...", giving 23
     * characters.
     */
    public String getKommentar(DtaSupportPackage dtaSupportPackage) {
        String result = dtaSupportPackage.kommentar.toString().trim();
        if (result.length() > 20) {
            result = result.substring(0, 20) + "...";
        }
        return result;
    }

    public String getDateiname(DtaSupportPackage dtaSupportPackage) {
        return dtaSupportPackage.dateiname.toString().trim();
    }

    /**
     * Appends the unit to the formatted value of dateigroesse; no conversion happens here.
     */
    public String getDateiGroesse(DtaSupportPackage dtaSupportPackage) {
        return dtaSupportPackage.dateigroesse.toExternalString() + " KB";
    }

    /**
     * Joins the searchable fields and part names with "|" and converts the result to upper case.
     * initTable also upper-cases the filter, so matching is a case-insensitive substring test
     * across all fields.
     */
    private static String getFilterText(DtaSupportPackage dtaSupportPackage) {
        StringBuffer sb = new StringBuffer();
        sb.append(dtaSupportPackage.datum.toString().trim());
        sb.append("|").append(dtaSupportPackage.manHH.mandant.toString().trim());
        sb.append("|").append(dtaSupportPackage.uhrzeit.toString().trim());
        sb.append("|").append(dtaSupportPackage.userPKey.userid.toString().trim());
        sb.append("|").append(dtaSupportPackage.version.toString().trim());
        sb.append("|").append(dtaSupportPackage.dateiname.toString().trim());
        sb.append("|").append(dtaSupportPackage.kommentar.toString().trim());
        if (dtaSupportPackage.flagConfig.isTrue()) {
            sb.append("|").append("Konfiguration");
        }
        if (dtaSupportPackage.flagLogfiles.isTrue()) {
            sb.append("|").append("Logdateien");
        }
        if (dtaSupportPackage.flagStammdaten.isTrue()) {
            sb.append("|").append("Stammdaten");
        }
        if (dtaSupportPackage.flagInventare.isTrue()) {
            sb.append("|").append("Inventare");
        }
        if (dtaSupportPackage.flagFotos.isTrue()) {
            sb.append("|").append("Fotos");
        }
        if (dtaSupportPackage.flagHistorie.isTrue()) {
            sb.append("|").append("Historie");
        }
        if (dtaSupportPackage.flagInventuren.isTrue()) {
            sb.append("|").append("Inventuren");
        }
        if (dtaSupportPackage.flagJournal.isTrue()) {
            sb.append("|").append("Journal");
        }
        if (dtaSupportPackage.flagBenutzer.isTrue()) {
            sb.append("|").append("Benutzer");
        }
        if (dtaSupportPackage.flagBerechtigungen.isTrue()) {
            sb.append("|").append("Berechtigungen");
        }
        if (dtaSupportPackage.isInvalid.isTrue()) {
            sb.append("|").append("Ungültige Datei");
        }
        // The text for invalid files is included, so a filter can find packages marked invalid.
        return sb.toString().toUpperCase();
    }

    /**
     * Collects all packages of the user's mandant over as many server pages as needed. An empty or
     * blank filter keeps every row.
     */
    private List<DtaSupportPackage> getServerSupportPackages(String filter) {
        // Hallo-Server Request...
        B3MessageQryRequest req = MessageFactory.newQryReq(MessageFactory.qrySupportPackagesReq);
        ((DtaSupportPackageRequest) req.sKey).mandant.setContent(dc.user.getMandantString());

        B3MessageQryResponse resp = MessageFactory.newQryResp(MessageFactory.qrySupportPackagesResp);
        List<DtaSupportPackage> result = new ArrayList<>();

        // rc survives the loop, so the error check below sees the return code of the last request.
        int rc;
        // The loop stops on a non-zero return code or on a page with no rows; the check at the end
        // of the body also stops after a partly filled page.
        for (rc = dc.con.anfragen3("SUPPQRY", "IQRY", req, resp); (rc == 0) && (resp.count.getContent() != 0); rc = dc.con.anfragen3("SUPPQRY", "IQRY", req, resp)) {
            for (int i = 0; i < resp.count.getContent(); i++) {
                DtaSupportPackage dtaSupportPackage = (DtaSupportPackage) resp.getZeile(i).clone();
                // Rows are cloned before they are kept, because resp is reused for the next page.
                if (filter != null && filter.trim().length() > 0) {
                    String filterText = getFilterText(dtaSupportPackage);
                    if (filterText.indexOf(filter) != -1) {
                        result.add(dtaSupportPackage);
                    }
                } else {
                    // A page shorter than resp.zeile.length is the last one; otherwise resp.token
                    // is copied into the request to ask for the following page. Example: with room
                    // for 10 rows, a page of 10 continues and a page of 7 stops.
                    result.add(dtaSupportPackage);
                }
            }

            // Wenn Datensätze < n, dann abbrechen...
            if (resp.count.getContent() < resp.zeile.length)
                break;
            // Dran anhängen...
            req.token.copyFrom(resp.token);
        }

        // Ist ein Fehler aufgetreten?
        if (rc != 0) {
            // A failed page keeps the rows gathered so far and only reports the message.
            dc.setFehlermeldung(dc.con.getMessage());
        }

        return result;
    }

    /**
     * Lets the user pick a target file for the selected package and copies it there through
     * downloadDump in a progress bar. Every exit path sets the status line.
     */
    private void download(ContextSupport context) throws IOException {

        // The package's file name is offered as the default.
        String fileName = FileDialog.execute(dc.getParent(), "Wartungspaket herunterladen", "Download", context.selectedItem.dateiname.toString().trim(), null, 0);
        if (fileName != null) {
            File file = new File(fileName);
            // An existing file is removed only after the user agrees; any answer other than YES
            // cancels.
            if (file.exists()) {
                int rc = JOptionPane.showConfirmDialog(context.getWindow().getDesktopPane(), "Die Datei\n\n" + file.getAbsolutePath() + "\n\nexistiert bereits.\n Möchten Sie die vorhandene Datei überschreiben?",
                        "Überschreiben ?", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                if (rc != 0) {
                    context.getWindow().setStatusText("Vorgang abgebrochen.");
                    return;
                }
                file.delete();
            }

            // The array order must match params[0] to params[2] in downloadDump.
            B2ProgressBar pbar = new B2ProgressBar("Wartungspaket herunterladen", CtrlSupport.class, "downloadDump",
                    new Object[]{context.modus, context.selectedItem, file});
            pbar.start();
            // On failure or cancellation the target file is deleted, so a partly written file does
            // not remain.
            if (pbar.getLastException() != null) {
                file.delete();
                context.getWindow().setStatusText(pbar.getLastException().getMessage());

            } else if (pbar.isCancelled()) {
                file.delete();
                context.getWindow().setStatusText("Vorgang abgebrochen.");

            } else if (pbar.getResult() != null) {
                context.getWindow().setStatusText((String) pbar.getResult());
            }

        } else {
            context.getWindow().setStatusText("Vorgang abgebrochen.");

        }
    }

    /**
     * Reads the package header from a chosen file, then sends the file through uploadDump in a
     * progress bar.
     */
    @SuppressWarnings("static-access")
    private void upload(ContextSupport context) {
        String fileName = FileDialog.execute(context.getWindow().getDesktopPane(), "Wartungspaket heraufladen", "Upload", "zip");
        if (fileName != null) {
            File file = new File(fileName);
            // A missing file ends here and does not start any transfer.
            if (!file.exists()) {
                context.getWindow().setStatusText("Datei \"" + file.getAbsolutePath() + "\" existiert nicht.");
                return;
            }

            DtaSupportPackage dtaSupportPackage = null;
            String fehlermeldung = null;

            // The header is tried in this order: zip header, older format, then file attributes as
            // the last fallback.
            try {
                // Zuerst den Inhalt des Headers ermitteln.
                dtaSupportPackage = SupportPackager.createDtaSupportPackageFromZip(dc.user.getMandantString().trim(), file);

                // Ok ermittel...
                if (dtaSupportPackage == null) {
                    dtaSupportPackage = SupportPackager.createDtaSupportPackageOldStyle(dc.user.getMandantString().trim(), file);
                }

            } catch (Throwable t) {
                fehlermeldung = t.getMessage();

            } finally {
                // Ganz zuletzt...
                if (dtaSupportPackage == null) {
                    // Reached when neither reader produced a package, whether they returned null
                    // or threw. A caught error message is appended in brackets to the comment, so
                    // the package is uploaded anyway with the reason visible.
                    dtaSupportPackage = SupportPackager.createDtaSupportPackageFromFileAttr(dc.user.getMandantString().trim(), file);
                    if (fehlermeldung != null)
                        dtaSupportPackage.kommentar.setContent(dtaSupportPackage.kommentar.getContent() + " (" + fehlermeldung + ")");
                }
            }

            // The array order must match params[0] to params[2] in uploadDump.
            B2ProgressBar pbar = new B2ProgressBar("Wartungspaket heraufladen", CtrlSupport.class, "uploadDump",
                    new Object[]{context.modus, dtaSupportPackage, file});
            pbar.start();
            if (pbar.getLastException() != null) {
                context.getWindow().setStatusText(pbar.getLastException().getMessage());

            } else if (pbar.isCancelled()) {
                context.getWindow().setStatusText("Vorgang abgebrochen.");

            } else if (pbar.getResult() != null) {
                context.getWindow().setStatusText((String) pbar.getResult());
            }

        } else {
            context.getWindow().setStatusText("Vorgang abgebrochen.");
        }

    }

    /**
     * Sends IDEL for the package and throws with the server message on a non-zero return code.
     */
    private void delete(String modus, DtaSupportPackage dtaSupportPackage) {
        // Hallo-Server Request...
        B3MessageGetRequest req = MessageFactory.newGetReq(MessageFactory.getSupportPackageReq);
        B3MessageGetResponse resp = MessageFactory.newGetResp(MessageFactory.getSupportPackageResp);

        // copyFrom fills the request key from the whole package.
        req.pKey.copyFrom(dtaSupportPackage);

        // Versuch das Paket zu löschen...
        if (dc.con.anfragen3("SUPPGET", "IDEL", req, resp) != 0) {
            // Throwing here skips the reselection and reload in the DELE branch.
            throw new RuntimeException(dc.con.getMessage());
        }
        dc.setFehlermeldung(dc.con.getMessage());
    }

    /**
     * The three mode checks compare the betriebsModus set in onInitContext with the code that
     * opened the dialog.
     */
    public boolean isBetriebsModusExport(ContextSupportAuswahl context) {
        return context.betriebsModus.equals("EXPO");
    }

    public boolean isBetriebsModusImport(ContextSupportAuswahl context) {
        return context.betriebsModus.equals("IMPO");
    }

    public boolean isBetriebsModusInhalt(ContextSupportAuswahl context) {
        return context.betriebsModus.equals("INHA");
    }

    /**
     * Worker run by B2ProgressBar for both export and import. It starts the job, polls its status
     * once a second until the status request no longer returns 0 or the user cancels, and returns
     * the message from the start request.
     */
    @SuppressWarnings("unused")
    public static String importExportDump(B2ProgressBar sender, Object[] params) throws ServiceException {
        ServiceProvider serviceProvider = (ServiceProvider) params[0];
        User user = (User) params[1];
        String opCode = (String) params[2];
        DtaSupportPackage dtaSupportPackage = (DtaSupportPackage) params[3];

        DialogController dc = DialogController.getInstance();

        // Bei einem Wartungspaket IMPORT wird immer der gesamte Mandant gelöscht!
        if (opCode.equals("IMPO")) {
            // Import deletes the entire current mandant before the job starts, and this happens
            // outside the try block. If the deletion throws, the cache clearing in finally does
            // not run.
            serviceProvider.getMandantenService().deleteMandant(user, dc.user.getMandant(), true, false);
        }


        // The finally block clears the cache and reinitialises Stapel on every exit path, because
        // the server data may have changed.
        try {
            // Hallo-Server Request...
            B3MessageGetRequest req = MessageFactory.newGetReq(MessageFactory.getSupportPackageReq);
            B3MessageGetResponse resp = MessageFactory.newGetResp(MessageFactory.getSupportPackageResp);
            // The start request is sent with opCode itself (EXPO or IMPO) as the operation.
            req.pKey.copyFrom(dtaSupportPackage);

            // Verarbeitung starten..
            int rc = dc.con.anfragen3("SUPPGET", opCode, req, resp);
            String result = dc.con.getMessage();
            // A failed start skips polling and still returns the server message, which the caller
            // then shows as the result.
            if (rc == 0) {
                // Hallo-Server Request...
                B3MessageGetRequest statreq = MessageFactory.newGetReq(MessageFactory.getSupportPackageReq);
                B3MessageGetResponse statresp = MessageFactory.newGetResp(MessageFactory.getSupportPackageResp);
                statreq.pKey.copyFrom(dtaSupportPackage);

                // Each STAT request reuses the same request and response objects. The sleep sits
                // between requests, so a job that ends at once costs only one status request.
                for (rc = dc.con.anfragen3("SUPPGET", "STAT", statreq, statresp); (rc == 0) && (!sender.isCancelled()); rc = dc.con.anfragen3("SUPPGET", "STAT", statreq, statresp)) {
                    // Eine Sekunde warten...
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        B2Protocol.getInstance().error(e);
                    }
                }
                // Return code 1 from STAT is raised as an error; any other non-zero code ends
                // polling and returns normally.
                if (rc == 1) {
                    throw new RuntimeException(dc.con.getMessage());

                } else if (sender.isCancelled()) {
                    // Auftrag abbrechen
                    B3MessageGetRequest cnclreq = MessageFactory.newGetReq(MessageFactory.getSupportPackageReq);
                    B3MessageGetResponse cnclresp = MessageFactory.newGetResp(MessageFactory.getSupportPackageResp);
                    cnclreq.pKey.copyFrom(dtaSupportPackage);
                    // On cancel, the matching cancel code for import or export is sent. Its return
                    // code is ignored and the call still throws.
                    dc.con.anfragen3("SUPPGET", (opCode.equals("IMPO") ? "IMPC" : "EXPC"), cnclreq, cnclresp);

                    throw new RuntimeException(dc.con.getMessage());
                }
            }
            // The status text comes from the start request, not from the last STAT.
            return result;

        } finally {
            // caches löschen
            if (dc.cacheManager != null)
                dc.cacheManager.clear();

            // Stapel neu initialisieren.
            Stapel.getInstance().init(true, SuchArt.I);
        }
    }

    /**
     * Worker for downloads. In SPS mode it fetches the file in chunks from the server into a temp
     * file and checks it against the server's check digit; otherwise it copies from the local dump
     * directory. Checked exceptions are wrapped in RuntimeException.
     */
    public static String downloadDump(B2ProgressBar sender, Object[] params) {
        DialogController dc = DialogController.getInstance();
        String modus = (String) params[0];
        DtaSupportPackage dtaSupportPackage = (DtaSupportPackage) params[1];
        File targetFile = (File) params[2];
        try {
            // The modus is the list's opecod, stored in onInitContext.
            if (modus.equals("SPS")) {

                // Hallo-Server Request...
                B3MessageGetRequest req = MessageFactory.newGetReq(MessageFactory.getDownloadSuppReq);
                B3MessageGetResponse resp = MessageFactory.newGetResp(MessageFactory.getDownloadSuppResp);
                ((DtaDownloadSuppRequest) req.pKey).dtaSupportPackage.copyFrom(dtaSupportPackage);
                ((DtaDownloadSuppRequest) req.pKey).pos.fromExternalString("0");

                // Request starten
                if (dc.con.anfragen3("SUPPGET", "DWGT", req, resp) != 0) {
                    throw new RuntimeException(dc.con.getMessage());
                }
                // The check digit comes with the first chunk; later responses are not read for it.
                String pruefZiffer = ((DtaDownloadSuppResponse) resp.data).pruefziffer.toString().trim();

                // Erste Runde...
                long fileSize = Long.parseLong(((DtaDownloadSuppResponse) resp.data).size.getContent().trim());
                // Um den Int-Bereich der Ausgabe einzuhalten...
                int progressDivValue = 1;
                // Scales the size down until it fits an int progress range. Example: 5,000,000,000
                // bytes becomes 500,000,000 with divisor 10, and each position is divided by the
                // same divisor.
                while (fileSize > Integer.MAX_VALUE) {
                    fileSize /= 10L;
                    progressDivValue *= 10;
                }
                // This cast is exact because the loop above ensures fileSize is at most
                // Integer.MAX_VALUE.
                sender.setProgressRange(0, (int) fileSize);

                // The first chunk is only held here; the first loop pass writes it. An empty first
                // chunk skips the loop and leaves an empty temp file.
                byte[] daten = ((DtaDownloadSuppResponse) resp.data).daten.getByteContent();
                long actPosition = daten.length;

                // Speicher in ein temporäres File
                File tempFile = File.createTempFile("Kai-", null);
                // The temp file is deleted on every path, including a failed check digit or a
                // failed copy.
                try {
                    // File-Zugriff öffnen
                    FileOutputStream fos = new FileOutputStream(tempFile);
                    try {
                        // Solange noch Daten vorhanden...
                        while (daten.length > 0 && !sender.isCancelled()) {
                            // Daten in Temporäres File schieben...
                            fos.write(daten);
                            // Hole die nächsten Daten.
                            ((DtaDownloadSuppRequest) req.pKey).pos.fromExternalString("" + actPosition);
                            // Request starten
                            if (dc.con.anfragen3("SUPPGET", "DWGT", req, resp) != 0) {
                                throw new RuntimeException(dc.con.getMessage());
                            }
                            // Each request asks for data starting at the byte count received so
                            // far; an empty chunk ends the loop.
                            daten = ((DtaDownloadSuppResponse) resp.data).daten.getByteContent();
                            actPosition += daten.length;
                            // Uses the same divisor as the range, so the value stays inside it.
                            sender.setProgressValue((int) (actPosition / progressDivValue));
                        }
                    } finally {
                        // File-Zugriff schließen
                        fos.close();
                    }

                    // PrüfZiffer auswerten und -> Temp-File als Ziel-Datei setzen...
                    if (!pruefZiffer.equals(Methods.getPruefzifferFromFile(tempFile))) {
                        // A cancelled loop leaves the file short, and the check digit comparison
                        // then throws here.
                        throw new RuntimeException("Download wurde fehlerhaft beendet.");
                    }

                    // A 0..0 range switches the bar out of byte counting for the copy step.
                    sender.setProgressRange(0, 0);
                    if (!B2Utils.copyFile(tempFile.getAbsolutePath(), targetFile.getAbsolutePath())) {
                        throw new IOException("Datei " + tempFile.getAbsolutePath() + " kann nicht in " + targetFile.getAbsolutePath() + " umbenannt werden.");
                    }
                } finally {
                    // Runs after the copy, so only the target file remains.
                    tempFile.delete();
                }


            } else {
                // Ohne Server: Datei direkt aus dem Dump-Verzeichnis kopieren
                sender.setProgressRange(0, 0);

                // The source directory is DumpDir (default ../dump) plus the package's target
                // mandant.
                String dumpDir = dc.clientProperties.getProperty("DumpDir", "../dump") +
                        "/" + dtaSupportPackage.targetManHH.getMandant().trim();
                // resolveInDir rejects names that resolve outside that directory.
                File sourceFile = resolveInDir(dumpDir, dtaSupportPackage.dateiname.toString().trim());
                if (!B2Utils.copyFile(sourceFile.getAbsolutePath(), targetFile.getAbsolutePath()))
                    throw new IOException("Datei " + sourceFile.getAbsolutePath() + " kann nicht in " + targetFile.getAbsolutePath() + " umbenannt werden.");
            }
            return "Wartungspaket heruntergeladen.";

        } catch (RuntimeException e) {
            throw e;

        } catch (Exception e) {
            throw new RuntimeException(e);

        }
    }

    /**
     * Worker for uploads. In SPS mode it registers the upload with one UPLD request without data,
     * then sends the file in chunks with fresh requests; otherwise it copies the file into the
     * local dump directory.
     */
    public static String uploadDump(B2ProgressBar sender, Object[] params) {
        DialogController dc = DialogController.getInstance();
        String modus = (String) params[0];
        DtaSupportPackage dtaSupportPackage = (DtaSupportPackage) params[1];
        File sourceFile = (File) params[2];

        try {
            if (modus.equals("SPS")) {
                FileInputStream fis = new FileInputStream(sourceFile);
                try {
                    // The progress range uses the file length cast to int.
                    sender.setProgressRange(0, (int) sourceFile.length());
                    // Server Request...
                    B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putSupportPackageUploadReq);
                    B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putSupportPackageUploadResp);

                    // Server einen neuen Upload-Auftrag gewähren...
                    req.getPKeyZeile(0).copyFrom(dtaSupportPackage);

                    // Auftrag für den Upload bestätigen lassen...
                    if (dc.con.anfragen3("SUPPPUT", "UPLD", req, resp) != 0)
                        throw new RuntimeException(dc.con.getMessage());

                    // Jetzt die Daten rübersenden.
                    int actLen = 0;
                    // Chunk buffer of 32767 bytes; each read may fill less.
                    byte[] daten = new byte[32767];
                    // read returns -1 at end of file, which ends the transfer.
                    for (int len = fis.read(daten); len != -1; len = fis.read(daten)) {
                        // Server Request...
                        req = MessageFactory.newPutReq(MessageFactory.putSupportPackageUploadReq);
                        resp = MessageFactory.newPutResp(MessageFactory.putSupportPackageUploadResp);
                        req.getPKeyZeile(0).copyFrom(dtaSupportPackage);
                        // Paketdaten
                        DtaSupportFileData dtaSupportFileData = (DtaSupportFileData) req.getDataZeile(0);
                        // Only the first len bytes of the buffer are sent, so a short last chunk
                        // carries no stale data.
                        dtaSupportFileData.daten.setByteContent(daten, len);
                        // Übertragung starten...
                        if (dc.con.anfragen3("SUPPPUT", "UPLD", req, resp) != 0)
                            throw new RuntimeException(dc.con.getMessage());
                        // Progress counts raw bytes sent and matches the range set from the file
                        // length.
                        actLen += len;
                        sender.setProgressValue(actLen);

                        // Unterbrochen?
                        if (sender.isCancelled())
                            throw new RuntimeException("Vorgang abgebrochen");
                    }

                } finally {
                    fis.close();
                }

            } else {
                // Ohne Server: Datei direkt in das Dump-Verzeichnis kopieren
                sender.setProgressRange(0, 0);

                // Unlike downloadDump, the target directory uses the current user's mandant, not
                // the package's target mandant.
                String dumpDir = dc.clientProperties.getProperty("DumpDir", "../dump") +
                        "/" + dc.user.getMandantString().trim();
                // The package's file name is resolved inside the dump directory, so names that
                // leave it are rejected.
                File targetFile = resolveInDir(dumpDir, dtaSupportPackage.dateiname.toString().trim());
                if (!B2Utils.copyFile(sourceFile.getAbsolutePath(), targetFile.getAbsolutePath()))
                    throw new IOException("Datei " + sourceFile.getAbsolutePath() + " kann nicht in " + targetFile.getAbsolutePath() + " umbenannt werden.");
            }

            return "Wartungspaket heraufgeladen.";

        } catch (RuntimeException e) {
            throw e;

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Resolves name inside dir after both are made canonical, and throws if the result is outside
     * dir or is dir itself. Example: "../x.zip" resolves to the parent of dir and is rejected.
     */
    private static File resolveInDir(String dir, String name) throws IOException {
        File base = new File(dir).getCanonicalFile();
        File file = new File(base, name).getCanonicalFile();
        // Path.startsWith compares whole path elements, so a sibling directory whose name only
        // begins with the same letters does not pass.
        if (!file.toPath().startsWith(base.toPath()) || file.equals(base)) {
            throw new IOException("Ungültiger Dateiname: " + name);
        }
        return file;
    }

    /**
     * Handles F5 on the list screen and leaves every key to the superclass as well.
     */
    @Override
    public boolean onKeyEvent(Stack<B2DialogContext> contextStack, KeyEvent e) {

        // F5 (KEY_PRESSED): Tabelle neu laden
        if (e.getID() == 401 && !e.isConsumed() && e.getKeyCode() == 116 && !e.isConsumed()) {
            // Only the list context reacts; in the package dialog F5 passes through unchanged.
            if (contextStack.peek() instanceof ContextSupport) {
                ContextSupport contextSupport = (ContextSupport) contextStack.peek();
                initTable(contextSupport);
                initButtons(contextSupport);
                // The REFR action is queued after the table and buttons have been reloaded.
                B2ActionQueue.getInstance().addAndExecute(new B2Action(contextStack.peek(), "REFR", null));
                e.consume();
            }
        }

        // Runs for every key, including the F5 consumed above, and its result is what this method
        // returns.
        return super.onKeyEvent(contextStack, e);
    }

}
