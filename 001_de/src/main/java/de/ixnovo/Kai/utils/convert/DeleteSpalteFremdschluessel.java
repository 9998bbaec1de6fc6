/*
 * Drops the fremdschluessel column from inventar. Any failure is logged as severe with a message
 * saying the column is absent, and it is not rethrown.
 */
package de.ixnovo.Kai.utils.convert;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.halloServer.AbstractSql;

public class DeleteSpalteFremdschluessel
{
	public static void execute(AbstractSql sql) throws Exception
	{
		try
		{
			sql.executeUpdate("ALTER TABLE inventar DROP COLUMN fremdschluessel", null);
		}
		catch (Exception ee)
		{
			B2Protocol.getInstance().severe("Spalte fremdschluessel nicht vorhanden.");
		}
	}
}
