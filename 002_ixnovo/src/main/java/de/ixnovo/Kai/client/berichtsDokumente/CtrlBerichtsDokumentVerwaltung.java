/*
 * Manages the list of print templates for one buckr. On init from the select context it loads user
 * and buckr. It then builds a row filter and a table model of all templates for that buckr, sorted
 * by DocumentTemplateComparator, and derives button visibility from the selection. On return from
 * the detail dialog it reloads the model and reselects a row depending on the action. Subscription
 * buttons change the subscribed flag on the row objects and in the service. show, insert, update
 * and delete each push a new detail context, whose init reads selectedValue from this one.
 */
package de.ixnovo.Kai.client.berichtsDokumente;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.Const;
import de.ixnovo.Kai.Images;
import de.ixnovo.Kai.client.select.ContextSelect;
import de.ixnovo.Kai.pojo.DocumentTemplate;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.shared.comparator.DocumentTemplateComparator;
import de.ixnovo.Kai.shared.enumeration.DocumentType;
import de.ixnovo.ScreenItems2.B2Action;
import de.ixnovo.ScreenItems2.B2DialogContext;
import de.ixnovo.ScreenItems2.B2SubCtrl;
import de.ixnovo.jGoodies.table.model.XmlTableModel;

import java.awt.Font;

import javax.swing.ImageIcon;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Controller
public class CtrlBerichtsDokumentVerwaltung extends B2SubCtrl {

	/**
	 * getFont uses the plain font for STANDARD templates and the italic one for all others.
	 */
	private static final Font FONT_NORMAL = new Font("Dialog", Font.PLAIN, 14);
	private static final Font FONT_KURSIV = new Font("Dialog", Font.ITALIC, 14);

	@Autowired
	private ServiceProvider serviceProvider;

	public CtrlBerichtsDokumentVerwaltung() {
		super(new Class<?>[] { ContextBerichtsDokumentVerwaltung.class });
	}

	public void onInitContext(B2Action action, B2DialogContext newContext) throws Throwable {
		if (newContext instanceof ContextBerichtsDokumentVerwaltung) {
			ContextBerichtsDokumentVerwaltung context = (ContextBerichtsDokumentVerwaltung) newContext;
			/*
			 * get user and buckr from select context
			 */
			if(action.getContext() instanceof ContextSelect) {
				ContextSelect contextSelect = (ContextSelect) action.getContext();
				context.user = contextSelect.user;
				/*
				 * get buckr record
				 */
				context.buckr = serviceProvider.getMandantenService().getBuchungskreis(
						context.user, 
						contextSelect.dtaMan.getMandant(), 
						contextSelect.dtaMan.getBucKr());
				// The extended toggle is visible only for buckr "0000", and extended mode starts
				// on for every other buckr.
				context.isErweitertVisible = context.buckr.getBuckr().equals("0000");
				context.isErweitert = !context.buckr.getBuckr().equals("0000");
			}
			/*
			 * create filter manager
			 */
			context.rowFilter = new BerichtsDokumentRowFilter(context);
			/*
			 * init table model
			 */
			initModel(context);
			/*
			 * init button's state
			 */
			initButtons(context);
		}
	}

	public void onUpdateContext(B2Action action, B2DialogContext newContext) throws Throwable {
		if (newContext instanceof ContextBerichtsDokumentVerwaltung) {
			ContextBerichtsDokumentVerwaltung contextBerichtsDokumentVerwaltung = (ContextBerichtsDokumentVerwaltung) newContext;
			/*
			 * called by subcontrol ?
			 */
			if (action.getContext() instanceof ContextBerichtsDokument) {
				// The index is taken from the old model before the reload, because after a delete
				// the selected template is no longer in the new one.
				int selectedRow = contextBerichtsDokumentVerwaltung.model
						.getRowIndexFrom(contextBerichtsDokumentVerwaltung.selectedValue);
				/*
				 * refresh model
				 */
				initModel(contextBerichtsDokumentVerwaltung);
				/*
				 * reselect selectedContext, when possible
				 */
				if ("!insert".equals(action.getActionCode())) {
					// After an insert the selection is cleared, which makes the insert button
					// visible again.
					contextBerichtsDokumentVerwaltung.selectedValue = null;
				} else if ("!delete".equals(action.getActionCode())) {
					if (contextBerichtsDokumentVerwaltung.model.getRowCount() > 0) {
						/*
						 * select previous or first row
						 */
						selectedRow--;
						if (selectedRow < 0) {
							selectedRow = 0;
						}
						contextBerichtsDokumentVerwaltung.selectedValue = (DocumentTemplate) contextBerichtsDokumentVerwaltung.model
								.getRowValue(selectedRow);
					} else {
						/*
						 * no rows anymore
						 */
						contextBerichtsDokumentVerwaltung.selectedValue = null;
					}
				} else {
					// the same row of the new model
					selectedRow = contextBerichtsDokumentVerwaltung.model.getRowIndexFrom(contextBerichtsDokumentVerwaltung.selectedValue);
					// For show and update the old selected template is looked up in the new model,
					// and the selection is cleared if it is not found.
					contextBerichtsDokumentVerwaltung.selectedValue = selectedRow < 0 ? null
							: (DocumentTemplate) contextBerichtsDokumentVerwaltung.model.getRowValue(selectedRow);
				}
			}
			/*
			 * init button's state
			 */
			initButtons(contextBerichtsDokumentVerwaltung);
		}
	}

