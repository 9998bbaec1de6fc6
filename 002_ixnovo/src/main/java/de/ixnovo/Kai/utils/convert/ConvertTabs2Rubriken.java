/*
 * Creates five entries in table rubrik for every mandant, then remaps freeitemsdef.rubrik from the
 * old numeric tab numbers to the new rubrik keys. The mapping lives in RUBRIKEN: each row pairs an
 * old tabNr with a new key, a label, a visibility flag and a position, and the constants that
 * follow name those column indices.
 */
package de.ixnovo.Kai.utils.convert;

import de.ixnovo.halloServer.AbstractSql;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * Freifelder-Daten werden über eine Tabelle RUBRIKEN verwaltet.
 */
public class ConvertTabs2Rubriken {
	/**
	 * Keys are 8 characters and labels are padded with spaces; "TECHDAT " keeps its trailing
	 * blank. Only the last row has visibility "N" and position 0.
	 */
	private static final Object[][] RUBRIKEN = {
	    // bisher definierte Gruppen...
	    /* 0 */  {new Integer(1), "KAUFMDAT", "Kaufm. Daten                                     ", "",new Integer(10)},
	    /* 1 */  {new Integer(2), "TECHDAT ", "Techn. Daten                                     ", "",new Integer(20)},
	    /* 2 */  {new Integer(3), "ZUSATZ  ", "Zusatzdaten                                      ", "",new Integer(30)},
	    /* 3 */  {new Integer(4), "ERSTERF ", "Ersterfassung                                    ", "",new Integer(40)},
	    /* 4 */  {new Integer(9), "NICHTSIB", "nicht sichtbar                                   ", "N", new Integer(0)}
	};
	// Spaltenindizes im Rubrikenfeld
	private final static int RBK_ALTER_SCHLUESSEL = 0;
	private final static int RBK_NEUER_SCHLUESSEL = 1;
	private final static int RBK_BEMERKUNG        = 2;
	private final static int RBK_SICHTBAR         = 3;
	private final static int RBK_POS              = 4;
	
	private static List getAllMandanten(AbstractSql sql) throws Exception {
		ArrayList mandantenList = new ArrayList();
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
	private static String SQL_FREEITEMS = "UPDATE freeitemsdef set rubrik=? WHERE tabNr=? ";
	/**
	 * The update has no mandant condition, so each tabNr is remapped for all mandants at once. For
	 * example, every freeitemsdef row with tabNr 4 gets rubrik "ERSTERF ", while rows whose tabNr
	 * is not 1, 2, 3, 4 or 9 keep their value.
	 */
	private static void convertFreifelder(AbstractSql sql) throws SQLException, ParseException{
	    for (int i = 0; i < RUBRIKEN.length; i++) {
	        Object[] parms = {RUBRIKEN[i][RBK_NEUER_SCHLUESSEL],RUBRIKEN[i][RBK_ALTER_SCHLUESSEL]};
	        sql.executeUpdate(SQL_FREEITEMS, parms);
	    }
	}
	public static void execute(AbstractSql sql) throws Exception {
		List mandanten = getAllMandanten(sql);
		for(int j =0; j<mandanten.size(); j++) {
	        for (int i = 0; i < RUBRIKEN.length; i++) {
	            // Parameter order follows the placeholders after the fixed haushalt: mandant, new
	            // key, label, visibility, position.
	            Object[] parms = {mandanten.get(j),RUBRIKEN[i][RBK_NEUER_SCHLUESSEL],RUBRIKEN[i][RBK_BEMERKUNG],RUBRIKEN[i][RBK_SICHTBAR],RUBRIKEN[i][RBK_POS]};
	            sql.executeUpdate("INSERT INTO rubrik (mandant, haushalt, rubrik, bezeichnung, sichtbar, pos) VALUES(?, '0000', ?, ?, ?, ?)", parms);
	        }
		}
		// Runs once, after the rubrik rows of every mandant have been inserted, and not inside the
		// mandant loop.
		convertFreifelder(sql);
	}
}
