/*
 * Creates indexes on mandant plus nummer for inventartmp and zaehlliste. The two statements are
 * tried independently, so a failure on the first still lets the second run. Each failure is logged
 * as severe and swallowed.
 */
package de.ixnovo.Kai.utils.convert;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.halloServer.AbstractSql;

public class CreateInventurIndex
{
	public static void execute(AbstractSql sql) throws Exception
	{
		try
		{
			sql.executeUpdate("CREATE INDEX inventartmp_maninv ON inventartmp (mandant, nummer)", null);
		}
		catch (Exception ee) 
		{
			B2Protocol.getInstance().severe("Index inventartmp_maninv kann nicht erzeugt werden: " + ee.getMessage());
		}
		
		try
		{
			sql.executeUpdate("CREATE INDEX zaehlliste_maninv on zaehlliste (mandant,nummer)", null);
		}
		catch (Exception ee) 
		{
			B2Protocol.getInstance().severe("Index zaehlliste_maninv kann nicht erzeugt werden: " + ee.getMessage());
		}
	}
}
