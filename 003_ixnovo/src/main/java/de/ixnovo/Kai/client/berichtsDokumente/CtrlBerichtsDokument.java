/*
 * Controls the detail dialog for one document template: showing, inserting, changing or deleting
 * it, and moving its .docx file between disk and the service. onInitContext fills a
 * ContextBerichtsDokument from the list context that opened it, chooses the mode from the opecod,
 * and sets the edit flags through initButtons. The button handlers load a file into editValue and
 * fileData, write stored data back to disk, or pass editValue to the BerichtsDokumentService and
 * then pop the context. When the dialog is left with "UP", editValue is compared with origValue,
 * and the user may save first. The getter pairs feed the table view and turn null fields into
 * empty strings.
 */
package de.ixnovo.Kai.client.berichtsDokumente;

import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.Kai.Const;
import de.ixnovo.Kai.Methods2;
import de.ixnovo.Kai.client.gui.renderer.DoccatListCellRenderer;
import de.ixnovo.Kai.pojo.DocumentTemplate;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.shared.enumeration.DocumentCategory;
import de.ixnovo.Kai.shared.enumeration.DocumentType;
import de.ixnovo.Kai.shared.exception.LizenzException;
import de.ixnovo.ScreenItems2.B2DialogContext;
import de.ixnovo.ScreenItems2.B2DialogWindow;
import de.ixnovo.ScreenItems2.B2SubCtrl;
import de.ixnovo.spring.PojoHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Stack;
import java.util.UUID;

import javax.swing.JOptionPane;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Steuerung - Detail Dokumentenvorlage pflegen
 */
@Component
public class CtrlBerichtsDokument extends B2SubCtrl {

    @Autowired
    private ServiceProvider serviceProvider;

    public CtrlBerichtsDokument() {
        super(ContextBerichtsDokument.class);
    }

    @Override
    public void onInitContext(String opecod, B2DialogContext oldContext, B2DialogContext newContext) throws LizenzException {
        if (newContext instanceof ContextBerichtsDokument) {
            ContextBerichtsDokument contextBerichtsDokument = (ContextBerichtsDokument)newContext;

            if(oldContext instanceof ContextBerichtsDokumentVerwaltung) {
                ContextBerichtsDokumentVerwaltung contextBerichtsDokumentenVerwaltung =
                        (ContextBerichtsDokumentVerwaltung)oldContext;

                contextBerichtsDokument.user = contextBerichtsDokumentenVerwaltung.user;
                contextBerichtsDokument.buckr = contextBerichtsDokumentenVerwaltung.buckr;

                // With no selection in the list, a fresh template is built for the buckr: a random
                // UUID as templateid, subscribed and PUBLIC. origValue is taken from it, so
                // confirmChanges compares against this starting state.
                if (contextBerichtsDokumentenVerwaltung.selectedValue==null) {
                    contextBerichtsDokument.editValue = new DocumentTemplate();
                    contextBerichtsDokument.editValue.setMandant(contextBerichtsDokumentenVerwaltung.buckr.getMandant());
                    contextBerichtsDokument.editValue.setBuckr(contextBerichtsDokumentenVerwaltung.buckr.getBuckr());
                    contextBerichtsDokument.editValue.setTemplateid(UUID.randomUUID().toString());
                    contextBerichtsDokument.editValue.setSubscribed(true);
                    contextBerichtsDokument.editValue.setDoctype(DocumentType.PUBLIC);
                    contextBerichtsDokument.origValue = PojoHelper.createPojoClone(contextBerichtsDokument.editValue);
                } else {
                    // editValue is built by createPojoClone from the selected row, and origValue
                    // from editValue, which gives confirmChanges its baseline.
                    contextBerichtsDokument.editValue = PojoHelper.createPojoClone(contextBerichtsDokumentenVerwaltung.selectedValue);
                    contextBerichtsDokument.origValue = PojoHelper.createPojoClone(contextBerichtsDokument.editValue);
                }
                // An opecod other than these four leaves the mode and caption unset here.
                if (opecod.equals("!show")) {
                    contextBerichtsDokument.setModeShow();
                    contextBerichtsDokument.setCaption("Druckvorlage anzeigen");
                } else if (opecod.equals("!insert")) {
                    contextBerichtsDokument.setModeInsert();
                    contextBerichtsDokument.setCaption("Druckvorlage hinzufügen");
                } else if (opecod.equals("!update")) {
                    contextBerichtsDokument.setModeUpdate();
                    contextBerichtsDokument.setCaption("Druckvorlage ändern");
                } else if (opecod.equals("!delete")) {
                    contextBerichtsDokument.setModeDelete();
                    contextBerichtsDokument.setCaption("Druckvorlage löschen");
                }
            }

            // The category list and renderer are set on every init, also when the previous context
            // was not the list.
            contextBerichtsDokument.doccatRenderer = new DoccatListCellRenderer();
            contextBerichtsDokument.doccatList = Arrays.asList(DocumentCategory.values());

            initButtons(contextBerichtsDokument);

        }
    }

