/*
 * Creates an index on historie over mandant, haushalt, nummer and text2. A failing statement is
 * logged as severe with its message, and execute returns normally.
 */
package de.ixnovo.Kai.utils.convert;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.halloServer.AbstractSql;

public class CreateHistoryTextIndex 
{
	public static void execute(AbstractSql sql) throws Exception
	{
		try
		{
			sql.executeUpdate("CREATE INDEX idx_history_text on historie (mandant,haushalt,nummer,text2)", null);
		}
		catch (Exception ee) 
		{
			B2Protocol.getInstance().severe("Index idx_history_text kann nicht erzeugt werden: " + ee.getMessage());
		}
	}
}
