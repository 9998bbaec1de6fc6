/*
 * Copies search-field slot numbers from suchfelddef into freeitemsdef. For each definition row and
 * each non-blank refname1 to refname6, the matching freeitemsdef entry gets suchfeldnr set to the
 * slot number. Any exception is logged and swallowed, so the caller carries on.
 */
package de.ixnovo.Kai.utils.convert;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Kai.data.DtaFreeItemPKey;
import de.ixnovo.halloServer.AbstractSql;

import java.sql.ResultSet;

public class ConvertSuchfeldDef {


	static public void execute(AbstractSql sql) throws Exception {
		try {
			ResultSet rsSuch = sql.executeQuery("select * from suchfelddef", null);
			while (rsSuch.next()) {
				DtaFreeItemPKey pKey = new DtaFreeItemPKey();
				pKey.typeKey.hauptTypeKey.manHH.mandant.setContent(rsSuch.getString("mandant"));
				pKey.typeKey.hauptTypeKey.manHH.haushalt.setContent(rsSuch.getString("haushalt"));
				pKey.typeKey.hauptTypeKey.haupttyp.setContent(rsSuch.getString("haupttyp"));
				pKey.typeKey.untertyp.setContent(rsSuch.getString("untertyp"));
				for (int i=1; i<=6; i++) {
					String refName = rsSuch.getString("refname" + i);
					if (refName != null && refName.trim().length() > 0) {
						pKey.name.setContent(refName);
						// Slot i becomes text, e.g. a name in refname3 gives suchfeldnr "3"; the
						// same key object is reused, with only its name changed per slot.
						String suchfeldnr = i + "";
						sql.executeUpdate("update freeitemsdef set suchfeldnr=? where " + pKey.getWhereString(), new Object[] {suchfeldnr, pKey});
					}
				}
			}
		}
		catch (Exception e) {
			B2Protocol.getInstance().severe("Fehler bei der Datenbank-Konvertierung [ConvertSuchfeldDef]: " + e.getMessage());
			B2Protocol.getInstance().printError(e);
		}
	}
}
