/*
 * Prepares ContextMandant and ContextBuchungskreis from the action that opened them and carries
 * out insert, update and delete through the MandantenService. onInitContext sets user, editValue
 * and the dialog mode, and at the end sets origValue from editValue via
 * PojoHelper.createPojoClone. Each insert or update checks required fields with pruefe, calls the
 * service, stores the returned object in editValue, sets the status text and pops the context;
 * delete asks for confirmation first. A failed check or a service exception is thrown before
 * popContext, so the dialog stays open.
 */
package de.ixnovo.Kai.client.mandanten;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.Kai.client.SubCtrl;
import de.ixnovo.Kai.client.anmeld.ContextAnmeld;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.ScreenItems2.B2Action;
import de.ixnovo.ScreenItems2.B2DialogContext;
import de.ixnovo.spring.PojoHelper;

import javax.swing.JOptionPane;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Controller der Dialoge eines Mandanten und eines Buchungskreises: anlegen, aendern, loeschen
 * ueber den MandantenService. Die Aktion ("!insert", "!update", "!delete") geht beim Schliessen
 * an die Liste der Mandanten bzw. an die Anmeldung (erster Mandant).
 */
@Component
public class CtrlMandant extends SubCtrl {

	@Autowired
	private ServiceProvider serviceProvider;

	public CtrlMandant() {
		super(ContextMandant.class, ContextBuchungskreis.class);
	}

	@Override
	public void onInitContext(B2Action action, B2DialogContext newContext) throws Throwable {
		// With no action the code is empty, so no action code matches.
		String code = action == null ? "" : action.getActionCode();
		if (newContext instanceof ContextMandant) {
			ContextMandant context = (ContextMandant) newContext;
			if (action != null && action.getContext() instanceof ContextMandantenQry) {
				ContextMandantenQry qry = (ContextMandantenQry) action.getContext();
				context.user = qry.user;
				// For "!insertMandant" the selection is ignored, editValue stays null and the
				// insert branch below is taken; otherwise the result of createPojoClone on the
				// selected Mandant is edited.
				if (!code.equals("!insertMandant") && qry.selectedValue instanceof Mandant)
					context.editValue = PojoHelper.createPojoClone((Mandant) qry.selectedValue);
			} else if (action != null && action.getContext() instanceof ContextAnmeld) {
				context.user = ((ContextAnmeld) action.getContext()).user;
			}
			// The logged-in user is the fallback when neither calling context supplied one.
			if (context.user == null)
				context.user = dc.user.getUser();
			// The mode follows editValue and the code: no value means insert, "!deleteMandant"
			// means delete, anything else means update.
			if (context.editValue == null) {
				context.editValue = new Mandant();
				context.setModeInsert();
				context.setCaption("Mandant anlegen");
				context.setFocusCandidateName("mandant");
			} else if (code.equals("!deleteMandant")) {
				context.setModeDelete();
				context.setCaption("Mandant löschen");
			} else {
				context.setModeUpdate();
				context.setCaption("Mandant ändern");
				context.setFocusCandidateName("bezeichnung");
			}
			context.origValue = PojoHelper.createPojoClone(context.editValue);
		} else if (newContext instanceof ContextBuchungskreis) {
			ContextBuchungskreis context = (ContextBuchungskreis) newContext;
			// This branch casts action.getContext() without a check, so it needs an action coming
			// from ContextMandantenQry.
			ContextMandantenQry qry = (ContextMandantenQry) action.getContext();
			context.user = qry.user;
			if (code.equals("!insertBuckr")) {
				context.editValue = new Buchungskreis();
				// The mandant comes from the selected Mandant, or from the mandant of the selected
				// Buchungskreis.
				context.editValue.setMandant(qry.selectedValue instanceof Mandant ? ((Mandant) qry.selectedValue).getMandant()
						: ((Buchungskreis) qry.selectedValue).getMandant());
				// die Einstellungen des Buchungskreises "0000" bzw. des gewaehlten als Vorlage
				Buchungskreis vorlage = qry.selectedValue instanceof Buchungskreis ? (Buchungskreis) qry.selectedValue
						: serviceProvider.getMandantenService().getBuchungskreis(context.user, context.editValue.getMandant(), "0000");
				// If no template is found, editValue stays the new Buchungskreis with only the
				// mandant set; otherwise the template's parameters are taken over and id, buckr
				// and bezeichnung are cleared so the user enters new ones.
				if (vorlage != null) {
					vorlage = serviceProvider.getMandantenService().getBuchungskreisParams(context.user, vorlage);
					context.editValue = PojoHelper.createPojoClone(vorlage);
					context.editValue.setId(null);
					context.editValue.setBuckr(null);
					context.editValue.setBezeichnung(null);
				}
				context.setModeInsert();
				context.setCaption("Buchungskreis anlegen");
				context.setFocusCandidateName("buckr");
			} else {
				// Update and delete both work on the parameters loaded for the selected
				// Buchungskreis.
				context.editValue = serviceProvider.getMandantenService().getBuchungskreisParams(context.user, (Buchungskreis) qry.selectedValue);
				if (code.equals("!deleteBuckr")) {
					context.setModeDelete();
					context.setCaption("Buchungskreis löschen");
				} else {
					context.setModeUpdate();
					context.setCaption("Buchungskreis ändern");
					context.setFocusCandidateName("bezeichnung");
				}
			}
			context.origValue = PojoHelper.createPojoClone(context.editValue);
		}
	}

