package de.ixnovo.Kai.utils.convert;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.halloServer.AbstractSql;

import java.sql.ResultSet;

public class AdjustAdministratorProfile {
	public static void execute(AbstractSql sql) throws Exception {
		try {
			String userid, profil;
			ResultSet rs1 = sql.executeQuery("select userid, profil from benutzer", null);
			while (rs1.next()) {
				userid = rs1.getString(1);
				profil = rs1.getString(2);
				// Only profiles whose last character is "1" change; e.g. "A1" becomes "A2". A null
				// profil is skipped.
				if (profil != null && profil.endsWith("1")) {
					profil = profil.substring(0, profil.length() - 1) + "2";
					sql.executeUpdate("update benutzer set profil=? where userid=?", new Object[] { profil, userid });
				}
			}
			// Skipped when an exception is thrown, since the close is not
			// in a finally block.
			sql.close(rs1);
		} catch (Exception e) {
			B2Protocol.getInstance().severe("Fehler bei der Datenbank-Konvertierung [AdjustAdminstratorProfile]: " + e.getMessage());
			B2Protocol.getInstance().printError(e);
			throw e;
		}
	}
}
