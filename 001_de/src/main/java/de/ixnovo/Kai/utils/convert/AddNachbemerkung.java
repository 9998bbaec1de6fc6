/*
 * Adds a nachbemerkung varchar(100) column to ergebnisliste; any failure is logged as severe and
 * swallowed, with a message assuming the column already exists.
 */
package de.ixnovo.Kai.utils.convert;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.halloServer.AbstractSql;

public class AddNachbemerkung {
	public static void execute(AbstractSql sql) {
		try {
			sql.executeUpdate("ALTER TABLE ergebnisliste add nachbemerkung varchar(100)", null);
		} catch (Exception e) {
			B2Protocol.getInstance().severe(e.getMessage());
			B2Protocol.getInstance().severe("Feld nachbemerkung bereits vorhanden.");
		}
	}
}
