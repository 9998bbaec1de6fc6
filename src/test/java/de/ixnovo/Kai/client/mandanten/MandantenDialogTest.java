/*
 * Tests the mandant list of the selection. It creates mandant 300 and checks its license status,
 * copies it to 301, prints the list into a preview window and checks the delete locks. All tests
 * share the query context pushed in BeforeAll, and its selectedValue carries over between them, so
 * each test sets the selection before it acts.
 */
package de.ixnovo.Kai.client.mandanten;

import static de.ixnovo.Kai.testsupport.KaiClientTestContext.*;
import static org.junit.jupiter.api.Assertions.*;

import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.shared.enumeration.ManBuckrMode;
import de.ixnovo.Kai.testsupport.KaiClientTestContext;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.Collectors;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Die Mandantenliste der Auswahl mit ihren Dialogen (Mandant, Buchungskreis, Kopie) im Client
 * ohne Bildschirm.
 */
class MandantenDialogTest {

	@TempDir
	static Path dir;
	static ContextMandantenQry qry;
	/**
	 * Holds the status text right after the query opened. BeforeAll clears the text first, so any
	 * message here comes from opening the query.
	 */
	static String geoeffnet;

	@BeforeAll
	static void start() throws Throwable {
		KaiClientTestContext.start(dir);
		select("001", "0000");
		window.setStatusText("");
		qry = push(new ContextMandantenQry());
		geoeffnet = window.getStatusText();
	}

	@AfterAll
	static void stop() throws Exception {
		KaiClientTestContext.stop();
	}

	@Test
	void anlegenLizenzstatusUndKopieren() throws Throwable {
		assertEquals("", geoeffnet); // die Lizenz des Servers ist gelesen
		act(qry, "!insertMandant");
		ContextMandant neu = top();
		neu.editValue.setMandant("300");
		neu.editValue.setBezeichnung("Mandant 300");
		act(neu, "!insert");

		assertSame(qry, top());
		// The model mixes Mandant and Buchungskreis rows, so each lookup filters by type first.
		Mandant m300 = (Mandant) qry.model.rowValues().stream().filter(o -> o instanceof Mandant && ((Mandant) o).getMandant().equals("300"))
				.findFirst().orElseThrow();
		assertTrue(qry.model.rowValues().stream().anyMatch(o -> o instanceof Buchungskreis && ((Buchungskreis) o).getMandant().equals("300")));
		assertEquals("nicht lizenziert", ctx.getBean(CtrlMandantenQry.class).getLizenzText(qry, m300));

		qry.selectedValue = m300;
		act(qry, "!selectionChanged");
		act(qry, "!copyMandant");
		ContextMandantCopy copy = top();
		copy.targetMandant.setMandant("301");
		act(copy, "!copy");

		assertSame(qry, top());
		// The copy must give 301 exactly one Buchungskreis, 0000; if there were more, the joined
		// string would list them.
		assertEquals("0000", sp().getMandantenService().getAllBuchungskreise(dc.user.getUser(), ManBuckrMode.ADMIN).stream()
				.filter(b -> b.getMandant().equals("301")).map(Buchungskreis::getBuckr).collect(Collectors.joining(",")));
	}

	/** Der Druck der Mandantenliste öffnet das Vorschaufenster mit ihren Seiten. */
	@Test
	void druckInDerVorschau() throws Throwable {
		// Cleared because another test may have left a selection in the shared query.
		qry.selectedValue = null;
		act(qry, "!print");
		// Waiting on an empty task on the event dispatch thread lets the events queued by the
		// print action run first. That way the preview frame is showing before it is searched.
		SwingUtilities.invokeAndWait(() -> {
		});
		Frame vorschau = Arrays.stream(Frame.getFrames()).filter(f -> f.isShowing() && "Mandanten".equals(f.getTitle())).findFirst().orElseThrow();
		assertTrue(labels(vorschau).contains("Seite 1 von 1"), labels(vorschau));
		vorschau.dispose();
	}

	private static String labels(Container c) {
		StringBuilder sb = new StringBuilder();
		for (Component k : c.getComponents())
			sb.append(k instanceof JLabel ? ((JLabel) k).getText() + "|" : k instanceof Container ? labels((Container) k) : "");
		return sb.toString();
	}

	/** Der aktive Mandant und Buchungskreis "0000" sind nicht zu löschen. */
	@Test
	void loeschenGesperrt() throws Throwable {
		qry.selectedValue = (Mandant) qry.model.rowValues().stream().filter(o -> o instanceof Mandant && ((Mandant) o).getMandant().equals("001"))
				.findFirst().orElseThrow();
		act(qry, "!deleteMandant");
		assertSame(qry, top());
		assertEquals("Der aktive Mandant kann nicht gelöscht werden.", window.getStatusText());

		qry.selectedValue = (Buchungskreis) qry.model.rowValues().stream().filter(o -> o instanceof Buchungskreis).findFirst().orElseThrow();
		act(qry, "!selectionChanged");
		// The first Buchungskreis row in the model is selected, and deleting it must be disabled.
		assertFalse(qry.isBtnDeleteBuckrEnabled);
	}
}
