/*
 * Saves a Rubrik through the REST API, then polls the journal table until an entry for that
 * Mandant with tac RBKPUT appears. User, tac, opc and message are joined with spaces into one line
 * for comparison.
 */
package de.ixnovo.Kai.server.services.journalService;

import static org.junit.jupiter.api.Assertions.*;

import de.ixnovo.Kai.server.KaiSQLBean;
import de.ixnovo.Kai.server.RestTestBase;

import java.sql.ResultSet;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Änderungen an Stammdaten stehen mit Benutzer und Vorgang im Journal.
 */
class JournalServiceImplTest extends RestTestBase {

	@Autowired
	private KaiSQLBean sqlBean;

	@Test
	void changesAreJournaled() throws Exception {
		mandant("J01");
		call(postJson("/api/rubriken/saveRubrik", "{\"mandant\":\"J01\",\"buckr\":\"0000\",\"rubrik\":\"JR\",\"bezeichnung\":\"Journal\",\"pos\":1,\"bewegung\":true,\"aenderbar\":true,\"fsichtbar\":\"\"}"));
		String eintrag = null;
		// Up to 50 tries, 200 ms apart, because the entry may be written after the save request
		// returns.
		for (int i = 0; i < 50 && eintrag == null; i++) {
			ResultSet rs = sqlBean.get().executeQuery("select userid, tac, opc, msg from journal where mandant=? and tac=?", "J01", "RBKPUT");
			try {
				if (rs.next())
					eintrag = rs.getString(1).trim() + " " + rs.getString(2).trim() + " " + rs.getString(3).trim() + " " + rs.getString(4).trim();
			} finally {
				sqlBean.get().close(rs);
			}
			// The test pauses only while no entry has been found.
			Thread.sleep(eintrag == null ? 200 : 0);
		}
		assertEquals("ADMIN RBKPUT IWRT Rubrik \"JR\" hinzugefügt.", eintrag);
	}
}