    @Override
    public boolean beforeRemoveContext(String opecod, B2DataItem currentDataItem, Stack<B2DialogContext> contextStack) throws Exception {
        // Wenn mit OK verlassen wird und Änderungen vorliegen soll Speichern angefordert werden
        if (opecod.equals("UP") && contextStack.peek() instanceof ContextBerichtsDokument) {
            // The result of confirmChanges decides here; every other opecod or top context returns
            // true.
            return confirmChanges((ContextBerichtsDokument)contextStack.peek());
        }
        return true;
    }

    private boolean confirmChanges(ContextBerichtsDokument context) throws Exception {
        // When editValue and origValue do not differ, no question is asked and true is returned.
        if(!PojoHelper.equals(context.editValue, context.origValue)) {
            B2DialogWindow window = context.getWindow();
            int rc = JOptionPane.showConfirmDialog(
                    window.getDesktopPane(),
                    "Sollen die Änderungen gespeichert werden?",
                    "Dokument speichern?",
                    JOptionPane.YES_NO_CANCEL_OPTION,
                    JOptionPane.QUESTION_MESSAGE);

            // Cancel or closing the dialog returns false without saving anything.
            if (rc == JOptionPane.CANCEL_OPTION || rc == JOptionPane.CLOSED_OPTION)
                return false;

            // With YES_NO_CANCEL_OPTION the Yes answer returns 0, the same value as OK_OPTION, so
            // Yes saves here; No falls through and returns true without saving. Insert mode
            // inserts, and any other mode updates.
            if (rc == JOptionPane.OK_OPTION) {
                if (context.isModeInsert())
                    doInsert(context);
                else
                    doUpdate(context);
            }
        }
        return true;
    }

    /**
     * The flags depend only on the mode: name, category, load and import are enabled in insert and
     * update mode, save and export in every mode but insert, and title and description are never
     * editable here.
     */
    private void initButtons(ContextBerichtsDokument context) {
        context.isNameEditable = context.isModeInsert() || context.isModeUpdate();
        context.isDoccatEnabled = context.isModeInsert() || context.isModeUpdate();
        context.isTitleEditable = false;
        context.isDescriptionEditable = false;
        context.isBtnLoadEnabled = context.isModeInsert() || context.isModeUpdate();
        context.isBtnSaveEnabled = !context.isModeInsert();
        context.isBtnImportVarEnabled = context.isModeInsert() || context.isModeUpdate();
        context.isBtnExportVarEnabled = !context.isModeInsert();
    }

    /**
     * Sends editValue together with whatever bytes doLoadFile last stored in context.fileData.
     */
    private void doInsert(ContextBerichtsDokument context) throws ServiceException {
        serviceProvider.getBerichtsDokumentService().insertDocumentTemplate(context.editValue, context.fileData);
        context.getWindow().setStatusText("Druckvorlage hinzugefügt.");
    }

    private void doUpdate(ContextBerichtsDokument context) throws ServiceException {
        serviceProvider.getBerichtsDokumentService().updateDocumentTemplate(context.editValue, context.fileData);
        context.getWindow().setStatusText("Druckvorlage geändert.");
    }

    private void doDelete(ContextBerichtsDokument context) throws ServiceException {
        serviceProvider.getBerichtsDokumentService().deleteDocumentTemplate(context.editValue);
        context.getWindow().setStatusText("Druckvorlage gelöscht.");
    }

    /**
     * Returns without any change when the file dialog yields null.
     */
    private void doLoadFile(ContextBerichtsDokument context) throws ServiceValidationException, FileNotFoundException, IOException, InvalidFormatException, NoSuchAlgorithmException {
        String fileName = Methods2.showImportFileOpenDialog(context, context.user, "Dokument laden", "Laden", "docx", true, null);

        if (fileName != null) {
            File file = new File(fileName);

            if (!file.exists())
                throw new ServiceValidationException("Datei " + file.getAbsolutePath() + " existiert nicht.", "filepath");

            // Estimates the heap still obtainable (max minus total plus free) and allows 80% of
            // it, because the file is read fully into memory. Example: max 1024 MB, total 512 MB
            // and free 100 MB give (1024 - 512 + 100) * 0.8 = about 489 MB, which the message
            // shows after integer division by 1024*1024.
            long availMem = (long) ((Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory() + Runtime.getRuntime().freeMemory()) * 0.8);
            if (file.length() > availMem)
                throw new ServiceValidationException("Das Dokument ist zu groß. Maximale Größe: " + availMem/(1024*1024) + " MB.");

            // dt starts from editValue. context.editValue and context.fileData are reassigned only
            // at the end, after parsing, reading and signing have all succeeded.
            DocumentTemplate dt = PojoHelper.createPojoClone(context.editValue);
            // The file is opened once as a stream for Methods2.initDocumentTemplate and then read
            // again in full below for its size and signature.
            try (FileInputStream fis = new FileInputStream(file)) {
                Methods2.initDocumentTemplate(fis, dt);
            }

            byte[] fileData = Files.readAllBytes(file.toPath());
            dt.setFilename(file.getAbsolutePath());
            // The size comes from the bytes actually read, not from File.length().
            dt.setFilesize((long)fileData.length);
            dt.setSignature(Methods2.createSignature(fileData));

            context.editValue = dt;
            context.fileData = fileData;
        }
    }

