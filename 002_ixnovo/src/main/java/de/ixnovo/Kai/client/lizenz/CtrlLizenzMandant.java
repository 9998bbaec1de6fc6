/*
 * Controls the dialog that adds, changes or deletes one client (LizenzMandant) of a license.
 * onInitContext takes the license from the calling ContextLizenz, sets caption and mode from the
 * action code, and edits a serialization clone of the selected client, or a new client when none
 * is selected. uebernehmen validates before popping the context, while zurueck pops it without
 * checks.
 */
package de.ixnovo.Kai.client.lizenz;

import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.Kai.client.SubCtrl;
import de.ixnovo.Kai.pojo.LizenzMandant;
import de.ixnovo.ScreenItems2.B2Action;
import de.ixnovo.ScreenItems2.B2DialogContext;
import de.ixnovo.spring.PojoHelper;

import org.springframework.stereotype.Component;

@Component
public class CtrlLizenzMandant extends SubCtrl {

	public CtrlLizenzMandant() {
		super(ContextLizenzMandant.class);
	}

	public void onInitContext(B2Action action, B2DialogContext newContext) throws DatabaseException {

		if (newContext instanceof ContextLizenzMandant) {
			ContextLizenzMandant context = (ContextLizenzMandant) newContext;

			if (action.getContext() instanceof ContextLizenz) {
				ContextLizenz contextLizenz = (ContextLizenz) action.getContext();
				context.lizenz = contextLizenz.lizenz;
				
				if (action.getActionCode().equals("!addMandant")) {
					context.setCaption("Mandant hinzufügen");
					context.setModeInsert();
				} else if (action.getActionCode().equals("!updateMandant")) {
					context.setCaption("Mandant ändern");
					context.setModeUpdate();
				} else if (action.getActionCode().equals("!deleteMandant")) {
					context.setCaption("Mandant löschen");
					context.setModeDelete();
				}

				if (contextLizenz.selectedValue instanceof LizenzMandant) {
					context.mandant = (LizenzMandant) PojoHelper.createPojoCloneBySerialization(contextLizenz.selectedValue);
				}
				else {
					context.mandant = new LizenzMandant();
				}
			}
		}
	}

	public void zurueck(ContextLizenzMandant context) {
		context.getWindow().popContext();
	}

	public void uebernehmen(ContextLizenzMandant context) throws ServiceValidationException {

		// validate throws on the first problem, so the context is popped only for valid input.
		validate(context);
		context.getWindow().popContext();
	}

	/**
	 * Checks the name, then Bezeichnung, then whether the client exists, and throws the first
	 * failure with the offending field name. Insert requires a new name, while update and delete
	 * require the entered name to match an existing client.
	 */
	private void validate(ContextLizenzMandant context) throws ServiceValidationException {

		if (context.mandant.getName() == null || context.mandant.getName().trim().length() == 0) {
			throw new ServiceValidationException("Mandant erforderlich.", new String[] { "name" });
		}
		if (context.mandant.getBezeichnung() == null || context.mandant.getBezeichnung().trim().length() == 0) {
			throw new ServiceValidationException("Bezeichnung erforderlich.", new String[] { "bezeichnung" });
		}
		// Names are compared with equals, so case and surrounding spaces matter: "A1 " and "A1"
		// count as different.
		boolean mandantExists = context.lizenz.getMandantList().stream().anyMatch(lm -> lm.getName().equals(context.mandant.getName()));
		
		if (context.isModeInsert() && mandantExists) {
			throw new ServiceValidationException("Mandant existiert bereits.", new String[] { "name" });
		}
		else if (! context.isModeInsert() && ! mandantExists) {
			throw new ServiceValidationException("Mandant nicht vorhanden.", new String[] { "name" });
		}
	}
}
