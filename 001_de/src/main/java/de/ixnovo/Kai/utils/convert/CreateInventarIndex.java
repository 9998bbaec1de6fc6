/*
 * Creates the inventar_zaehl index on inventar over mandant, haushalt, abinummer and the location
 * columns gebaeude, etage and raum. A failure is only logged as severe and is never rethrown.
 */
package de.ixnovo.Kai.utils.convert;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.halloServer.AbstractSql;

public class CreateInventarIndex
{	
	public static void execute(AbstractSql sql) throws Exception
	{
		try
		{
			sql.executeUpdate("create index inventar_zaehl on inventar (mandant, haushalt, abinummer, gebaeude, etage, raum)", null);
		}
		catch (Exception ee) 
		{
			B2Protocol.getInstance().severe("Index inventar_zaehl kann nicht erzeugt werden: " + ee.getMessage());
		}
		
	}
}
