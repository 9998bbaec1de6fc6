/*
 * Checks the start-up work of ServiceProviderImpl.postProcessing by first undoing its effects and
 * then running it again. A field definition of a new Anlagen-Tableau gets a custom label, and the
 * stored global parameters are set to null. After postProcessing the test polls until the
 * parameters are written again and expects the original label back. The service and the SQL bean
 * come from the shared Spring context.
 */
package de.ixnovo.Kai.server.services;

import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.fasterxml.jackson.databind.JsonNode;

import de.ixnovo.Kai.server.KaiSQLBean;
import de.ixnovo.Kai.server.RestTestBase;

import java.sql.ResultSet;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Die Arbeit beim Start (ServiceProviderImpl.postProcessing): die Anlagen-Tableaus werden an
 * die Definitionen der Anwendung angeglichen, die globalen Parameter geschrieben.
 */
class ServiceProviderImplTest extends RestTestBase {

	@Autowired
	private ServiceProviderImpl serviceProvider;

	@Autowired
	private KaiSQLBean sqlBean;

	@Test
	void startUpWorkUpdatesTableausAndGlobalParameters() throws Exception {
		long bid = mandant("P01");
		long atid = call(postJson("/api/anlagentableaus/saveAnlTab", "{\"mandant\":\"P01\",\"buckr\":\"0000\",\"tabname\":\"DLG\",\"bezeichnung\":\"Dialog\","
				+ "\"applid\":\"sap3\",\"applmode\":\"Dialog\",\"version\":0}")).get("id").asLong();
		// The fourth field definition, index 3, is picked by position, and its original label is
		// kept for the final assertion.
		JsonNode feld = call(get("/api/anlagentableaus/getAnlTabFeldDefs").param("bid", "" + bid).param("atid", "" + atid)).get(3);
		String bezeichnung = feld.get("bezeichnung").asText();
		// The label is swapped by text replacement in the JSON; a label with characters that JSON
		// escapes would not match, and nothing would change.
		call(postJson("/api/anlagentableaus/saveAnlTabFeldDef", feld.toString().replace("\"bezeichnung\":\"" + bezeichnung + "\"", "\"bezeichnung\":\"Eigene\"")));
		sqlBean.get().executeUpdate("update btfsystem set globalparams=?", (Object) null);

		serviceProvider.postProcessing();
		// Up to 50 polls 200 ms apart, about ten seconds, allow the parameters to be written after
		// postProcessing returns.
		for (int i = 0; i < 50 && globalParams() == null; i++)
			Thread.sleep(200);
		assertTrue(globalParams().contains("fotos"));
		assertEquals(bezeichnung, call(get("/api/anlagentableaus/getAnlTabFeldDefs").param("bid", "" + bid).param("atid", "" + atid)).get(3).get("bezeichnung").asText());
	}

	/**
	 * Returns globalparams of the first btfsystem row; the result of next is not checked, so an
	 * empty table makes getString throw, and the result set is closed in finally either way.
	 */
	private String globalParams() throws Exception {
		ResultSet rs = sqlBean.get().executeQuery("select globalparams from btfsystem");
		try {
			rs.next();
			return rs.getString(1);
		} finally {
			sqlBean.get().close(rs);
		}
	}
}
