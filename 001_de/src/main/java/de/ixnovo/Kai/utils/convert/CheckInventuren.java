/*
 * Finds inventories with abistamm status 4 that inventar rows still reference, and checks and
 * clears each one's leftovers. execute collects mandant;haushalt;abinummer keys and closes that
 * query before calling checkInventur per key. checkInventur runs three consistency checks in
 * order, and the first that fails logs and ends work on that inventory; only when all pass are
 * inventartmp and zaehlliste rows deleted and the inventar rows unlocked.
 */
package de.ixnovo.Kai.utils.convert;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.halloServer.AbstractSql;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class CheckInventuren {
	public static void execute(AbstractSql sql) throws Exception {
		B2Protocol.startTimer(0, "Prüfung fertige Inventuren [CheckInventuren]");
		List<String> inventuren = new ArrayList<>();
		try {
			// a.status=4 in the where clause discards inventar rows without a matching abistamm
			// row, and empty abinummer values are excluded; a NULL in any of the three columns
			// makes trim throw NullPointerException.
			ResultSet rs = sql.executeQuery("select distinct i.mandant, i.haushalt, i.abinummer from inventar i " +
					"left join abistamm a on i.mandant=a.mandant and i.haushalt=a.haushalt and i.abinummer=a.abinummer" +
					" where i.abinummer<>'' and a.status=4 group by i.mandant, i.haushalt, i.abinummer", new Object[0]);
			try {
				while (rs.next()) {
					String mandant=rs.getString(1).trim();
					String haushalt = rs.getString(2).trim();
					String abinummer = rs.getString(3).trim();
					String s = mandant + ";" + haushalt + ";" + abinummer;
					inventuren.add(s);
				}
			} finally {
				sql.close(rs);
			}
		} catch (Exception e) {
			B2Protocol.getInstance().severe("Fehler bei der Prüfung fertige Inventuren [CheckInventuren]: " + e.getMessage());
			B2Protocol.getInstance().printError(e);
			throw e;
		}

		// An exception from a check ends the loop, and stopTimer is then not reached because it is
		// not in a finally block.
		for (String s : inventuren) {
			checkInventur(sql, s);
		}
		B2Protocol.stopTimer(0, "Prüfung fertige Inventuren [CheckInventuren]");
	}
	
	private static void checkInventur(AbstractSql sql, String s) throws Exception {
		String mandant = "";
		String haushalt = "";
		String abinummer = "";
		
		// Limit -1 keeps trailing empty fields, so "001;0000;" still yields three parts.
		String[] sa = s.split(";", -1);
		
		if (sa.length < 3) {
			B2Protocol.getInstance().severe("ungültige Inventur " + s + ".");
			return;
		}
		
		mandant = sa[0];
		haushalt = sa[1];
		abinummer = sa[2];
		
		// Prüfen, ob die Historie vollständig ist
		ResultSet rs = sql.executeQuery(
				"select count(*) from ergebnisliste " +
						"where mandant=? and haushalt=? and abinummer=? and gangnr='999' " +
						"and chkignore<>'X'" +
						"and nummer not in (select nummer from historie where mandant=? and haushalt=? " +
						"and text1 like ?)" +
						"and nummer in (select nummer from inventar where mandant=?)",
				new Object[] { mandant, haushalt, abinummer, mandant, haushalt, "%" + abinummer + "%", mandant });
		// Counts gangnr '999' rows, not marked ignored, whose nummer is still in inventar but has
		// no historie row whose text1 contains the abinummer; the like pattern matches substrings,
		// so abinummer 7 also accepts text "17".
		try {
			if (rs.next()) {
				if (rs.getInt(1) > 0) {
					B2Protocol.getInstance().severe("Bei Inventur " + s + " sind die Historieneinträge nicht vollständig.");
					// Returning inside try still runs the finally close and skips all later steps,
					// so nothing is deleted or unlocked for this inventory.
					return;
				}
			}
		} finally {
			sql.close(rs);
		}
		
		// Prüfen ob die Fremdschlüsseleinträge korrekt sind
		rs = sql.executeQuery(
				"select count(*) from inventartmp i join inventarfremd f" +
						" on i.mandant=f.mandant and i.nummer=f.nummer " +
						"where i.mandant=? and i.abinummer=? and i.fremdschluessel<>f.fremdschluessel",
				new Object[] { mandant, abinummer });
		// This check and the next filter by mandant and abinummer only, not by haushalt.
		try {
			if (rs.next()) {
				if (rs.getInt(1) > 0) {
					B2Protocol.getInstance().severe("Bei Inventur " + s + " sind die Fremdschlüsseleinträge nicht korrekt.");
					return;
				}
			}
		} finally {
			sql.close(rs);
		}

		// Prüfen ob alle Fremdschlüsseleinträge vorhanden sind
		rs = sql.executeQuery(
				"select count(*) from inventartmp " +
						"where mandant=? and abinummer=? and fremdschluessel>'' and nummer not in " +
						"(select nummer from inventarfremd where mandant=?)",
				new Object[] { mandant, abinummer, mandant });
		// fremdschluessel>'' selects non-empty keys; NULL keys fail the comparison and are not
		// counted.
		try {
			if (rs.next()) {
				if (rs.getInt(1) > 0) {
					B2Protocol.getInstance().severe("Bei Inventur " + s + " sind die Fremdschlüsseleinträge nicht vollständig.");
					return;
				}
			}
		} finally {
			sql.close(rs);
		}

		// Prüfen ob noch Sätze in der temporären Inventarliste stehen
		int anzahl = 0;
		rs = sql.executeQuery("select count(*) from inventartmp where mandant=? and haushalt=? and abinummer=?", new Object[] { mandant, haushalt, abinummer });
		try {
			if (rs.next()) {
				anzahl = rs.getInt(1);
			}
		} finally {
			sql.close(rs);
		}
		// Counting first lets the log report how many rows the delete removes; with zero rows
		// nothing is deleted or logged.
		if (anzahl > 0) {
			sql.executeUpdate("delete from inventartmp where mandant=? and haushalt=? and abinummer=?", new Object[] { mandant, haushalt, abinummer });
			B2Protocol.getInstance().severe("Bei Inventur " + s + " wurde die temporäre Inventarliste gelöscht (" + anzahl + " Sätze).");
		}
		
		// Prüfen ob noch Sätze in der Zählliste stehen
		anzahl = 0;
		rs = sql.executeQuery("select count(*) from zaehlliste where mandant=? and haushalt=? and abinummer=?", new Object[] { mandant, haushalt, abinummer });
		try {
			if (rs.next()) {
				anzahl = rs.getInt(1);
			}
		} finally {
			sql.close(rs);
		}
		if (anzahl > 0) {
			sql.executeUpdate("delete from zaehlliste where mandant=? and haushalt=? and abinummer=?", new Object[] { mandant, haushalt, abinummer });
			B2Protocol.getInstance().severe("Bei Inventur " + s + " wurde die Zählliste (" + anzahl + " Sätze) gelöscht.");
		}
		
		// Noch gesperrte Inventare entsperren
		anzahl = 0;
		rs = sql.executeQuery("select count(*) from inventar where mandant=? and haushalt=? and abinummer=?", new Object[] { mandant, haushalt, abinummer });
		try {
			if (rs.next()) {
				anzahl = rs.getInt(1);
			}
		} finally {
			sql.close(rs);
		}
		if (anzahl > 0) {
			// The count above matched the same rows, so anzahl is the number of inventar rows
			// whose abinummer is reset to ''.
			sql.executeUpdate("update inventar set abinummer='' where  mandant=? and haushalt=? and abinummer=?", new Object[] { mandant, haushalt, abinummer });
			B2Protocol.getInstance().severe("Bei Inventur " + s + " wurden " + anzahl + " Inventare entsperrt.");
		}
	}
}