	// --- Mandant ---------------------------------------------------------------------------

	public void insert(ContextMandant context) throws ServiceException {
		// The mandant key is required only on insert; update checks just the bezeichnung.
		pruefe(context.editValue.getMandant(), "mandant", "Mandant erforderlich.");
		pruefe(context.editValue.getBezeichnung(), "bezeichnung", "Bezeichnung erforderlich.");
		// editValue takes the service's returned object, and the status text is built from it.
		context.editValue = serviceProvider.getMandantenService().saveMandant(context.user, context.editValue);
		context.getWindow().setStatusText("Mandant " + context.editValue.getMandant() + " angelegt.");
		context.getWindow().popContext();
	}

	public void update(ContextMandant context) throws ServiceException {
		pruefe(context.editValue.getBezeichnung(), "bezeichnung", "Bezeichnung erforderlich.");
		context.editValue = serviceProvider.getMandantenService().saveMandant(context.user, context.editValue);
		context.getWindow().setStatusText("Mandant " + context.editValue.getMandant() + " geändert.");
		context.getWindow().popContext();
	}

	public void delete(ContextMandant context) throws ServiceException {
		// Any answer other than Yes, including closing the box, returns without deleting and
		// leaves the dialog open.
		if (JOptionPane.showConfirmDialog(context.getWindow().getDesktopPane(), "Soll der Mandant " + context.editValue.getMandant()
				+ " mit allen Daten gelöscht werden?", "Mandant löschen", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION)
			return;
		serviceProvider.getMandantenService().deleteMandant(context.user, context.editValue, false, true);
		context.getWindow().setStatusText("Mandant " + context.editValue.getMandant() + " gelöscht.");
		context.getWindow().popContext();
	}

	// --- Buchungskreis ---------------------------------------------------------------------

	public void insert(ContextBuchungskreis context) throws ServiceException {
		pruefe(context.editValue.getBuckr(), "buckr", "Buchungskreis erforderlich.");
		pruefe(context.editValue.getBezeichnung(), "bezeichnung", "Bezeichnung erforderlich.");
		context.editValue = serviceProvider.getMandantenService().saveBuchungskreis(context.user, context.editValue);
		context.getWindow().setStatusText("Buchungskreis " + context.editValue.getBuckr() + " angelegt.");
		context.getWindow().popContext();
	}

	public void update(ContextBuchungskreis context) throws ServiceException {
		pruefe(context.editValue.getBezeichnung(), "bezeichnung", "Bezeichnung erforderlich.");
		context.editValue = serviceProvider.getMandantenService().saveBuchungskreis(context.user, context.editValue);
		context.getWindow().setStatusText("Buchungskreis " + context.editValue.getBuckr() + " geändert.");
		context.getWindow().popContext();
	}

	public void delete(ContextBuchungskreis context) throws ServiceException {
		if (JOptionPane.showConfirmDialog(context.getWindow().getDesktopPane(), "Soll der Buchungskreis " + context.editValue.getBuckr()
				+ " mit allen Daten gelöscht werden?", "Buchungskreis löschen", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION)
			return;
		serviceProvider.getMandantenService().deleteBuchungskreis(context.user, context.editValue);
		context.getWindow().setStatusText("Buchungskreis " + context.editValue.getBuckr() + " gelöscht.");
		context.getWindow().popContext();
	}

	/**
	 * Null, "" and blanks only such as "  " all fail, and the exception names the field so it can
	 * be marked.
	 */
	private static void pruefe(String wert, String feld, String meldung) throws ServiceValidationException {
		if (wert == null || wert.trim().isEmpty())
			throw new ServiceValidationException(meldung, new String[] { feld });
	}
}
