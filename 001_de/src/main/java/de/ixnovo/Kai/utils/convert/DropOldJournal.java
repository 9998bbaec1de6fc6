/*
 * Drops the journal and journaldetail tables independently of each other. A severe log entry is
 * written only after a drop succeeds. A failing drop, for example of a table that does not exist,
 * is silently ignored.
 */
package de.ixnovo.Kai.utils.convert;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.halloServer.AbstractSql;

public class DropOldJournal
{
	/**
	 * Entferne die alten journal und die journaldetail Tabellen
	 */
	public static void execute(AbstractSql sql) throws Exception
	{
		try
		{
			sql.executeUpdate("DROP TABLE journal", null);
			B2Protocol.getInstance().severe("Alte Tabelle journal gelöscht.");
		}
		catch (Exception e)
		{
		}
		
		try
		{
			sql.executeUpdate("DROP TABLE journaldetail", null);
			B2Protocol.getInstance().severe("Alte Tabelle journaldetail gelöscht.");
		}
		catch (Exception e)
		{
		}

	}
}