    private void doSaveFile(ContextBerichtsDokument context) throws ServiceException {
        // Strips the directory (up to the last slash or backslash) and the last extension to
        // propose a name, e.g. "dir/Bericht.docx" becomes "Bericht".
        String fileName = context.editValue.getFilename().replaceAll(".*[\\\\/]|\\.[^\\.]*$", "");
        if(context.editValue.getDoctype()== DocumentType.STANDARD)
            fileName = fileName.substring(5);
        fileName = Methods2.showExportFileOpenDialog(context, context.user, "Dokument speichern", null, "Speichern", fileName, "docx", true, false, null);
        if(fileName != null) {
            // The bytes written come from the service for editValue, not from context.fileData.
            byte[] result = serviceProvider.getBerichtsDokumentService().getDocumentTemplateData(context.editValue);

            if(result == null)
                throw new RuntimeException("Keine Daten vorhanden.");

            // A write error is rethrown as ServiceValidationException carrying the IOException's
            // message.
            try(FileOutputStream fos = new FileOutputStream(fileName)) {
                fos.write(result);
            } catch (IOException e) {
                throw new ServiceValidationException(e.getMessage(), e);
            }
            context.getWindow().setStatusText("Datei " + fileName + " gespeichert.");
        }
    }

    /*
     *  -------------------------------------------------
     *  | Methoden für Zugriff auf Daten in der TableView
     *  -------------------------------------------------
     */

    public String getName(DocumentTemplate documentTemplate) {
        // Null becomes "" so the table cell shows empty text; the text getters below follow the
        // same rule.
        return documentTemplate.getName() == null
                ? ""
                : documentTemplate.getName();
    }

    public void setName(DocumentTemplate documentTemplate, String value) {
        documentTemplate.setName(value);
    }

    public String getTitle(DocumentTemplate documentTemplate) {
        return documentTemplate.getTitle() == null
                ? ""
                : documentTemplate.getTitle();
    }

    public void setTitle(DocumentTemplate documentTemplate, String value) {
        documentTemplate.setTitle(value);
    }

    public String getDescription(DocumentTemplate documentTemplate) {
        return documentTemplate.getDescription() == null
                ? ""
                : documentTemplate.getDescription();
    }

    public void setDescription(DocumentTemplate documentTemplate, String value) {
        documentTemplate.setDescription(value);
    }

    public String getFilesize(DocumentTemplate documentTemplate) {
        // Zero and null both give an empty cell; otherwise whole kilobytes by integer division,
        // e.g. 2047 bytes give "1 KB" and 1023 bytes "0 KB".
        return documentTemplate.getFilesize() == null || documentTemplate.getFilesize()==0
                ? ""
                : documentTemplate.getFilesize() / 1024 + " KB";
    }

    public String getFilename(DocumentTemplate documentTemplate) {
        return documentTemplate.getFilename() == null
                ? ""
                : documentTemplate.getFilename();
    }

    public String getAuthor(DocumentTemplate documentTemplate) {
        return documentTemplate.getAuthor() == null
                ? ""
                : documentTemplate.getAuthor();
    }

    public String getLastmodified(DocumentTemplate documentTemplate) {
        return documentTemplate.getLastmodified() == null
                ? ""
                : Const.SDF_ddMMyyyyHHmmss.format(documentTemplate.getLastmodified());
    }

    public boolean isStandard(DocumentTemplate documentTemplate) {
        return documentTemplate.getDoctype() == DocumentType.STANDARD;
    }

    /*
     *  -----------------------------
     *  | Eventhandler für die Buttons
     *  -----------------------------
     */

    public void loadFile(ContextBerichtsDokument context) throws Exception {
        // initButtons runs again after loading, although its flags depend only on the mode.
        doLoadFile(context);
        initButtons(context);
    }

    public void saveFile(ContextBerichtsDokument context) throws ServiceException {
        doSaveFile(context);
    }

    public void insert(ContextBerichtsDokument context) throws ServiceException {
        // The context is popped only after the service call returns; an exception skips
        // popContext.
        doInsert(context);
        context.getWindow().popContext();
    }

    public void update(ContextBerichtsDokument context) throws ServiceException {
        doUpdate(context);
        context.getWindow().popContext();
    }

    public void delete(ContextBerichtsDokument context) throws ServiceException {
        doDelete(context);
        context.getWindow().popContext();
    }
}
