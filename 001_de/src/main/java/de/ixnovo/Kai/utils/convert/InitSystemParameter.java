/*
 * Inserts seven settings into btfparameter under the padded group KAI, for log and dump
 * directories, password rules, failed logins and hidden times. Each row stores the value of the
 * system property with the same name, the default used when it is unset, a type label and an
 * integer. All inserts share one try block, so the first failing insert skips every later one. The
 * exception is logged and not rethrown.
 */
package de.ixnovo.Kai.utils.convert;

import de.ixnovo.Basics.B2Convert;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.halloServer.AbstractSql;

public class InitSystemParameter
{
	public static void execute(AbstractSql sql) throws Exception
	{
		// Trage die System-Properties in die Datenbank.
		try
		{
			// The insert names no columns, so the seven values must follow btfparameter's column
			// order: group, parameter name, description, current value, default, type label and
			// integer.
			sql.executeUpdate("INSERT INTO btfparameter VALUES(?,?,?,?,?,?,?)", new Object[]
			{
				B2Convert.fill("KAI", 4),
				B2Convert.fill("LogDir", 50),
				"Zielverzeichnis für Server-Wartungspakete",
				System.getProperty("LogDir","../logs"),
				"../logs",
				"Text",
				255
			});
			
			sql.executeUpdate("INSERT INTO btfparameter VALUES(?,?,?,?,?,?,?)", new Object[]
			{
				B2Convert.fill("KAI", 4),
				B2Convert.fill("DumpDir", 50),
				"Zielverzeichnis für Server-Wartungspakete",
				System.getProperty("DumpDir","../dump"),
				"../dump",
				"Text",
				255
			});
			
			sql.executeUpdate("INSERT INTO btfparameter VALUES(?,?,?,?,?,?,?)", new Object[]
			{
				B2Convert.fill("KAI", 4),
				B2Convert.fill("pwdstrong", 50),
				"Sichere Passwörter",
				System.getProperty("pwdstrong","false"),
				"false",
				"Schalter",
				1
			});
			
			// Property values are stored as the strings given, so -Dpwdexpire=abc is written as
			// abc even though the type label is Zahlen.
			sql.executeUpdate("INSERT INTO btfparameter VALUES(?,?,?,?,?,?,?)", new Object[]
			{
				B2Convert.fill("KAI", 4),
				B2Convert.fill("pwdexpire", 50),
				"Gültigkeitsdauer von Passwörtern",
				System.getProperty("pwdexpire","0"),
				"0",
				"Zahlen",
				4
			});
			
			sql.executeUpdate("INSERT INTO btfparameter VALUES(?,?,?,?,?,?,?)", new Object[]
			{
				B2Convert.fill("KAI", 4),
				B2Convert.fill("pwdminlen", 50),
				"Mindestlänge von Passwörtern",
				System.getProperty("pwdminlen","0"),
				"0",
				"Zahlen",
				1
			});
			
			sql.executeUpdate("INSERT INTO btfparameter VALUES(?,?,?,?,?,?,?)", new Object[]
			{
				B2Convert.fill("KAI", 4),
				B2Convert.fill("maxfaultlogin", 50),
				"Maximale Anzahl fehlerhafter Anmeldungen",
				System.getProperty("maxfaultlogin","0"),
				"0",
				"Zahlen",
				1
			});
			
			sql.executeUpdate("INSERT INTO btfparameter VALUES(?,?,?,?,?,?,?)", new Object[]
			{
				B2Convert.fill("KAI", 4),
				B2Convert.fill("hideTimes", 50),
				"Uhrzeit-Angaben (Historie, Inventur) unterdrücken",
				System.getProperty("hideTimes","false"),
				"false",
				"Schalter",
				1
			});
		}
		catch (Exception e)
		{
			// Only logged here, so the caller sees no exception even when some parameters were
			// never inserted.
			B2Protocol.getInstance().printError(e);
		}
	}
}
