/*
 * Logs a warning for each free-item field whose definition in the base haushalt '0000' differs
 * from a same-named definition in another haushalt of the same mandant, when
 * Methods.checkHaushaltIsInherit accepts the pair. execute collects mandanten in two passes, first
 * those with extinherit=0 and then those with extinherit=1, and runs the same per-mandant check
 * for each. No data is changed, and a failure is logged and rethrown.
 */
package de.ixnovo.Kai.utils.convert;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Kai.Methods;
import de.ixnovo.halloServer.AbstractSql;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class CheckDuplicateFreeItems {
	private static void checkFreeitemsForMandant(AbstractSql sql, String mandant) throws Exception {
		// The self-join pairs the '0000' row (s) with each higher haushalt (c) of the same name
		// that differs in at least one format column; a column that is NULL on either side yields
		// unknown for its <> test and cannot trigger a match by itself.
		String sqlString = "SELECT DISTINCT s.name, s.haushalt, c.haushalt " +
				"FROM freeitemsdef s " +
				"INNER JOIN freeitemsdef c ON s.mandant = c.mandant AND s.name = c.name AND s.haushalt < c.haushalt " +
				"and (s.datatyp <> c.datatyp or s.len <> c.len or s.scale <> c.scale or s.dateformat <> c.dateformat " +
				"or s.keyformat <> c.keyformat or s.fillchar <> c.fillchar or s.alignment <> c.alignment or s.numtyp <> c.numtyp " +
				"or s.withleadingzeroes <> c.withleadingzeroes or s.withthousandseparator <> c.withthousandseparator " +
				"or s.blankwhenzeroes <> c.blankwhenzeroes or s.aufteilung <> c.aufteilung) " +
				"where s.mandant = ? and s.haushalt = '0000' " +
				"ORDER BY s.name, s.haushalt";
		
		ResultSet rs = sql.executeQuery(sqlString, new Object[] {mandant});
		try {
			while (rs.next()) {
				String name = rs.getString(1);
				String haushalt = rs.getString(2);
				String compareHaushalt = rs.getString(3);
				// Argument order is compared haushalt first and base '0000' second; pairs this
				// call rejects are skipped without a log entry.
				if (Methods.checkHaushaltIsInherit(compareHaushalt, haushalt)) {
					B2Protocol.getInstance()
							.warning("Warnung: Freifeld " + mandant + "-" + haushalt + "-" + name + " ist im Haushalt " +
									compareHaushalt
									+ " unterschiedlich definiert. Bitte korrigieren.");
				}
			}
		} finally {
			sql.close(rs);
		}
	}
	
	public static void execute(AbstractSql sql) throws Exception {
		List<String> mandanten = new ArrayList<>();
		
		try {
			ResultSet rs = sql.executeQuery("SELECT DISTINCT mandant FROM mandanten where extinherit=0", null);
			try {
				while (rs.next()) {
					mandanten.add(rs.getString(1));
				}
			} finally {
				// The mandant list is read fully and closed before the per-mandant queries run, so
				// only one result set is open at a time.
				sql.close(rs);
			}
			
			for (String mandant : mandanten) {
				checkFreeitemsForMandant(sql, mandant);
			}


			/*
			 * Einbindung echter Vererbungen
			 */
			mandanten.clear();
			rs = sql.executeQuery("SELECT DISTINCT mandant FROM mandanten where extinherit=1", null);
			try {
				while (rs.next()) {
					mandanten.add(rs.getString(1));
				}
			} finally {
				sql.close(rs);
			}
			
			for (String mandant : mandanten) {
				checkFreeitemsForMandant(sql, mandant);
			}
			
		} catch (Exception e) {
			B2Protocol.getInstance()
					.severe("Fehler bei der Datenbank-Konvertierung [ConvertDuplicateFreeItems]: " + e.getMessage());
			throw e;
		}
	}
}
