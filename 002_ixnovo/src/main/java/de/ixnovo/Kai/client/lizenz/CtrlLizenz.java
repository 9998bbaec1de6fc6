/*
 * Drives a license editing dialog. It loads the installed license, shows it in one flat table as a
 * tree of clients (LizenzMandant), their versions (LizenzVersion) and their features
 * (LizenzFeature), and lets the user edit, import, export, apply, reset or clear it. All state
 * lives in ContextLizenz: the edited lizenz, the origLizenz snapshot from load or last apply, the
 * lastSavedLizenz snapshot from the last file save or load, the lists of expanded client and
 * version rows, and selectedValue. Edits run through child dialogs (ContextLizenzMandant,
 * ContextLizenzVersion, ContextLizenzFeature), whose results come back through onUpdateContext.
 * Every path that changes the license ends with initModel, then initSelection, then initButtons,
 * because the button rules read both the rebuilt model and the selection.
 */
package de.ixnovo.Kai.client.lizenz;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.Kai.Const;
import de.ixnovo.Kai.Images;
import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.Methods2;
import de.ixnovo.Kai.client.SubCtrl;
import de.ixnovo.Kai.client.anmeld.ContextAnmeld;
import de.ixnovo.Kai.client.select.ContextSelect;
import de.ixnovo.Kai.pojo.InstanceInfo;
import de.ixnovo.Kai.pojo.Lizenz;
import de.ixnovo.Kai.pojo.LizenzFeature;
import de.ixnovo.Kai.pojo.LizenzFeatureKaidroid;
import de.ixnovo.Kai.pojo.LizenzFeatureMain;
import de.ixnovo.Kai.pojo.LizenzMandant;
import de.ixnovo.Kai.pojo.LizenzVersion;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.shared.comparator.LizenzDialogComparator;
import de.ixnovo.Kai.shared.comparator.LizenzMandantComparator;
import de.ixnovo.Kai.shared.enumeration.ManBuckrMode;
import de.ixnovo.Kai.shared.exception.LizenzException;
import de.ixnovo.ScreenItems2.B2Action;
import de.ixnovo.ScreenItems2.B2DialogContext;
import de.ixnovo.Translator.XLSWriter;
import de.ixnovo.halloServer.messages.B3MessageGetRequest;
import de.ixnovo.jGoodies.table.model.XmlTableModel;
import de.ixnovo.spring.PojoHelper;

