/*
 * Drives the fat client's dialog contexts in this process against services from
 * KaiClientTestContext, which supplies the helpers ctx, dc, sp(), window, push, act, top and
 * select. start builds that context in a temp dir and autowires the KaiClient singleton. The tests
 * then push contexts, set their fields and fire action codes with act, asserting which context
 * ends up on top and what the services have stored. All tests share the session in dc. c2Auswahl
 * restores the licence flag and rights profile it changes, but the password changed in
 * c1AnmeldungUndAbmeldung stays changed.
 */
package de.ixnovo.Kai.client;

import static de.ixnovo.Kai.testsupport.KaiClientTestContext.*;
import static org.junit.jupiter.api.Assertions.*;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.client.anmeld.ContextAnmeld;
import de.ixnovo.Kai.client.anmeld.ContextDemo;
import de.ixnovo.Kai.client.journal.ContextJournal;
import de.ixnovo.Kai.client.mandanten.ContextMandant;
import de.ixnovo.Kai.client.password.ContextPassword;
import de.ixnovo.Kai.client.select.ContextSelect;
import de.ixnovo.Kai.client.select.ContextSperrtext;
import de.ixnovo.Kai.client.select.PanelSelect;
import de.ixnovo.Kai.formatter.GenericPattern10;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.InstanceInfo;
import de.ixnovo.Kai.testsupport.KaiClientTestContext;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTabbedPane;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Der Client im Profil fat mit Anmeldung, Auswahl und Wartung; was hinter der
 * Lizenzprüfung liegt, auf einem direkt gesetzten Mandanten.
 */
class KaiClientTest {

	@TempDir
	static Path dir;

	@BeforeAll
	static void start() throws Throwable {
		KaiClientTestContext.start(dir);
		ctx.getAutowireCapableBeanFactory().autowireBean(KaiClient.getInstance()); // seine Controller wie im Client
	}

	@AfterAll
	static void stop() throws Exception {
		KaiClientTestContext.stop();
	}

	/** Die Services im eigenen Prozess bestehen die Versionsprüfung von DialogController.init. */
	@Test
	void s2Versionspruefung() throws Exception {
		// Asks the in-process server info service for its info using the client's revision, then
		// derives the client's instance info from that answer; version, revision and charset are
		// expected to agree.
		InstanceInfo server = sp().getServerInfoService().getServerInfo3(null, Methods.getRevision());
		InstanceInfo client = Methods.getClientInstanceInfo(server);
		assertEquals("02.03", server.getVersion());
		assertEquals(client.getRevision(), server.getRevision());
		assertEquals(client.getCharSetName(), server.getCharSetName());
	}

	/** Infotext, Anmeldung nach einer fehlgeschlagenen, Abmelden aus der Auswahl, Demo, Kennwort ändern. */
	@Test
	void c1AnmeldungUndAbmeldung() throws Throwable {
		// The info text set on the tenant service must appear on the login context that is pushed
		// next.
		sp().getMandantenService().setInfo(dc.user.getUser(), "Wartung am Samstag");
		ContextAnmeld anmeld = push(new ContextAnmeld());
		assertTrue(anmeld.isUserInfoVisible && anmeld.userInfoText.contains("Wartung am Samstag"));
		anmeld.mandant = "";
		anmeld.userid = "ADMIN";
		anmeld.password = "falsch";
		// A wrong password makes the login action throw ServiceException, and the same context is
		// reused for the retry.
		assertThrows(ServiceException.class, () -> act(anmeld, "!login"));
		anmeld.password = "admin";
		window.setStatusText(""); // wie B2DialogController.process vor jeder Aktion
		act(anmeld, "!login");
		assertInstanceOf(ContextMandant.class, top()); // kein lizenzierter Mandant: "Mandant anlegen"
		// After this login the status text is expected to end with " fehlgeschlagen.".
		assertTrue(window.getStatusText().endsWith(" fehlgeschlagen."), window.getStatusText());
		// UP leaves the tenant context and returns to the login context.
		act(top(), "UP");
		assertSame(anmeld, top());

		// Leaving a selection whose tenant was set directly also returns to login and leaves no
		// cache manager behind.
		act(select("001", "0000"), "UP");
		assertSame(anmeld, top());
		assertNull(dc.cacheManager);

		// !demo opens the demo context with its read button visible, and CLOS closes it again.
		act(anmeld, "!demo");
		ContextDemo demo = top();
		assertTrue(demo.isBtnLesenVisible);
		act(demo, "CLOS");

		// After the change the password stays geheim7, and logging in with it leads to the tenant
		// context again.
		act(anmeld, "!changePassword");
		ContextPassword kennwort = top();
		kennwort.oldPassword = "admin";
		kennwort.newPassword = kennwort.newPassword2 = "geheim7";
		act(kennwort, "!save");
		anmeld.password = "geheim7";
		act(anmeld, "!login");
		assertInstanceOf(ContextMandant.class, top());
	}

