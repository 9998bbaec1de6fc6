/*
 * Runs the password dialog in two steps. onInitContext fills the ContextPassword from the context
 * it was opened from: from ContextAnmeld it copies mandant and userid and marks the change as the
 * user's own, and from ContextBenutzer it takes the edited user's data. save validates the new
 * password and encrypts it with B2Utils.encryptAES. Depending on isEigenesKennwort and the context
 * just below the dialog, it then changes the password through the user service or hands it to the
 * Benutzer context, and finally pops the dialog.
 */
package de.ixnovo.Kai.client.password;

import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.Kai.client.SubCtrl;
import de.ixnovo.Kai.client.anmeld.ContextAnmeld;
import de.ixnovo.Kai.client.benutzer.ContextBenutzer;
import de.ixnovo.Kai.exception.PasswordExpiredException;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.ScreenItems2.B2Action;
import de.ixnovo.ScreenItems2.B2DialogContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Controller des Kennwort-Dialogs. Das eigene Kennwort wird nach Pruefung des bisherigen
 * (Anmeldung) geaendert, das eines Benutzers durch den Verwalter; ein neuer Benutzer erhaelt es
 * beim Anlegen.
 */
@Component
public class CtrlPassword extends SubCtrl {

	@Autowired
	private ServiceProvider serviceProvider;

	public CtrlPassword() {
		super(ContextPassword.class);
	}

	@Override
	public void onInitContext(B2Action action, B2DialogContext newContext) throws Throwable {
		if (newContext instanceof ContextPassword) {
			ContextPassword context = (ContextPassword) newContext;
			if (action.getContext() instanceof ContextAnmeld) {
				ContextAnmeld contextAnmeld = (ContextAnmeld) action.getContext();
				context.isEigenesKennwort = true;
				// Null values from the login screen become empty strings, so the isEmpty check
				// below and the later login call receive non-null text.
				context.mandant = contextAnmeld.mandant == null ? "" : contextAnmeld.mandant;
				context.userid = contextAnmeld.userid == null ? "" : contextAnmeld.userid;
				// Focus goes to the user id when none was entered yet, and otherwise straight to
				// the old password.
				context.setFocusCandidateName(context.userid.isEmpty() ? "userid" : "oldPassword");
			} else if (action.getContext() instanceof ContextBenutzer) {
				ContextBenutzer contextBenutzer = (ContextBenutzer) action.getContext();
				context.mandant = contextBenutzer.editValue.getMandant();
				context.userid = contextBenutzer.editValue.getUserid() == null ? "" : contextBenutzer.editValue.getUserid();
				context.setFocusCandidateName("newPassword");
			}
			context.setCaption("Kennwort ändern");
		}
	}

	public void save(ContextPassword context) throws Exception {
		// Validation runs before anything is stored. An empty or null new password, or a mismatch
		// such as "abc" against "abd", throws ServiceValidationException naming the fields, so
		// popContext is not reached and the dialog stays open.
		if (context.newPassword == null || context.newPassword.isEmpty())
			throw new ServiceValidationException("Neues Kennwort erforderlich.", "newPassword");
		if (!context.newPassword.equals(context.newPassword2))
			throw new ServiceValidationException("Die Kennwörter sind unterschiedlich.", "newPassword", "newPassword2");
		String crypted = B2Utils.encryptAES(context.newPassword);

		// The parent is the context directly below the top of the window's stack, which requires
		// at least two contexts on that stack.
		B2DialogContext parent = context.getWindow().getContextStack().get(context.getWindow().getContextStack().size() - 2);
		if (context.isEigenesKennwort) {
			// das bisherige Kennwort pruefen: Anmeldung (auch mit abgelaufenem Kennwort)
			User user;
			// The old password is checked by a login with its encrypted form, so any login failure
			// other than PasswordExpiredException propagates and aborts the change. An expired
			// password is accepted, and the change then runs with a User carrying only mandant and
			// userid.
			try {
				user = serviceProvider.getUserService().login(context.mandant, context.userid, B2Utils.encryptAES(context.oldPassword), false);
			} catch (PasswordExpiredException e) {
				user = new User();
				user.setMandant(context.mandant);
				user.setUserid(context.userid);
			}
			serviceProvider.getUserService().changePassword(user, user, crypted);
			context.getWindow().setStatusText("Kennwort geändert.");
		} else if (parent instanceof ContextBenutzer) {
			ContextBenutzer contextBenutzer = (ContextBenutzer) parent;
			// A user not yet stored (insert mode or no id) only gets the password placed into the
			// Benutzer context, to be saved together with the user. An existing user is changed
			// right away with adminUser as the acting user, and editValue is replaced by the
			// service's result.
			if (contextBenutzer.isModeInsert() || contextBenutzer.editValue.getId() == null) {
				// neuer Benutzer: das Kennwort wird mit dem Benutzer angelegt (verschlüsselt beim Anlegen)
				contextBenutzer.cryptedPassword = crypted;
				contextBenutzer.editValue.setPasswd(context.newPassword);
			} else {
				contextBenutzer.editValue = serviceProvider.getUserService().changePassword(contextBenutzer.adminUser, contextBenutzer.editValue, crypted);
				context.getWindow().setStatusText("Kennwort geändert.");
			}
		}
		// When neither branch applies, nothing is stored, but the dialog still closes.
		context.getWindow().popContext();
	}
}
