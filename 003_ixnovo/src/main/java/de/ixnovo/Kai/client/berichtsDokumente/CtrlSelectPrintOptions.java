/*
 * Prepares and checks the dialog context for saving or deleting a stored print option, opened from
 * the document selection context. For "!savePrintOptions", onInitContext either starts a new
 * PrintOptions seeded with the selection's mandant, buckr, user and document category (insert
 * mode) or clones the selected one (update mode). It then writes the current field and sort
 * settings as JSON, plus the flags, into that record. "!deletePrintOptions" clones the selection
 * in delete mode. beforeRemoveContext blocks a "!save" while the name is blank; save and delete
 * only pop the context.
 */
package de.ixnovo.Kai.client.berichtsDokumente;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.client.SubCtrl;
import de.ixnovo.Kai.pojo.PrintOptions;
import de.ixnovo.ScreenItems2.B2Action;
import de.ixnovo.ScreenItems2.B2DialogContext;
import de.ixnovo.spring.PojoHelper;

import java.util.Optional;

import org.springframework.stereotype.Controller;

/**
 * Controller für ContextSelectPrintOptions
 */
@Controller
public class CtrlSelectPrintOptions extends SubCtrl {

	public CtrlSelectPrintOptions() {
		super(ContextSelectPrintOptions.class);
	}

	@Override
	public void onInitContext(B2Action action, B2DialogContext newContext)
			throws Throwable {
		
		if (action.getContext() instanceof ContextBerichtsDokumentAuswahl) {
			ContextBerichtsDokumentAuswahl contextBDA = 
				(ContextBerichtsDokumentAuswahl) action.getContext();
			
			if (newContext instanceof ContextSelectPrintOptions) {
				ContextSelectPrintOptions context = (ContextSelectPrintOptions) newContext;
				
				// Any other action code leaves printOptions unset, so the dialog only works when
				// opened through one of these two codes.
				if (action.getActionCode().equals("!savePrintOptions")) {
					// A null selection means no stored option was chosen, so a new record is built
					// rather than an existing one being edited.
					if (contextBDA.selectedPrintOptions == null) {
						context.setModeInsert();
						context.printOptions = new PrintOptions();
						context.printOptions.setMandant(contextBDA.buckr.getMandant());
						context.printOptions.setBuckr(contextBDA.buckr.getBuckr());
						context.printOptions.setUserid(contextBDA.user.getUserid());
						context.printOptions.setDoccat(contextBDA.docCat);
					} else {
						context.setModeUpdate();
						context.printOptions = PojoHelper.createPojoClone(contextBDA.selectedPrintOptions);
					}
					// These settings are written in both insert and update mode, so the record
					// always reflects the dialog's current fields, sort order and flags.
					context.printOptions.setFieldsandhist(PojoHelper.serializeObject2JSON(contextBDA.usedFieldsPrintFieldPropertiesMap));
					context.printOptions.setSortfields(PojoHelper.serializeObject2JSON(contextBDA.selectedSortMap));
					context.printOptions.setMaxgwidx(contextBDA.maxGwIdx);
					context.printOptions.setMitallghist(contextBDA.mitallghist);
					context.printOptions.setNurgefuelltefelder(contextBDA.nurgefuelltefelder);
				} else if (action.getActionCode().equals("!deletePrintOptions")) {
					context.setModeDelete();
					context.printOptions = PojoHelper.createPojoClone(contextBDA.selectedPrintOptions);
				}
			}
		}
	}

	@Override
	public boolean beforeRemoveContext(B2DialogContext context)
			throws Throwable {
		if (context.getAction().getActionCode().equals("!save")
				&& context instanceof ContextSelectPrintOptions) {
			// A null name counts as empty, and a name of only blanks is rejected too; the
			// exception names the edit field.
			if (Optional.ofNullable(((ContextSelectPrintOptions) context).printOptions.getName()).orElse("").trim().isEmpty())
				throw new ServiceException("Name erforderlich.", "edtPrintOptionsName");
		}
		
		// Any other action or context type lets the context be removed without checks.
		return true;
	}
	
	public void save(ContextSelectPrintOptions context) {
		context.getWindow().popContext();
	}

	public void delete(ContextSelectPrintOptions context) {
		context.getWindow().popContext();
	}
}
