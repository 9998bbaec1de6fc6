/*
 * Runs the detail dialog for one print template opened from the template list. onInitContext
 * copies user and buckr from the list context. It also builds a new template or clones the
 * selected one into editValue, keeps a second clone in origValue for change detection, and sets
 * mode and caption from the operation code. The button methods load a docx file into editValue and
 * fileData, export the stored data to a file, or insert, update or delete through the
 * BerichtsDokument service and then pop back to the list. Leaving with "UP" compares editValue
 * with origValue and may save first.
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

@Component
public class CtrlBerichtsDokument extends B2SubCtrl {

	@Autowired
	private ServiceProvider serviceProvider;

	public CtrlBerichtsDokument() {
		super(new Class<?>[] { ContextBerichtsDokument.class });
	}

	public void onInitContext(final String opecod, final B2DialogContext oldContext,
			B2DialogContext newContext) throws LizenzException {
		// Entity, mode and caption are set only when coming from the list context; otherwise only
		// the category list, renderer and button flags are refreshed.
		if (newContext instanceof ContextBerichtsDokument) {
			ContextBerichtsDokument contextBerichtsDokument = (ContextBerichtsDokument) newContext;
			if (oldContext instanceof ContextBerichtsDokumentVerwaltung) {
				ContextBerichtsDokumentVerwaltung contextBerichtsDokumentenVerwaltung = (ContextBerichtsDokumentVerwaltung) oldContext;
				/*
				 * copy some fields to new context
				 */
				contextBerichtsDokument.user = contextBerichtsDokumentenVerwaltung.user;
				contextBerichtsDokument.buckr = contextBerichtsDokumentenVerwaltung.buckr;
				/*
				 * clone selected entity
				 */
				if(contextBerichtsDokumentenVerwaltung.selectedValue == null) {
					// No selection in the list means a new template: it takes mandant and buckr
					// from the list's buckr record, a random UUID as templateid, the subscribed
					// flag and the PUBLIC doctype.
					contextBerichtsDokument.editValue = new DocumentTemplate();
					contextBerichtsDokument.editValue
							.setMandant(contextBerichtsDokumentenVerwaltung.buckr.getMandant());
					contextBerichtsDokument.editValue
							.setBuckr(contextBerichtsDokumentenVerwaltung.buckr.getBuckr());
					contextBerichtsDokument.editValue.setTemplateid(UUID.randomUUID().toString());
					contextBerichtsDokument.editValue.setSubscribed(true);
					contextBerichtsDokument.editValue.setDoctype(DocumentType.PUBLIC);

					// origValue is a separate clone, so edits to editValue leave it unchanged and
					// confirmChanges can detect them.
					contextBerichtsDokument.origValue = (DocumentTemplate) PojoHelper
							.createPojoClone(contextBerichtsDokument.editValue);
				} else {
					// The list row is cloned, so edits in this dialog do not touch the list's
					// object until it is saved and reloaded.
					contextBerichtsDokument.editValue = (DocumentTemplate) PojoHelper
							.createPojoClone(contextBerichtsDokumentenVerwaltung.selectedValue);
	
					/*
					 * clone original value
					 */
					contextBerichtsDokument.origValue = (DocumentTemplate) PojoHelper
							.createPojoClone(contextBerichtsDokument.editValue);
				}
				/*
				 * init mode and title
				 */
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
			contextBerichtsDokument.doccatRenderer = new DoccatListCellRenderer();
			contextBerichtsDokument.doccatList = Arrays.asList(DocumentCategory.values());
			// initButtons reads the mode, so it must run after the mode has been set above.
			initButtons(contextBerichtsDokument);
		}
	}

	@Override
	public boolean beforeRemoveContext(String opecod, B2DataItem currentDataItem,
			Stack<B2DialogContext> contextStack) throws Exception {
		// Only "UP" with this dialog on top of the stack can hold the window open; every other
		// case lets the context be removed.
		if (opecod.equals("UP")) {
			if (contextStack.peek() instanceof ContextBerichtsDokument) {
				return confirmChanges((ContextBerichtsDokument) contextStack.peek());
			}
		}
		return true;
	}

	/**
	 * Asks for changes and saves the entity, when confirmed.
	 * 
	 * @param context the context to ask for.
	 * @return true, when we may close the current window, false otherwise
	 * @throws Exception 
	 */
	private boolean confirmChanges(ContextBerichtsDokument context) throws Exception {
		// Unchanged data closes without a prompt. Cancel or closing the prompt returns false and
		// keeps the dialog; Yes saves by insert or update depending on the mode; No discards the
		// edits and closes. A service error while saving propagates instead of returning.
		if (!PojoHelper.equals(context.editValue, context.origValue)) {
			B2DialogWindow window = context.getWindow();
			int rc = JOptionPane.showConfirmDialog(window.getDesktopPane(),
					"Sollen die Änderungen gespeichert werden?", "Dokument speichern?",
					JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
			if (rc == JOptionPane.CANCEL_OPTION || rc == JOptionPane.CLOSED_OPTION) {
				return false;
			} else if (rc == JOptionPane.YES_OPTION) {
				/*
				 * write changes
				 */
				if (context.isModeInsert()) {
					doInsert(context);
				} else {
					doUpdate(context);
				}
			}
		}
		return true;
	}

	/**
	 * Name, category, load and import are editable only in insert or update mode, title and
	 * description are always read-only here, and save and export are disabled only in insert mode.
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
	 * fileData is whatever the last successful loadFile in this dialog stored; it stays unset if
	 * no file was loaded.
	 */
	private void doInsert(ContextBerichtsDokument context) throws ServiceException {
		serviceProvider.getBerichtsDokumentService().insertDocumentTemplate(context.editValue,
				context.fileData);
		context.getWindow().setStatusText("Druckvorlage hinzugefügt.");
	}

	private void doUpdate(ContextBerichtsDokument context) throws ServiceException {
		serviceProvider.getBerichtsDokumentService().updateDocumentTemplate(context.editValue,
				context.fileData);
		context.getWindow().setStatusText("Druckvorlage geändert.");
	}

	private void doDelete(ContextBerichtsDokument context) throws ServiceException {
		serviceProvider.getBerichtsDokumentService().deleteDocumentTemplate(context.editValue);
		context.getWindow().setStatusText("Druckvorlage gelöscht.");
	}

	private void doLoadFile(ContextBerichtsDokument context)
			throws ServiceValidationException, FileNotFoundException, IOException,
			InvalidFormatException, NoSuchAlgorithmException {
		/*
		 * get a file name
		 */
		String fileName = Methods2.showImportFileOpenDialog(context, context.user,
				"Dokument laden", "Laden", "docx", true, null);
		/*
		 * file selected?
		 */
		if (fileName != null) {
			File file = new File(fileName);
			/*
			 * check, if file exists
			 */
			if (!file.exists()) {
				// The validation error names the "filepath" field so the dialog can point at it.
				throw new ServiceValidationException("Datei " + file.getAbsolutePath()
						+ " existiert nicht.", new String[] { "filepath" });
			}
			/*
			 * check for too big files
			 */
			long availMem = (long) ((Runtime.getRuntime().maxMemory()
					- Runtime.getRuntime().totalMemory() + Runtime.getRuntime().freeMemory()) * 0.8);
			if (file.length() > availMem) {
				throw new ServiceValidationException(
						"Das Dokument ist zu groß. Maximale Größe: " + (availMem / 1024 / 1024)
								+ " MB.",
						new String[] {});
			}
			/*
			 * init new output document
			 */
			DocumentTemplate dt = (DocumentTemplate) PojoHelper
					.createPojoClone(context.editValue);
			/*
			 * extract information out of Word_x(tm) file.
			 */
			try (FileInputStream fis = new FileInputStream(file)) {
				// The template fields are filled from their own stream on the file; the file is
				// then read a second time in full for the stored data.
				Methods2.initDocumentTemplate(fis, dt);
			}
			/*
			 * load whole file into fileData
			 */
			byte[] fileData = Files.readAllBytes(file.toPath());
			/*
			 * fill additional information
			 */
			dt.setFilename(file.getAbsolutePath());
			// Size and signature come from the bytes actually read, not from file.length().
			dt.setFilesize((long) fileData.length);
			dt.setSignature(Methods2.createSignature(fileData));
			/*
			 * bind new entity
			 */
			context.editValue = dt;
			// editValue and fileData are replaced together only after every step has succeeded, so
			// any exception above leaves the previous template and data in place.
			context.fileData = fileData;
		}
	}

	/**
	 * The suggested file name is the stored filename without directory or extension, so
	 * "C:\vorlagen\Bericht.docx" becomes "Bericht". The data is fetched from the service, not from
	 * fileData.
	 */
	private void doSaveFile(ContextBerichtsDokument context) throws ServiceException {
		/*
		 * get a file name
		 */
		String fileName = context.editValue.getFilename().replaceAll(".*[\\\\/]|\\.[^\\.]*$", "");
		if(context.editValue.getDoctype() == DocumentType.STANDARD) {
			// For STANDARD templates the first five characters are cut from the suggestion, so
			// such names need at least five characters here.
			fileName = fileName.substring(5);
		}
		fileName = Methods2.showExportFileOpenDialog(context, context.user, "Dokument speichern", null,
				"Speichern", fileName, "docx", true, false, null);
		/*
		 * file selected?
		 */
		if (fileName != null) {
			/*
			 * get file data
			 */
			byte[] result = serviceProvider.getBerichtsDokumentService()
					.getDocumentTemplateData(context.editValue);
			/*
			 * got result?
			 */
			if (result == null) {
				// A missing result is an unchecked RuntimeException, not a ServiceException.
				throw new RuntimeException("Keine Daten vorhanden.");
			}
			/*
			 * write file
			 */
			try (FileOutputStream fos = new FileOutputStream(fileName)) {
				fos.write(result);
			} catch (IOException e) {
				// Write errors become validation exceptions with no field names.
				throw new ServiceValidationException(e.getMessage(), e, new String[] {});
			}
			/*
			 * output notification
			 */
			context.getWindow().setStatusText("Datei " + fileName + " gespeichert.");
		}
	}

	/* tokens */

	public String getName(final DocumentTemplate documentTemplate) {
		// The token getters show a null field as an empty string.
		return documentTemplate.getName() == null ? "" : documentTemplate.getName();
	}

	public void setName(final DocumentTemplate documentTemplate, final String value) {
		documentTemplate.setName(value);
	}

	public String getTitle(final DocumentTemplate documentTemplate) {
		return documentTemplate.getTitle() == null ? "" : documentTemplate.getTitle();
	}

	public void setTitle(final DocumentTemplate documentTemplate, final String value) {
		documentTemplate.setTitle(value);
	}

	public String getDescription(final DocumentTemplate documentTemplate) {
		return documentTemplate.getDescription() == null ? "" : documentTemplate.getDescription();
	}

	public void setDescription(final DocumentTemplate documentTemplate, final String value) {
		documentTemplate.setDescription(value);
	}

	public String getFilesize(final DocumentTemplate documentTemplate) {
		// Integer division by 1024 rounds down: 5000 bytes shows "4 KB", 500 bytes shows "0 KB",
		// and null or 0 shows an empty string.
		return documentTemplate.getFilesize() == null || documentTemplate.getFilesize() == 0L
				? "" : "" + (documentTemplate.getFilesize() / 1024L) + " KB";
	}

	public String getFilename(final DocumentTemplate documentTemplate) {
		return documentTemplate.getFilename() == null ? "" : documentTemplate.getFilename();
	}

	public String getAuthor(final DocumentTemplate documentTemplate) {
		return documentTemplate.getAuthor() == null ? "" : documentTemplate.getAuthor();
	}

	public String getLastmodified(final DocumentTemplate documentTemplate) {
		return documentTemplate.getLastmodified() == null ? ""
				: Const.SDF_ddMMyyyyHHmmss.format(documentTemplate.getLastmodified());
	}

	public boolean isStandard(final DocumentTemplate documentTemplate) {
		return documentTemplate.getDoctype() == DocumentType.STANDARD;
	}

	/* buttons */

	public void loadFile(ContextBerichtsDokument context) throws Exception {
		doLoadFile(context);
		// Button flags are recomputed even when the user cancelled the file dialog.
		initButtons(context);
	}

	public void saveFile(ContextBerichtsDokument context) throws ServiceException {
		doSaveFile(context);
	}

	public void insert(ContextBerichtsDokument context) throws ServiceException {
		doInsert(context);
		// popContext is reached only after a successful save, so a service error keeps the dialog
		// open with its edits.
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