	/** Die Reiter nach Rechten und Lizenz; Wechsel des Buchungskreises. */
	@Test
	void c2Auswahl() throws Throwable {
		ContextSelect select = select("001", "0000");
		// Overwriting row 2 of this profile array changes the tabs without a new login, which
		// shows the array is read live.
		int[][] profil = dc.user.getRightsFor(dc.con, dc.user.getMandant(), dc.user.getBuckr()).getProfile();
		// Without the main licence only the administration tab appears.
		assertEquals(List.of("pnlAdministration"), reiter(select)); // nichts lizenziert
		dc.isFeatureMainLicensed = true;
		assertEquals(List.of("pnlInventargueter", "pnlInventur", "pnlAdministration", "pnlWartung"), reiter(select));
		int[] rechte = profil[2];
		profil[2] = new int[] { 0, 0, 0, 0, 0 }; // im Buchungskreis kein Recht; Offline-Erfassung und Mandant-Admin bleiben
		assertEquals(List.of("pnlInventur", "pnlAdministration", "pnlWartung"), reiter(select));
		// Restores the original rights and licence flag so that later tests see the session as it
		// was.
		profil[2] = rechte;
		dc.isFeatureMainLicensed = false;

		// A second buchungskreis 0001 is saved and its key typed into the selection's data, and
		// the IHAUS action then switches the session to it.
		Buchungskreis werk = new Buchungskreis();
		werk.setMandant("001");
		werk.setBuckr("0001");
		werk.setBezeichnung("Werk 1");
		werk.setInvnumformatclass(GenericPattern10.class.getName());
		sp().getMandantenService().saveBuchungskreis(dc.user.getUser(), werk);
		select.dtaMan.pKey.haushalt.fromExternalString("0001");
		act(select, "IHAUS");
		assertEquals("0001", dc.user.getBuckr().getBuckr());
	}

	/** Mandant sperren und entsperren, Journal, Protokollierungsstufe, Benutzerinformation. */
	@Test
	void c15Wartung() throws Throwable {
		ContextSelect select = select("001", "0000");
		// MSPE opens the lock dialog and SSVE saves it, so the lock is recorded under ADMIN; MESP
		// then removes it.
		act(select, "MSPE");
		act(top(), "SSVE");
		assertEquals("ADMIN", sp().getMandantenService().getSperre(dc.user.getMandant()).getUserid());
		act(select, "MESP");
		assertNull(sp().getMandantenService().getSperre(dc.user.getMandant()));

		// A journal row is inserted directly by SQL so that the journal context has a known first
		// row.
		sp().getSqlBean().get().executeUpdate("insert into journal (mandant, haushalt, zeitstempel, userid, tac, opc, rc, msg, hasdetail)"
				+ " values (?, ?, ?, ?, ?, ?, ?, ?, ?)", "001", " ", "20260101120000000", "ADMIN", "MENPUT", "IWRT", 0, "Einheit angelegt", false);
		act(select, "JOURN");
		ContextJournal journal = top();
		assertEquals("Einheit angelegt", journal.model.getRowValue(0).data.msg.toString().trim());
		act(journal, "UP");

		dc.clientProperties.setProperty("spring.profiles.active", "fat"); // wie KaiClient.main
		// Level 300 set on the selection's field must reach B2Protocol when LOGL runs.
		select.logLevelClient.setContent(300);
		act(select, "LOGL");
		assertEquals(300, B2Protocol.getLogLevel());

		// USRE opens the user information text, and SSVE stores it as the Sperrtext of the tenant
		// info.
		act(select, "USRE");
		ContextSperrtext info = top();
		info.text = "Bitte abmelden";
		act(info, "SSVE");
		assertEquals("Bitte abmelden", sp().getMandantenService().getInfo().getSperrtext());
	}

	/** Die Reiter, die PanelSelect für die Auswahl anlegt. */
	private static List<String> reiter(ContextSelect select) throws Exception {
		// Creating PanelSelect builds the tabs into select.tabbedPanel as a side effect; the
		// instance itself is not kept.
		new PanelSelect(select);
		List<String> result = new ArrayList<>();
		// The tab count comes from the JTabbedPane that is the panel's first component, while the
		// names come from the panel's getTabNameAt.
		for (int i = 0; i < ((JTabbedPane) select.tabbedPanel.getComponent(0)).getTabCount(); i++)
			result.add(select.tabbedPanel.getTabNameAt(i));
		return result;
	}
}
