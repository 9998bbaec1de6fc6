/*
 * Logs as severe each inventar number the query finds in more than one haushalt of the same
 * mandant, leaving out numbers from 9800000000 to 9999999999; no data is changed, and a failure is
 * logged and rethrown.
 */
package de.ixnovo.Kai.utils.convert;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.halloServer.AbstractSql;

import java.sql.ResultSet;

public class CheckDuplicateInventar {
	public static void execute(AbstractSql sql) throws Exception {
		try {
			// Although written as a left join, the condition on i2.nummer is unknown for unmatched
			// rows, so only numbers with a partner in another haushalt remain; the range test
			// compares strings.
			ResultSet rs = sql.executeQuery(
					"select distinct(i1.haushalt), i1.mandant, i1.nummer " +
					"from inventar i1 " +
					"left join inventar i2 on i1.mandant=i2.mandant and i1.nummer=i2.nummer " +
					"and i1.haushalt<>i2.haushalt " +
					"where not (i1.nummer>='9800000000' and i1.nummer<='9999999999') " +
					"and not (i2.nummer>='9800000000' and i2.nummer<='9999999999') " +
					"order by i1.mandant, i1.nummer, i1.haushalt", null);
			try {
				while(rs.next()) {
					String haushalt = rs.getString(1);
					String mandant = rs.getString(2);
					String nummer = rs.getString(3);
					B2Protocol.getInstance().severe("Inventarnummer doppelt vergeben: [" + mandant + "][" + haushalt + "][" + nummer + "]");
				}
			} finally {
				sql.close(rs);
			}
		} catch (Exception e) {
			B2Protocol.getInstance().severe("Fehler bei der Datenbank-Konvertierung [CheckDuplicateInventar]: " + e.getMessage());
			throw e;
		}
	}
}
