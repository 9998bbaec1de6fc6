/*
 * Registers a label type "@Hotfolder" with one "Standard" layout for every mandant, both under
 * haushalt "0000". The mandant list is read in full and closed first. Then each mandant gets one
 * etityp row followed by one etilay row. Nothing checks whether the rows already exist, and the
 * first insert that fails throws and stops the loop, so earlier mandants stay converted.
 */
package de.ixnovo.Kai.utils.convert;

import de.ixnovo.halloServer.AbstractSql;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/**
 * Konvertierung: Neuen Etikettenformat-Typ Hotfolder in Datenbank eintragen für alle Mandantenbereiche.
 */
public class ConvertEtiketten6 {
	/**
	 * With group by, each mandant is returned once; the cursor is closed before any insert runs.
	 */
	private static List<String> getAllMandanten(AbstractSql sql) throws Exception {
		ArrayList<String> mandantenList = new ArrayList<String>();
		ResultSet rs = sql.executeQuery("SELECT mandant from mandanten group by (mandant)", null);
		try {
			while(rs.next()) {
				String mandant = rs.getString("mandant");
				mandantenList.add(mandant);
			}
		} finally {
			sql.close(rs);
		}
		return mandantenList;
	}
	public static void execute(AbstractSql sql) throws Exception {
		List<String> mandanten = getAllMandanten(sql);
		for(String actMandant : mandanten) {
			// The type has no geometry: every size, margin, count and spacing is 0.
			sql.executeUpdate("insert into etityp (mandant, haushalt, etityp, bezeichnung, papierbreite, papierhoehe," +
					" papierausrichtung, " + 
					" papierrandoben, papierrandunten, papierrandlinks, papierrandrechts, " +
					" anzahlspalten, anzahlzeilen, etikettenzeilenabstand, etikettenspaltenabstand, veraenderbar) " +
					" VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", new Object[]{
				actMandant,
				"0000",
				"@Hotfolder",
				"Hotfolder",
				0, //	papierbreite
				0, //	papierhoehe
				"H", //	papierausrichtung
				0, //	papierrandoben
				0, //	papierrandunten
				0, //	papierrandlinks
				0, //	papierrandrechts
				0, //	anzahlspalten
				0, //	anzahlzeilen
				0, // etikettenzeilenabstand
				0, // etikettenspaltenabstand
				0 // veraenderbar
			});
			
			sql.executeUpdate("insert into etilay (mandant, haushalt, etityp, etilay, bezeichnung," +
				" invetikett, raumetikett, veraenderbar)" +
				" VALUES(?, ?, ?, ?, ?, ?, ?, ?)", new Object[]{
			    actMandant,
			    "0000",
				"@Hotfolder",
				"Standard",
				"Hotfolder",
				1,
				1,
				0
			});
		}
		
	}
}