	/**
	 * Inits the table model, sorted by DocumentTemplateComparator.
	 * 
	 * @param context
	 * @throws ServiceException
	 */
	private void initModel(ContextBerichtsDokumentVerwaltung context) throws ServiceException {
		// The model is replaced on each call, so callers remap selectedValue onto the new rows
		// afterwards.
		context.model = new XmlTableModel(
				serviceProvider.getBerichtsDokumentService().getAllDocumentTemplates(context.buckr),
				DocumentTemplateComparator.getInstance());
	}

	private void initButtons(ContextBerichtsDokumentVerwaltung context) {
		// If any row is subscribed only "deselect all" is shown, otherwise only "select all".
		boolean hasSubsciption = false;
		for (DocumentTemplate dt : context.model.rowValues()) {
			if (dt.isSubscribed()) {
				hasSubsciption = true;
				break;
			}
		}
		context.isBtnAuswaehlenVisible = context.selectedValue != null && !context.selectedValue.isSubscribed();
		context.isBtnAbwaehlenVisible = context.selectedValue != null && context.selectedValue.isSubscribed();
		
		context.isBtnAlleAuswaehlenVisible = !hasSubsciption;
		context.isBtnAlleAbwaehlenVisible = hasSubsciption;
		
		// STANDARD templates can only be shown, other templates can be updated or deleted, and
		// insert is offered only with no selection.
		context.isBtnShowVisible = context.selectedValue != null && context.selectedValue.getDoctype() == DocumentType.STANDARD;
		context.isBtnInsertVisible = context.selectedValue == null;
		context.isBtnUpdateVisible = context.selectedValue != null && context.selectedValue.getDoctype() != DocumentType.STANDARD;
		context.isBtnDeleteVisible = context.selectedValue != null && context.selectedValue.getDoctype() != DocumentType.STANDARD;
	}

	/* tokens */

	public ImageIcon getAboIcon(DocumentTemplate documentTemplate) {
		return documentTemplate.isSubscribed() ? Images.IMG_ABOHAKEN_16x16 : null;
	}

	public String getTitle(DocumentTemplate documentTemplate) {
		return documentTemplate.getTitle() == null ? "" : documentTemplate.getTitle();
	}

	public String getDescription(DocumentTemplate documentTemplate) {
		if (documentTemplate.getDescription() != null) {
			StringBuilder sb = new StringBuilder(255);
			// Each line is followed by one space, so "a\nb" becomes "a b ". The -1 limit keeps
			// trailing empty parts, so "a\n" becomes "a  ".
			for (String s : documentTemplate.getDescription().split("\n", -1)) {
				sb.append(s).append(" ");
			}
			return sb.toString();
		} else {
			return "";
		}
	}

	public String getFilesize(DocumentTemplate documentTemplate) {
		return documentTemplate.getFilesize() == null || documentTemplate.getFilesize() == 0L
				? "" : "" + (documentTemplate.getFilesize() / 1024) + " KB";
	}

	public String getLastmodified(DocumentTemplate document) {
		if (document.getLastmodified() != null) {
			return Const.SDF_ddMMyyyyHHmmss.format(document.getLastmodified());
		} else {
			return "";
		}
	}

	public String getFilename(DocumentTemplate document) {
		// STANDARD templates show no filename (null).
		return document.getDoctype() == DocumentType.STANDARD ? null : document.getFilename();
	}

