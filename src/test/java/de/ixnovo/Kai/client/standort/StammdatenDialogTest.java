/*
 * Drives the master-data dialogs of the headless client through KaiClientTestContext, started once
 * per class in a temporary directory and shared by all three tests. Each test opens a dialog with
 * stammdaten(select("001", "0000"), ...), fills its screen fields, fires action codes through act
 * and then checks the dialog's own data, the window status text or what the server services return
 * for the same user and company unit. All tests share one database, so records written by one test
 * remain visible to the tests after it.
 */
package de.ixnovo.Kai.client.standort;

import static de.ixnovo.Kai.testsupport.KaiClientTestContext.*;
import static org.junit.jupiter.api.Assertions.*;

import de.ixnovo.Kai.client.mengeneinheiten.ContextMengenEinheit;
import de.ixnovo.Kai.client.tabellen.ContextTabellen;
import de.ixnovo.Kai.client.tabellen.TabellenViewDaten;
import de.ixnovo.Kai.data.DtaGebaeude;
import de.ixnovo.Kai.pojo.MengenEinheit;
import de.ixnovo.Kai.testsupport.KaiClientTestContext;

import java.nio.file.Path;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Stammdaten-Dialoge der Auswahl im Client ohne Bildschirm, am Beispiel der Standorte mit ihren
 * Infos (Tabellen).
 */
class StammdatenDialogTest {

	@TempDir
	static Path dir;

	@BeforeAll
	static void start() throws Throwable {
		// Starts the shared client context once for the whole class.
		KaiClientTestContext.start(dir);
	}

	@AfterAll
	static void stop() throws Exception {
		KaiClientTestContext.stop();
	}

	@Test
	void standortAnlegenUndInfoEintragen() throws Throwable {
		// Opens the location dialog for company 001, unit 0000; the generic return is taken as
		// ContextStandort.
		ContextStandort standort = stammdaten(select("001", "0000"), "Standorte");
		standort.dtaGebaeude.pKey.gebaeude.setContent("G1");
		standort.dtaGebaeude.data.bezeichnung.setContent("Hauptgebäude");
		// IWRT stores building G1, and firstKey then takes it back from the sorted tableValues,
		// which is keyed by the building record.
		act(standort, "IWRT");
		DtaGebaeude g1 = standort.tableValues.firstKey();
		// GO moves into the building, so the floor fields and the next IWRT create E0 beneath G1.
		act(standort, "GO", g1);
		standort.dtaEtage.pKey.etage.setContent("E0");
		standort.dtaEtage.data.bezeichnung.setContent("Erdgeschoss");
		act(standort, "IWRT");

		// Floors hang under tableValues.get(g1); the content is trimmed because the field may
		// carry padding.
		assertEquals("E0", standort.tableValues.get(g1).firstKey().pKey.etage.getContent().trim());
		// The joined list must be exactly "G1|E0", so any second location on the server would
		// lengthen the string and fail the check.
		assertEquals("G1|E0", sp().getStandortService().getAllStandorte2(dc.user.getUser(), dc.user.getBuckr(), false).stream()
				.map(s -> s.getStandort1() + "|" + s.getStandort2()).collect(Collectors.joining(",")));

		// gedruckt wird nur auf Liegenschafts- oder Gebäudeebene; für eine Etage bleibt es beim Hinweis
		act(standort, "GO", standort.tableValues.get(g1).firstKey());
		// With a floor selected, DRUC only sets a status hint built from the company's label for
		// the building level, and top() stays the location dialog.
		act(standort, "DRUC");
		assertEquals("Drucken nur auf " + standort.dtaMandant.data.bezeichnungGebaeude.getContent().trim() + "-Ebene möglich.", window.getStatusText());
		assertSame(standort, top());
		// Back on the building, GTB opens the info tables of G1.
		act(standort, "GO", g1);

		act(standort, "GTB");
		// top() hands back whatever dialog is now on top, here the tables dialog.
		ContextTabellen tabellen = top();
		act(tabellen, "!neu");
		// Key and text are set directly on the context between !neu and !speichern.
		tabellen.key = "GEB";
		tabellen.daten = "Gebäude-Infos";
		act(tabellen, "!speichern");
		// Joins the first row's key and text with a space; with no rows both sides become empty
		// and the string is just " ".
		assertEquals("GEB Gebäude-Infos", tabellen.model.rowValues().stream().map(TabellenViewDaten::getKey).findFirst().orElse("") + " "
				+ tabellen.model.rowValues().stream().map(TabellenViewDaten::getDaten).findFirst().orElse(""));
	}

	@Test
	void leererSchluesselWirdAbgewiesen() throws Throwable {
		// Only a description is filled, so the key of the unit stays blank.
		ContextMengenEinheit men = stammdaten(select("001", "0000"), "Mengeneinheiten");
		men.editItem.data.bezeichnung.setContent("ohne Einheit");
		act(men, "IWRT");
		assertEquals("Schlüssel unvollständig.", window.getStatusText());
		// Besides the status text, the server must hold no unit with a blank key.
		assertTrue(sp().getMengenEinheitService().getAllMengeneinheiten(dc.user.getUser(), dc.user.getBuckr(), false).stream()
				.noneMatch(m -> m.getEinheit().isBlank()));
	}

	@Test
	void geaenderteMengeneinheitLiefertDerService() throws Throwable {
		ContextMengenEinheit men = stammdaten(select("001", "0000"), "Mengeneinheiten");
		men.editItem.pKey.einheit.setContent("KG");
		men.editItem.data.bezeichnung.setContent("Kilo");
		act(men, "IWRT");
		assertEquals("Kilo", bezeichnung("KG"));
		// orElseThrow fails the test if the stored KG unit did not show up in the dialog's values.
		act(men, "GO", men.values.values().stream().filter(m -> m.pKey.einheit.getContent().trim().equals("KG")).findFirst().orElseThrow());
		// IMOD switches the selected unit to editing before the description changes; IUPD saves
		// it.
		act(men, "IMOD");
		men.editItem.data.bezeichnung.setContent("Kilogramm");
		act(men, "IUPD");
		assertEquals("Kilogramm", bezeichnung("KG"));
	}

	/**
	 * Joins the descriptions of all units whose key equals einheit, so a missing unit gives "" and
	 * a duplicate would give "Kilo,Kilo".
	 */
	private static String bezeichnung(String einheit) throws Exception {
		return sp().getMengenEinheitService().getAllMengeneinheiten(dc.user.getUser(), dc.user.getBuckr(), false).stream()
				.filter(m -> m.getEinheit().equals(einheit)).map(MengenEinheit::getBezeichnung).collect(Collectors.joining(","));
	}
}
