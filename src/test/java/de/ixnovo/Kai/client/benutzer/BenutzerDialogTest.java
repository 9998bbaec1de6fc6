/*
 * Runs the user administration reached through the selection's master data entry Benutzer. One
 * test creates user HANS with a permission, lets a login fail and resets the failure count. The
 * other checks that a mandant admin permission below the global one is refused. Both tests use the
 * selection context opened once in BeforeAll.
 */
package de.ixnovo.Kai.client.benutzer;

import static de.ixnovo.Kai.testsupport.KaiClientTestContext.*;
import static org.junit.jupiter.api.Assertions.*;

import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.Kai.client.select.ContextSelect;
import de.ixnovo.Kai.pojo.Permission;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.testsupport.KaiClientTestContext;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Benutzer und Berechtigungen aus der Auswahl (Stammdaten "Benutzer") im Client ohne
 * Bildschirm.
 */
class BenutzerDialogTest {

	@TempDir
	static Path dir;
	static ContextSelect select;

	@BeforeAll
	static void start() throws Throwable {
		KaiClientTestContext.start(dir);
		select = select("001", "0000");
	}

	@AfterAll
	static void stop() throws Exception {
		KaiClientTestContext.stop();
	}

	/** Neuer Benutzer mit einer Berechtigung, Fehlversuche zurücksetzen. */
	@Test
	void anlegenUndFehlversucheZuruecksetzen() throws Throwable {
		ContextBenutzerQry qry = stammdaten(select, "Benutzer");
		// With mandant 001 chosen in the query, a new permission starts with mandant 001, as the
		// assert below confirms.
		qry.selectedMandant = qry.manMap.get("001");
		act(qry, "!selectedMandantChanged");
		act(qry, "!insertUser");
		ContextBenutzer benutzer = top();
		benutzer.editValue.setUserid("HANS");
		benutzer.editValue.setName("Hans Muster");
		benutzer.editValue.setPasswd("Geheim-123");
		act(benutzer, "!insertPerm");
		ContextBerechtigung perm = top();
		assertEquals("001", perm.editValue.getMandant());
		act(perm, "!insert");
		act(benutzer, "!insert");

		// Inserting the user returns to the query, whose model then holds HANS.
		assertSame(qry, top());
		User hans = qry.model.rowValues().stream().filter(u -> u.getUserid().equals("HANS")).findFirst().orElseThrow();
		assertEquals(1, sp().getUserService().getAllPermissions(dc.user.getUser(), hans).size());

		// The login with a wrong encrypted password raises HANS's failure count, so the user
		// dialog opened afterwards must offer the reset button.
		assertThrows(ServiceException.class, () -> sp().getUserService().login("001", "HANS", B2Utils.encryptAES("falsch"), false));
		// Searches again so the model rows carry the failure count stored on the server.
		act(qry, "!search");
		qry.selectedValue = qry.model.rowValues().stream().filter(u -> u.getUserid().equals("HANS")).findFirst().orElseThrow();
		act(qry, "!selectedBenutzerChanged");
		act(qry, "!updateUser");
		benutzer = top();
		assertTrue(benutzer.isBtnLoginResetVisible);
		act(benutzer, "!resetFaulyLogin");
		assertEquals(0, (int) benutzer.editValue.getFaultylogin());
	}

	/** Die Admin-Berechtigung eines Mandanten darf nicht unter der globalen liegen. */
	@Test
	void adminBerechtigungNichtEinschraenken() throws Throwable {
		ContextBenutzerQry qry = stammdaten(select, "Benutzer");
		act(qry, "!insertUser");
		ContextBenutzer benutzer = top();
		Permission global = new Permission();
		// Empty mandant and buckr make this the global permission, with admin level 3. The new
		// permission for mandant 001 with level 1 lies below it and must be refused.
		global.setMandant("");
		global.setBuckr("");
		global.setP_admin(3);
		benutzer.model.addRowValue(global);
		act(benutzer, "!insertPerm");
		ContextBerechtigung perm = top();
		perm.selectedMandant = perm.manMap.get("001");
		act(perm, "!selectedMandantChanged");
		perm.editValue.setBuckr("");
		perm.editValue.setP_admin(1);
		ServiceValidationException e = assertThrows(ServiceValidationException.class, () -> act(perm, "!insert"));
		assertEquals("Einschränkung der Admin-Berechtigung bei einem Mandanten ist nicht zulässig.", e.getMessage());
		// The refused insert leaves the permission dialog open.
		assertSame(perm, top());
	}
}