	public Font getFont(DocumentTemplate document) {
		return document.getDoctype() == DocumentType.STANDARD ? FONT_NORMAL : FONT_KURSIV;
	}

	public String getBuckr(ContextBerichtsDokumentVerwaltung context, DocumentTemplate documentTemplate) {
		// Returns null for templates of the context's own buckr, so only foreign buckr codes
		// appear; context.buckr must be set.
		return context.buckr.getBuckr().equals(documentTemplate.getBuckr()) ? null
				: documentTemplate.getBuckr();
	}

	/* buttons */

	public void search(ContextBerichtsDokumentVerwaltung context) throws ServiceException {
		/*
		 * selectedValue may not be valid anymore
		 */
		if(context.selectedValue != null && context.model.getRowIndexFrom(context.selectedValue) == -1) {
			// A selection that is no longer in the model is cleared before the button flags are
			// recomputed.
			context.selectedValue = null;
		}
		initButtons(context);
	}

	public void selectionChanged(ContextBerichtsDokumentVerwaltung context) {
		initButtons(context);
	}
	
	public void abonnieren(ContextBerichtsDokumentVerwaltung context) throws ServiceException {
		// Toggles the subscription of the selected template; without a selection it does nothing.
		if (context.selectedValue != null) {
			if (context.selectedValue.isSubscribed()) {
				abwaehlen(context);
			} else {
				auswaehlen(context);
			}
		}
	}

	public void abwaehlen(ContextBerichtsDokumentVerwaltung context) throws ServiceException {
		if (context.selectedValue != null && context.selectedValue.isSubscribed()) {
			// The flag is set on the row object first and its new value is passed to the service.
			context.selectedValue.setSubscribed(false);
			serviceProvider.getBerichtsDokumentService().updateDocumentTemplateSubscriptionState(context.selectedValue,
					context.selectedValue.isSubscribed());
			initButtons(context);
		}
	}

	public void auswaehlen(ContextBerichtsDokumentVerwaltung context) throws ServiceException {
		if (context.selectedValue != null && !context.selectedValue.isSubscribed()) {
			context.selectedValue.setSubscribed(true);
			serviceProvider.getBerichtsDokumentService().updateDocumentTemplateSubscriptionState(context.selectedValue,
					context.selectedValue.isSubscribed());
			initButtons(context);
		}
	}

	public void alleAbwaehlen(ContextBerichtsDokumentVerwaltung context) throws ServiceException {
		for (DocumentTemplate dt : context.model.rowValues()) {
			if (dt.isSubscribed()) {
				// Each subscribed row is updated in the service before its local flag changes; an
				// exception stops the loop, and the rows already handled stay changed.
				serviceProvider.getBerichtsDokumentService().updateDocumentTemplateSubscriptionState(dt, false);
				dt.setSubscribed(false);
			}
		}
		initButtons(context);
	}

	public void alleAuswaehlen(ContextBerichtsDokumentVerwaltung context) throws ServiceException {
		for (DocumentTemplate dt : context.model.rowValues()) {
			if (!dt.isSubscribed()) {
				serviceProvider.getBerichtsDokumentService().updateDocumentTemplateSubscriptionState(dt, true);
				dt.setSubscribed(true);
			}
		}
		initButtons(context);
	}

	public void show(ContextBerichtsDokumentVerwaltung context) {
		// All four buttons push the same empty detail context; the detail controller picks the
		// mode from the action code and uses selectedValue to clone or create the template.
		context.getWindow().pushContext(new ContextBerichtsDokument());
	}

	public void insert(ContextBerichtsDokumentVerwaltung context) {
		context.getWindow().pushContext(new ContextBerichtsDokument());
	}

	public void update(ContextBerichtsDokumentVerwaltung context) {
		context.getWindow().pushContext(new ContextBerichtsDokument());
	}

	public void delete(ContextBerichtsDokumentVerwaltung context) {
		context.getWindow().pushContext(new ContextBerichtsDokument());
	}

	/**
	 * Called from button.<br>
	 * Refreshes the button states.
	 * 
	 * @param context
	 * @throws ServiceException
	 */
	public void toggleErweitert(ContextBerichtsDokumentVerwaltung context) throws ServiceException {
		// Only the button flags are recomputed; the model is not reloaded.
		initButtons(context);
	}

}
