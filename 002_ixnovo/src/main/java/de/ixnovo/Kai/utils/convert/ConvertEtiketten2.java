/*
 * Adds two fixed pseudo layouts to every client: "@Datei" for file output and "@Zebra" for the
 * Zebra printer, each with one "Standard" label description. Every size, margin, count and gap is
 * 0, orientation is "H" and veraenderbar is 0. The whole client list is read before any insert
 * runs.
 */
package de.ixnovo.Kai.utils.convert;

import de.ixnovo.halloServer.AbstractSql;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class ConvertEtiketten2 {

	/**
	 * Collects each client once through GROUP BY and closes the result set in finally, so no
	 * cursor is open while execute writes.
	 */
	private static List<String> getAllMandanten(AbstractSql sql) throws Exception {
		List<String> mandantenList = new ArrayList<String>();

		String mandant;
		ResultSet rs = sql.executeQuery("SELECT mandant from mandanten group by (mandant)", null);
		try {
			while (rs.next()) {
				mandant = rs.getString("mandant");
				mandantenList.add(mandant);
			}
		} finally {
			sql.close(rs);
		}
		return mandantenList;
	}

	public static void execute(AbstractSql sql) throws Exception {
		List<String> mandanten = getAllMandanten(sql);
		// An empty mandanten table means nothing is inserted. The @Datei description sets
		// invetikett and raumetikett to 1 and 1, the @Zebra description to 1 and 0.
		for (String actMandant : mandanten) {
			sql.executeUpdate("insert into paplayout (mandant, haushalt, paplayout, bezeichnung, papierbreite, papierhoehe, papierausrichtung, papierrandoben, papierrandunten, papierrandlinks, papierrandrechts, anzahlspalten, anzahlzeilen, etikettenzeilenabstand, etikettenspaltenabstand, veraenderbar) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", new Object[]{actMandant, "0000", "@Datei", "Dateiausgabe", 0, 0, "H", 0, 0, 0, 0, 0, 0, 0, 0, 0});
			sql.executeUpdate("insert into etibesch (mandant, haushalt, paplayout, etibesch, bezeichnung, invetikett, raumetikett, veraenderbar) VALUES(?, ?, ?, ?, ?, ?, ?, ?)", new Object[]{actMandant, "0000", "@Datei", "Standard", "Dateiausgabe", 1, 1, 0});
			sql.executeUpdate("insert into paplayout (mandant, haushalt, paplayout, bezeichnung, papierbreite, papierhoehe, papierausrichtung, papierrandoben, papierrandunten, papierrandlinks, papierrandrechts, anzahlspalten, anzahlzeilen, etikettenzeilenabstand, etikettenspaltenabstand, veraenderbar) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", new Object[]{actMandant, "0000", "@Zebra", "Zebra-Drucker", 0, 0, "H", 0, 0, 0, 0, 0, 0, 0, 0, 0});
			sql.executeUpdate("insert into etibesch (mandant, haushalt, paplayout, etibesch, bezeichnung, invetikett, raumetikett, veraenderbar) VALUES(?, ?, ?, ?, ?, ?, ?, ?)", new Object[]{actMandant, "0000", "@Zebra", "Standard", "Zebra-Drucker", 1, 0, 0});
		}
	}

}