import java.awt.Color;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.Format;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Stack;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.JOptionPane;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CtrlLizenz extends SubCtrl {

    /**
     * Injected by Spring. Supplies the permission, server info, license and client services used
     * in onInitContext and applyLic.
     */
    @Autowired
    private ServiceProvider serviceProvider;

    /**
     * Passes ContextLizenz.class to SubCtrl. The hooks below act only when the context they
     * receive is a ContextLizenz.
     */
    public CtrlLizenz() {
        super(ContextLizenz.class);
    }

    /**
     * Fills a fresh ContextLizenz. The user is copied from the context that opened the dialog,
     * either client selection or login. For any other opener, context.user is not set here.
     */
    public void onInitContext(B2Action action, B2DialogContext newContext) throws ServiceException {
        if (newContext instanceof ContextLizenz) {
            ContextLizenz context = (ContextLizenz) newContext;
            if (action.getContext() instanceof ContextSelect) {
                ContextSelect contextSelect = (ContextSelect) action.getContext();
                context.user = contextSelect.user;
            } else if (action.getContext() instanceof ContextAnmeld) {
                ContextAnmeld contextAnmeld = (ContextAnmeld) action.getContext();
                context.user = contextAnmeld.user;
            }

            // Both permissions are read before the license is loaded, because they decide below
            // which clients are added to it or removed from it.
            context.darfLizenzErstellen = serviceProvider.getBerechtigungsService().darfLizenzErstellen(context.user);
            context.darfLizenzVerwalten = serviceProvider.getBerechtigungsService().darfLizenzVerwalten(context.user);
            InstanceInfo instanceInfo = serviceProvider.getServerInfoService().getServerInfo3(null, Methods.getRevision());
            // Keeps the revision text up to the first '-' and trims it, so "4.2.1-abc" gives
            // "4.2.1". split always yields at least one element, so an empty revision gives "".
            // The value is compared in getLizenzHeader's warning and stamped into exported license
            // requests.
            context.version = instanceInfo.getRevision().split("-", -1)[0].trim();

            // If the stored license cannot be read, the exception message goes to the status line
            // and the dialog opens with an empty Lizenz instead of failing.
            try {
                context.lizenz = PojoHelper.deserializeJSON2Object(Lizenz.class, serviceProvider.getLizenzService().getEncryptedLizenz());
            } catch (Exception e) {
                context.getWindow().setStatusText(e.getMessage());
                context.lizenz = new Lizenz();
            }
            // The TreeMap is keyed and sorted by client code. If two clients share a code, the
            // merge function keeps the later one. The map is used only for the membership checks
            // below.
            Map<String, Mandant> manMap = serviceProvider.getMandantenService().getAllMandanten(context.user, ManBuckrMode.ADMIN)
                    .stream().collect(Collectors.toMap(Mandant::getMandant, v -> v, (k1, k2) -> k2, TreeMap::new));

            // zusätzliche Mandanten
            if (context.darfLizenzVerwalten || context.darfLizenzErstellen) {
                // Each client the user can see as admin, but which is missing from the license,
                // gets a new LizenzMandant entry. This happens only for users who may create or
                // manage licenses.
                for (Mandant mandant : manMap.values()) {
                    if (context.lizenz.getMandant(mandant) == null) {
                        context.lizenz.addMandant(new LizenzMandant(mandant));
                    }
                }
            }
            // nicht verfügbare Mandanten entfernen
            if (!context.darfLizenzVerwalten) {
                // For users without the manage right, license entries whose client name the user
                // cannot see are dropped. For example, a license with clients A and B, seen by a
                // user who only sees A, shows only A.
                for (LizenzMandant lm : context.lizenz.getMandantList()) {
                    if (!manMap.containsKey(lm.getName())) {
                        context.lizenz.removeMandant(lm);
                    }
                }
            }

            // Both snapshots are taken after the additions and removals above. Those adjustments
            // therefore never count as unsaved changes in confirmChanges or for the reset button.
            context.origLizenz = PojoHelper.createPojoClone(context.lizenz);
            context.lastSavedLizenz = PojoHelper.createPojoClone(context.lizenz);
            context.rowFilter = new LizenzRowFilter<>(context);

            // initDialog must run first because it clears selection and expand state. initButtons
            // must run after initModel because two visibility rules read context.model.
            initDialog(context);
            initModel(context);
            initSelection(context);
            initButtons(context);
        }
    }

    /**
     * Reacts only to the "!uebernehmen" action from a child dialog. It dispatches on the child's
     * context type and its insert, update or delete mode. The node being edited is the one in
     * selectedValue.
     */
    public void onUpdateContext(B2Action action, B2DialogContext newContext) throws ServiceException {
        if (newContext instanceof ContextLizenz) {
            ContextLizenz context = (ContextLizenz) newContext;
            if (action.getActionCode().equals("!uebernehmen")) {
                if (action.getContext() instanceof ContextLizenzMandant) {
                    ContextLizenzMandant contextLizenzMandant = (ContextLizenzMandant) action.getContext();
                    if (contextLizenzMandant.isModeInsert()) {
                        context.lizenz.addMandant(contextLizenzMandant.mandant);
                    } else if (contextLizenzMandant.isModeUpdate()) {
                        // updateMandantBezeichnung returns the client entry to keep selected after
                        // the description change.
                        context.selectedValue = context.lizenz.updateMandantBezeichnung(contextLizenzMandant.mandant);
                    } else if (contextLizenzMandant.isModeDelete()) {
                        // Deleting a client also removes it from the expanded lists. Its expanded
                        // version rows are found by parent and removed from the back, so the
                        // indices still to be visited stay valid after each remove.
                        context.lizenz.removeMandant(contextLizenzMandant.mandant);
                        context.openMandantenLines.remove(contextLizenzMandant.mandant);
                        for (int i=context.openVersionenLines.size()-1; i>=0; i--) {
                            LizenzVersion lv = context.openVersionenLines.get(i);
                            if (lv.getParent().equals(contextLizenzMandant.mandant)) {
                                context.openVersionenLines.remove(i);
                            }
                        }
                        // The model still holds the rows from before the delete. The loop removes
                        // the client's row and then every following row until the next client row
                        // or the end, which are its versions and features. With rows [M1,V1,F1,M2]
                        // and M1 at index 0, index 0 is removed three times, and then M2 sits at
                        // index 0 and the loop stops.
                        int selectedRow = context.model.getRowIndexFrom(context.selectedValue);
                        do {
                            context.model.removeRow(selectedRow);
                        } while (selectedRow < context.model.getRowCount() && !(context.model.getRowValue(selectedRow) instanceof LizenzMandant));
                        // Walks back from the row before the removed block to the nearest client
                        // row. If none is found, row 0 is used. For [M1,V1,M2,V2] with M2 deleted,
                        // [M1,V1] is left, selectedRow goes 2→1 (V1)→0 (M1), and M1 is selected.
                        if (context.model.getRowCount() > 0) {
                            // selektiere vorhergehenden Mandanten
                            while ((--selectedRow) >= 0 && !(context.model.getRowValue(selectedRow) instanceof LizenzMandant));
                            if (selectedRow < 0) selectedRow = 0;
                            context.selectedValue = (Serializable) context.model.getRowValue(selectedRow);
                        } else {
                            // keine verwertbaren Daten mehr im Model
                            context.selectedValue = null;
                        }
                    }
                } else if (action.getContext() instanceof ContextLizenzVersion) {
                    ContextLizenzVersion contextLizenzVersion = (ContextLizenzVersion) action.getContext();
                    if (contextLizenzVersion.isModeUpdate()) {
                        // A version change on a client replaces all of its versions with the
                        // chosen one. The clone taken first keeps the old features and their end
                        // dates, so reorgLizenz can carry special dates over.
                        if (context.selectedValue instanceof LizenzMandant) {
                            LizenzMandant mandant = (LizenzMandant) context.selectedValue;
                            LizenzMandant oldMandant = PojoHelper.createPojoClone(mandant);
                            for (LizenzVersion lv : mandant.getVersionList()) {
                                mandant.removeVersion(lv);
                            }
                            // addVersion returns the instance actually stored. It is written back
                            // to the child context so that the later open-line bookkeeping uses
                            // it.
                            contextLizenzVersion.version = mandant.addVersion(contextLizenzVersion.version);
                            reorgLizenz(oldMandant, mandant, contextLizenzVersion.isLicensedEnabled);
                            // If the old version that held MAIN was expanded, the new version
                            // takes its place in the open list, so the row stays expanded after
                            // the model is rebuilt.
                            if (context.openVersionenLines.remove(oldMandant.getFeature(LizenzFeature.MAIN).getParent())) {
                                // war geöffnet
                                context.openVersionenLines.add(contextLizenzVersion.version);
                            }
                            // kein setSelection...
                            // Model wird zentral im "Update" aktualisiert
                        } else if (context.selectedValue instanceof LizenzVersion) {
                            // A selected version is swapped through changeVersionSettings. The
                            // returned new version becomes the selection, so the edited row stays
                            // selected.
                            context.selectedValue = changeVersionSettings(context, (LizenzVersion) context.selectedValue, contextLizenzVersion.version, contextLizenzVersion.isLicensedEnabled);
                        } else if (context.selectedValue == null && contextLizenzVersion.alleVersionenAendern) {
                            // With nothing selected and the all-versions flag set, every version
                            // row in the current model is changed. The model is a separate list
                            // built by the last initModel, so changing the license while iterating
                            // does not alter the rows visited. The model is rebuilt below.
                            context.model.rowValues().forEach(o -> {
                                if (o instanceof LizenzVersion) {
                                    changeVersionSettings(context, (LizenzVersion) o, contextLizenzVersion.version, contextLizenzVersion.isLicensedEnabled);
                                }
                            });
                        }
                    } else if (contextLizenzVersion.isModeDelete()) {
                        // Only a selected version is deleted. The selection is cleared because the
                        // row is gone.
                        if (context.selectedValue instanceof LizenzVersion) {
                            LizenzVersion lv = (LizenzVersion) context.selectedValue;
                            lv.getParent().removeVersion(lv);
                            context.openVersionenLines.remove(lv);
                            context.selectedValue = null;
                        }
                    }
                } else if (action.getContext() instanceof ContextLizenzFeature) {
                    ContextLizenzFeature contextLizenzFeature = (ContextLizenzFeature) action.getContext();
                    // A new feature on a selected client always goes into its ERWEITERUNG version,
                    // which is created on first use. That version is expanded so the new feature
                    // is visible.
                    if (contextLizenzFeature.isModeInsert()) {
                        if (context.selectedValue instanceof LizenzMandant) {
                            LizenzMandant lm = (LizenzMandant) context.selectedValue;
                            LizenzVersion lv = lm.getVersion(LizenzVersion.ERWEITERUNG);
                            if (lv == null) {
                                lv = lm.addVersion(LizenzVersion.ERWEITERUNG);
                            }
                            lv.addFeature(contextLizenzFeature.feature);
                            context.openVersionenLines.add(lv);
                            // kein setSelection...
                            // Model wird zentral im "Update" aktualisiert
                        }
                    } else if (contextLizenzFeature.isModeUpdate()) {
                        // An update is done as remove plus add of the feature from the child
                        // dialog. The instance returned by addFeature becomes the selection.
                        if (context.selectedValue instanceof LizenzFeature) {
                            LizenzFeature lf = (LizenzFeature) context.selectedValue;
                            lf.getParent().removeFeature(lf);
                            context.selectedValue = lf.getParent().addFeature(contextLizenzFeature.feature);
                        }
                    } else if (contextLizenzFeature.isModeDelete()) {
                        // The parent version is captured before removal. If the removed feature
                        // was its last one, the now empty version is dropped and collapsed as
                        // well.
                        if (context.selectedValue instanceof LizenzFeature) {
                            LizenzFeature lf = (LizenzFeature) context.selectedValue;
                            LizenzVersion lv = lf.getParent();
                            lf.getParent().removeFeature(lf);
                            if (lv.getFeatureList().isEmpty()) {
                                lv.getParent().removeVersion(lv);
                                context.openVersionenLines.remove(lv);
                            }
                            context.selectedValue = null;
                        }
                    }
                }
                // The model is rebuilt after every accepted child result, whichever branch ran
                // above.
                initModel(context);
                initSelection(context);
                initButtons(context);
            }
        }
    }

    /**
     * Replaces version lv of a client with newLv and also removes any ERWEITERUNG version of that
     * client. reorgLizenz then restores special end dates from a clone taken beforehand. The MAIN
     * feature's maximum inventory count and the KAIDROID feature's id list are copied across.
     * Returns the stored new version.
     */
    private LizenzVersion changeVersionSettings(ContextLizenz context, LizenzVersion lv, LizenzVersion newLv, boolean overrideGueltigBis) {
        // The clone must be taken before any removal, since reorgLizenz and the settings copy
        // below read the client's old features from it.
        LizenzMandant oldMandant = PojoHelper.createPojoClone(lv.getParent());
        LizenzFeatureMain oldMain = (LizenzFeatureMain) oldMandant.getFeature(LizenzFeature.MAIN);
        LizenzFeatureKaidroid oldKaiDroid = (LizenzFeatureKaidroid) oldMandant.getFeature(LizenzFeature.KAIDROID);
        lv.getParent().removeVersion(lv);
        lv.getParent().removeVersion(LizenzVersion.ERWEITERUNG);
        newLv = lv.getParent().addVersion(newLv);
        reorgLizenz(oldMandant, lv.getParent(), overrideGueltigBis);
        LizenzFeatureMain newMain = (LizenzFeatureMain) newLv.getParent().getFeature(LizenzFeature.MAIN);
        // Settings are copied only when the feature exists both before and after the change.
        // Switching to a version without KAIDROID, for example, drops the old id list.
        if (oldMain != null && newMain != null) {
            newMain.setMaxInventarAnzahl(oldMain.getMaxInventarAnzahl());
        }
        LizenzFeatureKaidroid newKaiDroid = (LizenzFeatureKaidroid) newLv.getParent().getFeature(LizenzFeature.KAIDROID);
        if (oldKaiDroid != null && newKaiDroid != null) {
            newKaiDroid.setIdList(oldKaiDroid.getIdList());
        }

        // Expand state follows the replacement: only a version that was open has its new version
        // opened.
        if (context.openVersionenLines.remove(lv)) {
            // war geöffnet
            context.openVersionenLines.add(newLv);
        }
        // kein setSelection...
        // Model wird zentral im "Update" aktualisiert
        return newLv;
    }

    /**
     * Only leaving via "UP" with this dialog on top of the stack can be vetoed, and then
     * confirmChanges decides. Every other case allows the removal.
     */
    @Override
    public boolean beforeRemoveContext(String opecod, B2DataItem currentDataItem, Stack<B2DialogContext> contextStack) throws Exception {
        if (opecod.equals("UP") && contextStack.peek() instanceof ContextLizenz) {
            return confirmChanges((ContextLizenz) contextStack.peek());
        }
        return true;
    }

    /**
     * Resets expand state and selection. It is called whenever the whole license is replaced, so
     * no stale row references survive.
     */
    private void initDialog(ContextLizenz context) {
        context.openMandantenLines = new ArrayList<>();
        context.openVersionenLines = new ArrayList<>();
        context.selectedValue = null;
    }

    /**
     * Flattens the tree depth first: each client, then each of its versions, each directly
     * followed by its features. The model is replaced rather than updated, so row indices from
     * before the call no longer apply.
     */
    private void initModel(ContextLizenz context) {
        List<Serializable> modelData = new ArrayList<>();
        for (LizenzMandant lm : context.lizenz.getMandantList()) {
            modelData.add(lm);
            for (LizenzVersion lv : lm.getVersionList()) {
                modelData.add(lv);
                for (LizenzFeature lf : lv.getFeatureList()) {
                    modelData.add(lf);
                }
            }
        }
        context.model = new XmlTableModel(modelData, LizenzDialogComparator.getInstance());
    }

    private void initSelection(ContextLizenz context) {
        if (context.selectedValue instanceof Mandant) {
        } else if (context.selectedValue instanceof LizenzVersion) {
        } else if (context.selectedValue instanceof LizenzFeature) {
        }
    }

    /**
     * Derives every button's visibility from the two permissions and the type of selectedValue.
     * Users with the create right get the edit buttons. The feature view button appears only for
     * users without that right. Deleting versions and features is offered only for extension
     * versions.
     */
    private void initButtons(ContextLizenz context) {
        // Buttons
        context.btnAddMandantVisible = context.darfLizenzErstellen && context.selectedValue == null;
        context.btnUpdMandantVisible = context.darfLizenzErstellen && context.selectedValue instanceof LizenzMandant;
        context.btnDelMandantVisible = context.darfLizenzErstellen && context.selectedValue instanceof LizenzMandant;
        // Reads as: create right AND (client selected OR a non-extension version selected). A
        // selected extension version cannot have its version changed.
        context.btnUpdVersionVisible = context.darfLizenzErstellen && (context.selectedValue instanceof LizenzMandant || (context.selectedValue instanceof LizenzVersion) && !((LizenzVersion) context.selectedValue).isExtension());
        context.btnUpdAlleVersionenVisible = context.darfLizenzErstellen && !context.model.isEmpty() && context.selectedValue == null;
        context.btnDelVersionVisible = context.darfLizenzErstellen && context.selectedValue instanceof LizenzVersion && ((LizenzVersion) context.selectedValue).isExtension();
        context.btnShowFeatureVisible = !context.darfLizenzErstellen && context.selectedValue instanceof LizenzFeature;
        context.btnAddFeatureVisible = context.darfLizenzErstellen && context.selectedValue instanceof LizenzMandant && featuresRemaining((LizenzMandant) context.selectedValue);
        context.btnUpdFeatureVisible = context.darfLizenzErstellen && context.selectedValue instanceof LizenzFeature;
        context.btnDelFeatureVisible = context.darfLizenzErstellen && context.selectedValue instanceof LizenzFeature && ((LizenzFeature)context.selectedValue).getParent().isExtension();
        context.btnExportLicReqVisible = context.darfLizenzVerwalten && context.lizenz.hasMandanten();
        context.btnImportLicReqVisible = context.darfLizenzErstellen;
        context.btnExportLicVisible = context.darfLizenzErstellen && context.lizenz.hasMandanten();
        context.btnImportLicVisible = context.darfLizenzVerwalten;
        // Users with the create right always see apply. Others see it only after importing a
        // license file whose content differs from origLizenz.
        context.btnApplyLicVisible = context.darfLizenzErstellen || (context.isLicImported && !context.lizenz.equals(context.origLizenz));
        // Reset appears for managers once the shown license differs from the snapshot of the last
        // save or load.
        context.btnResetLicVisible = context.darfLizenzVerwalten && !context.lizenz.equals(context.lastSavedLizenz);
        context.btnClearLicVisible = context.darfLizenzErstellen && context.lizenz.hasMandanten();
        context.btnExportExcelLicVisible = context.darfLizenzErstellen && context.lizenz.hasMandanten();
    }

    /**
     * Returns true as soon as any feature of any version in LizenzVersion.VERSIONEN is missing
     * from the client. This gates the add-feature button.
     */
    private boolean featuresRemaining(LizenzMandant lm) {
        for (LizenzVersion lv : LizenzVersion.VERSIONEN) {
            for (LizenzFeature lf : lv.getFeatureList()) {
                if (lm.getFeature(lf) == null) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Carries over special end dates after a version change. Old features with no date, or with
     * the same date as the new MAIN feature, are skipped. If a feature exists on the new client
     * and is not MAIN itself, its date is copied. Otherwise the feature is added to the
     * ERWEITERUNG version, which is created if needed. When overrideGueltigBis is set, no dates
     * are copied, but missing features are still added.
     */
    private void reorgLizenz(LizenzMandant oldMandant, LizenzMandant newMandant, boolean overrideGueltigBis) {
        LizenzFeature mainFeature = newMandant.getFeature(LizenzFeature.MAIN);
        for (LizenzFeature lf : oldMandant.getFeatureList()) {
            // The old date is compared with the new main feature's date, not the old one. For
            // example, old BEWEG ending on d2 while the new MAIN ends on d1, with d1 ≠ d2, counts
            // as special and is kept.
            if (lf.getGueltigBis() != null && !lf.getGueltigBis().equals(mainFeature.getGueltigBis())) {
                // ein spezielles Ablaufdatum => übernehmen
                LizenzFeature newFeature = newMandant.getFeature(lf);
                if (newFeature != null) {
                    if (newFeature != mainFeature) {
                        // nicht direkt auf der Hauptversion
                        if (!overrideGueltigBis) {
                            newFeature.setGueltigBis(lf.getGueltigBis());
                        }
                    }
                } else {
                    // Feature ist neu
                    LizenzVersion lvExt = newMandant.getVersion(LizenzVersion.ERWEITERUNG);
                    if (lvExt == null) {
                        // zugehörige Erweiterung neu anlegen
                        lvExt = newMandant.addVersion(LizenzVersion.ERWEITERUNG);
                    }
                    // addFeature returns the stored feature, and the date is set on that instance
                    // rather than on the one from the old clone.
                    LizenzFeature newExtFeature = lvExt.addFeature(lf);
                    if (!overrideGueltigBis) {
                        newExtFeature.setGueltigBis(lf.getGueltigBis());
                    }
                }
            }
        }
    }

    /**
     * Asks only when the shown license differs from origLizenz. The dialog text depends on whether
     * applying is currently offered. Any answer other than Yes, including closing the dialog, sets
     * the status and returns false to block leaving.
     */
    private boolean confirmChanges(ContextLizenz context) throws Exception {
        if (!context.lizenz.equals(context.origLizenz)) {
            int rc = 0;
            if (context.btnApplyLicVisible && (context.darfLizenzErstellen || context.darfLizenzVerwalten)) {
                // Lizenz noch nicht übernommen
                rc = JOptionPane.showConfirmDialog(context.getWindow().getDesktopPane(),
                        "Die Lizenz wurde noch nicht \u00fcbernommen.\n\nSoll der Dialog wirklich verlassen werden?",
                        "Lizenz \u00fcbernehmen?",
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.QUESTION_MESSAGE);
            } else {
                // Lizenzanforderung noch nicht gespeichert
                rc = JOptionPane.showConfirmDialog(context.getWindow().getDesktopPane(),
                        "Die Lizenzanforderung wurde noch nicht gespeichert.\n\nSoll der Dialog wirklich verlassen werden?",
                        "Lizenz \u00fcbernehmen?",
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.QUESTION_MESSAGE);
            }
            if (rc != JOptionPane.YES_OPTION) {
                context.getWindow().setStatusText("Vorgang abgebrochen.");
                return false;
            }
        }
        return true;
    }

    /**
     * A selection change only recalculates buttons. The model and expand state stay as they are.
     */
    public void selectionChanged(ContextLizenz context) {
        initButtons(context);
    }

    /**
     * The action object is the clicked row's value. Collapsing a client also collapses its
     * versions, so when the client is reopened they start closed. The model itself is not rebuilt
     * here.
     */
    public void toggleDetail(ContextLizenz context) throws DatabaseException {
        Object o = context.getAction().getActionObject();
        if (o instanceof LizenzMandant) {
            LizenzMandant lm = (LizenzMandant) o;
            if (context.openMandantenLines.contains(lm)) {
                context.openMandantenLines.remove(lm);
                for (LizenzVersion lv : lm.getVersionList()) {
                    context.openVersionenLines.remove(lv);
                }
            } else {
                context.openMandantenLines.add(lm);
            }
        } else if (o instanceof LizenzVersion) {
            LizenzVersion lv = (LizenzVersion) o;
            if (context.openVersionenLines.contains(lv)) {
                context.openVersionenLines.remove(lv);
            } else {
                context.openVersionenLines.add(lv);
            }
        }
        initSelection(context);
        initButtons(context);
    }

    /**
     * If any client is open, all are closed. Otherwise all are opened. Closing clients leaves the
     * version open list untouched.
     */
    public void toggleAllMandanten(ContextLizenz context) {
        if (context.openMandantenLines.size() > 0) {
            context.openMandantenLines.clear();
        } else {
            context.openMandantenLines.addAll(context.lizenz.getMandantList());
        }
        initModel(context);
        initSelection(context);
        initButtons(context);
    }

    /**
     * Opening all versions only opens those of expanded clients. If no client is open, the list
     * stays empty.
     */
    public void toggleAllVersionen(ContextLizenz context) {
        if (context.openVersionenLines.size() > 0) {
            context.openVersionenLines.clear();
        } else {
            // bei Einzel-Versionen berücksichtigen, ob der Mandant geöffnet ist
            for (LizenzMandant lm : context.lizenz.getMandantList()) {
                if (context.openMandantenLines.contains(lm)) {
                    context.openVersionenLines.addAll(lm.getVersionList());
                }
            }
        }
        initModel(context);
        initSelection(context);
        initButtons(context);
    }

    /**
     * Each of these actions pushes a fresh child dialog context. Their results are handled in
     * onUpdateContext when they come back with "!uebernehmen".
     */
    public void addMandant(ContextLizenz context) {
        context.getWindow().pushContext(new ContextLizenzMandant());
    }

    public void updateMandant(ContextLizenz context) {
        context.getWindow().pushContext(new ContextLizenzMandant());
    }

    public void deleteMandant(ContextLizenz context) {
        context.getWindow().pushContext(new ContextLizenzMandant());
    }

    public void updateVersion(ContextLizenz context) {
        context.getWindow().pushContext(new ContextLizenzVersion());
    }

    public void updateAlleVersionen(ContextLizenz context) {
        context.getWindow().pushContext(new ContextLizenzVersion());
    }

    public void deleteVersion(ContextLizenz context) {
        context.getWindow().pushContext(new ContextLizenzVersion());
    }

    public void showFeature(ContextLizenz context) {
        context.getWindow().pushContext(new ContextLizenzFeature());
    }

    public void addFeature(ContextLizenz context) {
        context.getWindow().pushContext(new ContextLizenzFeature());
    }

    public void updateFeature(ContextLizenz context) {
        context.getWindow().pushContext(new ContextLizenzFeature());
    }

    public void deleteFeature(ContextLizenz context) {
        context.getWindow().pushContext(new ContextLizenzFeature());
    }

    /**
     * Works on a clone, so stamping the running version does not change the license being edited.
     * The size check uses the serialized form, while the file receives the XML form encoded in
     * ISO-8859-1.
     */
    public void exportLicReq(ContextLizenz context) throws LizenzException, IOException {
        Lizenz lizenz = PojoHelper.createPojoClone(context.lizenz);
        lizenz.setVersion(context.version);
        String encryptedLizenz = PojoHelper.serializeObject(lizenz);
        // The limit is 0xffffff characters, the same size as the read buffer used by both import
        // methods.
        if (encryptedLizenz.length() > 0xffffff) {
            throw new LizenzException("Zuviele Lizenzdaten vorhanden.");
        }

        String fileName = Methods2.showExportFileOpenDialog(context, context.user, "Lizenzanforderung speichern", null, "Speichern", "xml", true, false, null);
        if (fileName != null) {
            try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(fileName))) {
                bos.write(PojoHelper.pojo2XML(lizenz).getBytes(StandardCharsets.ISO_8859_1));
            }
            // The snapshot is taken from the unstamped edited license, so the reset button
            // compares against what is shown.
            context.lastSavedLizenz = PojoHelper.createPojoClone(context.lizenz);
            context.getWindow().setStatusText("Lizenzanforderung gespeichert.");
        } else {
            context.getWindow().setStatusText("Vorgang abgebrochen.");
        }
    }

    /**
     * Overwriting is confirmed only when the shown license has clients. Up to 0xffffff bytes are
     * taken from one read call, and exactly the bytes read are decoded as ISO-8859-1 XML.
     */
    public void importLicReq(ContextLizenz context) throws LizenzException, IOException {
        if (context.lizenz.hasMandanten()) {
            if (JOptionPane.showConfirmDialog(context.getWindow().getDesktopPane(),
                    "Die angezeigte Lizenz wird \u00fcberschrieben.\n\nDie aktive Lizenz wird dadurch nicht ver\u00e4ndert.\n\nFortfahren?",
                    "Lizenzanforderung laden",
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
                context.getWindow().setStatusText("Vorgang abgebrochen.");
                return;
            }
        }

        String fileName = Methods2.showImportFileOpenDialog(context, context.user, "Lizenzanforderung laden", "Laden", "xml", true, null);
        if (fileName != null) {
            byte[] lic = new byte[0xffffff];
            try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(fileName))) {
                int len = bis.read(lic, 0, lic.length);
                if (len <= 0) {
                    throw new LizenzException("Lizenzanforderung " + fileName + " kann nicht geladen werden.");
                }
                byte[] lic2 = new byte[len];
                System.arraycopy(lic, 0, lic2, 0, len);
                try {
                    context.lizenz = PojoHelper.xml2Pojo(Lizenz.class, new String(lic2, StandardCharsets.ISO_8859_1));
                    // A loaded request does not count as an imported license, so for users without
                    // the create right it does not make the apply button visible.
                    context.isLicImported = false;
                } catch (Exception e) {
                    throw new LizenzException("Datei " + fileName + " ist keine g\u00fcltige Lizenzanforderung.");

                }
            } finally {
                // The dialog is rebuilt even when reading or parsing fails, so the view shows the
                // current license with expand state and selection cleared.
                initDialog(context);
                initModel(context);
                initSelection(context);
                initButtons(context);
            }
            // This is reached only on success, because a thrown exception skips it. A failed load
            // leaves the previous snapshot in place.
            context.lastSavedLizenz = PojoHelper.createPojoClone(context.lizenz);
            context.getWindow().setStatusText("Lizenzanforderung geladen.");
        } else {
            context.getWindow().setStatusText("Vorgang abgebrochen.");
        }
    }

    /**
     * Writes the serialized license string unchanged to a .lic file, subject to the same size
     * limit as the request export.
     */
    public void exportLic(ContextLizenz context) throws LizenzException, IOException  {
        String encryptedLizenz = PojoHelper.serializeObject(context.lizenz);
        if (encryptedLizenz.length() > 0xffffff) {
            throw new LizenzException("Zuviele Lizenzdaten vorhanden.");
        }

        String fileName = Methods2.showExportFileOpenDialog(context, context.user, "Lizenz speichern", null, "Speichern", "lic", true, false, null);
        if (fileName != null) {
            try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(fileName))) {
                bos.write(encryptedLizenz.getBytes());
            }
            context.getWindow().setStatusText("Lizenz gespeichert.");
        } else {
            context.getWindow().setStatusText("Vorgang abgebrochen.");
        }
    }

    /**
     * Any failure inside the read, including the empty-file case, is rethrown as "no valid
     * license". The flag, snapshot and status are set only when deserializing succeeds.
     */
    public void importLic(ContextLizenz context) throws IOException, LizenzException {
        if (context.lizenz.hasMandanten()) {
            if (JOptionPane.showConfirmDialog(context.getWindow().getDesktopPane(),
                    "Die angezeigte Lizenz wird \u00fcberschrieben.\n\nDie aktive Lizenz wird dadurch nicht ver\u00e4ndert.\n\nFortfahren?",
                    "Lizenz laden",
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
                context.getWindow().setStatusText("Vorgang abgebrochen.");
                return;
            }
        }

        String fileName = Methods2.showImportFileOpenDialog(context, context.user, "Lizenz laden", "Laden", "lic", true, null);
        if (fileName != null) {
            byte[] lic = new byte[0xffffff];
            try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(fileName))) {
                int len = bis.read(lic, 0, lic.length);
                if (len <= 0) {
                    throw new LizenzException("Lizenzdatei " + fileName + " kann nicht gelesen werden.");
                }
                byte[] lic2 = new byte[len];
                System.arraycopy(lic, 0, lic2, 0, len);
                context.lizenz = PojoHelper.deserializeObject(new String(lic2));
                // Marks the license as imported, which makes the apply button visible for managers
                // while it differs from origLizenz.
                context.isLicImported = true;
                // Logs the loaded tree through dumpLizenz before the snapshot is taken.
                dumpLizenz(140, context.lizenz);
                context.lastSavedLizenz = PojoHelper.createPojoClone(context.lizenz);
                context.getWindow().setStatusText("Lizenz geladen.");
            } catch (Exception e) {
                throw new LizenzException("Datei " + fileName + " ist keine g\u00fcltige Lizenz.");
            } finally {
                initDialog(context);
                initModel(context);
                initSelection(context);
                initButtons(context);
            }
        } else {
            context.getWindow().setStatusText("Vorgang abgebrochen.");
        }
    }

    /**
     * On Yes, the serialized license is stored through the license service and then a request
     * built by MessageFactory is sent. Resetting both snapshots afterwards hides the reset button
     * and stops confirmChanges from prompting.
     */
    public void applyLic(ContextLizenz context) throws ServiceValidationException, ServiceException {
        int choice = JOptionPane.showConfirmDialog(context.getController().getRootPane(), String.format("Soll die angezeigte Lizenz \u00fcbernommen werden?\n\nDie aktive Lizenz wird ersetzt."), "Lizenz \u00fcbernehmen",
                JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
        if (choice == JOptionPane.YES_OPTION) {
            serviceProvider.getLizenzService().updateLizenz(context.user, PojoHelper.serializeObject(context.lizenz));
            B3MessageGetRequest req = MessageFactory.newGetReq(MessageFactory.getMetaReq);
            dc.con.anfragen3("META", "RELI", req, null);
            context.origLizenz = PojoHelper.createPojoClone(context.lizenz);
            context.lastSavedLizenz = PojoHelper.createPojoClone(context.lizenz);
            context.getWindow().setStatusText("Lizenz \u00fcbernommen.");
        } else {
            context.getWindow().setStatusText("Vorgang abgebrochen.");
        }
    }

    /**
     * Replaces only the shown license with an empty one. origLizenz is left as it was, so leaving
     * afterwards still counts as a change in confirmChanges.
     */
    public void clearLic(ContextLizenz context) throws LizenzException, DatabaseException {
        int choice = JOptionPane.showConfirmDialog(context.getController().getRootPane(), String.format("Soll die angezeigte Lizenz gel\u00f6scht werden?\n\nDie aktive Lizenz wird dadurch nicht ver\u00e4ndert."), "Lizenz l\u00f6schen",
                JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
        if (choice == JOptionPane.YES_OPTION) {
            context.lizenz = new Lizenz();
            context.isLicImported = false;
            context.lastSavedLizenz = PojoHelper.createPojoClone(context.lizenz);
            initDialog(context);
            initModel(context);
            initSelection(context);
            initButtons(context);
            context.getWindow().setStatusText("Lizenz gel\u00f6scht.");
        } else {
            context.getWindow().setStatusText("Vorgang abgebrochen.");
        }
    }

    /**
     * Restores from origLizenz, the snapshot from dialog start or the last apply, and takes a new
     * lastSavedLizenz from it. This hides the reset button.
     */
    public void resetLic(ContextLizenz context) throws LizenzException, DatabaseException {
        int choice = JOptionPane.showConfirmDialog(context.getController().getRootPane(), String.format("Soll die angezeigte Lizenz auf die zuletzt gespeicherte Version zur\u00fcckgesetzt werden?\n\nDie aktive Lizenz wird dadurch nicht ver\u00e4ndert."), "Lizenz zur\u00fccksetzen",
                JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
        if (choice == JOptionPane.YES_OPTION) {
            context.lizenz = PojoHelper.createPojoClone(context.origLizenz);
            context.isLicImported = false;
            context.lastSavedLizenz = PojoHelper.createPojoClone(context.lizenz);
            initDialog(context);
            initModel(context);
            initSelection(context);
            initButtons(context);
            context.getWindow().setStatusText("Lizenz zur\u00fcckgesetzt.");
        } else {
            context.getWindow().setStatusText("Vorgang abgebrochen.");
        }
    }

    public void exportExcelLic(ContextLizenz context) throws Exception {
        // Column positions 1 to 10 are kept in order by the TreeMap. Formats are keyed by the
        // column header text, not by position.
        Map<Integer, String> recordDescriptor = new TreeMap<>();
        recordDescriptor.put(1, "Mandant");
        recordDescriptor.put(2, "Bezeichnung");
        recordDescriptor.put(3, "Lizenzart");
        recordDescriptor.put(4, "max. Inventare");
        recordDescriptor.put(5, "GRUND");
        recordDescriptor.put(6, "ANLBU");
        recordDescriptor.put(7, "BEWEG");
        recordDescriptor.put(8, "KAIDROID");
        recordDescriptor.put(9, "Anzahl");
        recordDescriptor.put(10, "IDs");
        Format DF_0 = new DecimalFormat("#");
        Map<String, Format> columnFormate = new HashMap<>();
        columnFormate.put("max. Inventare", DF_0);
        columnFormate.put("GRUND", Const.SDF_ddMMyyyy);
        columnFormate.put("ANLBU", Const.SDF_ddMMyyyy);
        columnFormate.put("BEWEG", Const.SDF_ddMMyyyy);
        columnFormate.put("KAIDROID", Const.SDF_ddMMyyyy);
        columnFormate.put("Anzahl", DF_0);

        Map <String, Map<Integer, String>> recordDescriptorList = new LinkedHashMap<>();
        recordDescriptorList.put("Lizenz", recordDescriptor);

        // The default file name joins "Lizenz", the name, the version and a timestamp with "-",
        // leaving out empty parts. Name "X" with an empty version gives "Lizenz-X-" followed by
        // the timestamp.
        String name = context.lizenz.getName();
        String version = context.lizenz.getVersion();
        StringBuilder sb = new StringBuilder();
        sb.append("Lizenz");
        if (!name.isEmpty()) {
            sb.append("-").append(name);
        }
        if (!version.isEmpty()) {
            sb.append("-").append(version);
        }
        sb.append("-").append(Const.SDF_yyyyMMddHHmmss.format(new Date()));

        XLSWriter writer = new XLSWriter();
        writer.setDefaultFileName(sb.toString());
        // If open returns false, nothing is written and the status reports the cancel.
        if (writer.open(context.getDialog(), null, recordDescriptorList, false)) {
            try {
                writer.setColumnFormate(columnFormate);
                List<LizenzMandant> l2mList = context.lizenz.getMandantList();
                // Clients are sorted with LizenzMandantComparator before writing, one record per
                // client.
                l2mList.sort(LizenzMandantComparator.getInstance());
                for (LizenzMandant l2m : l2mList) {
                    Map<String, Object> record = new HashMap<>();
                    record.put("Mandant", l2m.getName());
                    record.put("Bezeichnung", l2m.getBezeichnung());
                    // The license type column shows the name of the client's first version.
                    record.put("Lizenzart", l2m.getVersionList().get(0).getName());
                    l2m.getFeatureList().forEach(l2f -> {
                        // Only features with an end date fill their column, keyed by the feature's
                        // name. DATE_MAX is written as "31.12.9999" and any other date as
                        // dd.MM.yyyy.
                        if (l2f.getGueltigBis() != null) {
                            record.put(l2f.getName(), l2f.getGueltigBis().equals(Const.DATE_MAX) ? "31.12.9999" : Const.SDF_ddMMyyyy.format(l2f.getGueltigBis()));
                            if (l2f instanceof LizenzFeatureMain) {
                                LizenzFeatureMain l2fMain = (LizenzFeatureMain) l2f;
                                record.put("max. Inventare", l2fMain.getMaxInventarAnzahl());
                            }
                            if (l2f instanceof LizenzFeatureKaidroid) {
                                LizenzFeatureKaidroid l2fDroid = (LizenzFeatureKaidroid)l2f;
                                record.put("Anzahl", l2fDroid.getIdList().size());
                                StringBuffer sbIdList = new StringBuffer();
                                l2fDroid.getIdList().forEach(id -> sbIdList.append(id).append(" | "));
                                // Ids are joined with " | " and the trailing separator is cut off,
                                // so [a,b] becomes "a | b | " and then "a | b". An empty list
                                // stays "".
                                if (sbIdList.length() > 3) {
                                    sbIdList.delete(sbIdList.length()-3, sbIdList.length());
                                }
                                record.put("IDs", sbIdList.toString());
                            }
                        }
                    });
                    writer.write(record);
                }
                context.getWindow().setStatusText("Lizenz exportiert.");
            } finally {
                // The writer is closed even when a write throws.
                writer.close();
            }
        } else {
            context.getWindow().setStatusText("Vorgang abgebrochen.");
        }
    }

    /**
     * A double click opens the edit action for the selected row type only if that update button is
     * currently visible. Otherwise "REFR" is returned.
     */
    public String getDbClickAction(ContextLizenz context) {
        if (context.selectedValue instanceof LizenzMandant) {
            if (context.btnUpdMandantVisible) {
                return "!updateMandant";
            }
        } else if (context.selectedValue instanceof LizenzVersion) {
            if (context.btnUpdVersionVisible) {
                return "!updateVersion";
            }
        } else if (context.selectedValue instanceof LizenzFeature) {
            if (context.btnUpdFeatureVisible) {
                return "!updateFeature";
            }
        }
        return "REFR";
    }

    /**
     * Only "name" and "version" are written, and other attributes are ignored. Buttons are
     * recalculated because apply and reset depend on comparing the whole license.
     */
    public void setLizenzHeader(ContextLizenz context, String attribute, String value) {
        if (context.lizenz != null) {
            if (attribute.equals("name")) {
                context.lizenz.setName(value);
            } else if (attribute.equals("version")) {
                context.lizenz.setVersion(value);
            }
            initButtons(context);
        }
    }

    public String getLizenzHeader(ContextLizenz context, String attribute) {
        String result = null;
        if (context.lizenz != null) {
            if (attribute.equals("name")) {
                result = context.lizenz.getName();
            } else if (attribute.equals("version")) {
                result = context.lizenz.getVersion();
            } else if (attribute.equals("warning")) {
                // A null license version is treated as "", so a license without a version always
                // triggers the warning unless the running version is also "".
                if (!Optional.ofNullable(context.lizenz.getVersion()).orElse("").equals(context.version)) {
                    result = "Lizenz f\u00fcr Version " + context.version + " ung\u00fcltig.";
                }
            }
        }
        // Never returns null. Unknown attributes, a missing license or no warning all give "".
        if (result == null) {
            result = "";
        }
        return result;
    }

    public boolean isMandant(Object o) {
        return o instanceof LizenzMandant;
    }

    public boolean isVersion(Object o) {
        return o instanceof LizenzVersion;
    }

    public boolean isFeature(Object o) {
        return o instanceof LizenzFeature;
    }

    /**
     * Shows plus when nothing is open and minus when at least one line is open. The same rule is
     * used for versions below.
     */
    public Icon getButtonIconAllMandanten(ContextLizenz context) {
        return (context.openMandantenLines.size() == 0) ? Images.IMG_PLUS_8x8 : Images.IMG_MINUS_8x8;
    }

    public Icon getButtonIconAllVersionen(ContextLizenz context) {
        return (context.openVersionenLines.size() == 0) ? Images.IMG_PLUS_8x8 : Images.IMG_MINUS_8x8;
    }

    public boolean isButtonAllMandantenEnabled(ContextLizenz context) {
        return !context.model.isEmpty();
    }

    /**
     * Enabled only when some client is open, matching toggleAllVersions, which opens versions of
     * open clients only.
     */
    public boolean isButtonAllVersionenEnabled(ContextLizenz context) {
        return (context.openMandantenLines.size() > 0);
    }

    public Icon getButtonIcon(ContextLizenz context, Object o) {
        if (o instanceof LizenzMandant) {
            return context.openMandantenLines.contains(o) ? Images.IMG_MINUS_8x8 : Images.IMG_PLUS_8x8;
        } else if (o instanceof LizenzVersion) {
            return context.openVersionenLines.contains(o) ? Images.IMG_MINUS_8x8 : Images.IMG_PLUS_8x8;
        }
        return null;
    }

    /**
     * The name comes from hashCode, so two rows with equal hash codes get the same button name.
     */
    public String getButtonName(Object o) {
        return "btn" + o.hashCode();
    }

    /**
     * Cuts the description to at most 20 characters: a 25-character text keeps its first 20, and a
     * shorter one stays whole.
     */
    public String getMandantBezeichnung(LizenzMandant lm) {
        return lm.getBezeichnung().substring(0, Math.min(20, lm.getBezeichnung().length()));
    }

    /**
     * A collapsed client row shows its first version's name. Once expanded, the version rows show
     * it instead.
     */
    public String getVersionText(ContextLizenz context, LizenzMandant lm) {
        if (!context.openMandantenLines.contains(lm)) {
            return lm.getVersionList().get(0).getName();
        } else {
            return "";
        }
    }

    /**
     * A collapsed client row shows the status of its MAIN feature. Expanded rows leave it empty
     * because the features are listed.
     */
    public String getStatusText(ContextLizenz context, LizenzMandant lm) {
        if (!context.openMandantenLines.contains(lm)) {
            return getStatusText(context, lm.getFeature(LizenzFeature.MAIN));
        }
        return "";
    }

    /**
     * Black when the license counts the client as licensed, red otherwise. The version overload
     * below checks the version's parent client.
     */
    public Color getStatusTextColor(ContextLizenz context, LizenzMandant lm) {
        if (context.lizenz.isLizenziert(lm)) {
            return Color.BLACK;
        } else {
            return Color.RED;
        }
    }

    public String getStatusText(ContextLizenz context, LizenzVersion lv) {
        if (!context.openVersionenLines.contains(lv)) {
            return getStatusText(context, lv.getFeature(LizenzFeature.MAIN));
        }
        return "";
    }

    public Color getStatusTextColor(ContextLizenz context, LizenzVersion lv) {
        if (context.lizenz.isLizenziert(lv.getParent())) {
            return Color.BLACK;
        } else {
            return Color.RED;
        }
    }

    public String getStatusText(ContextLizenz context, LizenzFeature lf) {
        return Lizenz.getStatusText(lf);
    }

    /**
     * Red when the feature is deprecated or the license does not cover it for its client.
     */
    public Color getStatusTextColor(ContextLizenz context, LizenzFeature lf) {
        if (!lf.isDeprecated() && context.lizenz.isLizenziert(lf.getParent().getParent(), lf)) {
            return Color.BLACK;
        } else {
            return Color.RED;
        }
    }

    /**
     * Logs the license holder's name and then, indented one tab per level, each client, version
     * and feature with its end date and status text, all at the given log level.
     */
    private void dumpLizenz(int logLevel, Lizenz lizenz) {
        B2Protocol.getInstance().log(logLevel, "LizenzNehmer:\t\t\t" + lizenz.getName());
        for (LizenzMandant lm : lizenz.getMandantList()) {
            B2Protocol.getInstance().log(logLevel, "\tMandant:\t\t\t" + lm.toString());
            for (LizenzVersion lv : lm.getVersionList()) {
                B2Protocol.getInstance().log(logLevel, "\t\tVersion:\t\t" + lv.toString());
                for (LizenzFeature lf : lv.getFeatureList()) {
                    B2Protocol.getInstance().log(logLevel, "\t\t\tKomponente:\t" + lf.toString() + "\t\t\t" + lf.getGueltigBis() + " => " +
                            Lizenz.getStatusText(lf));
                }
            }
        }
    }

}
