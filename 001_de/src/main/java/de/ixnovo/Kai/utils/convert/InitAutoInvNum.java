/*
 * Writes 1 into autoinvnum of every mandanten row when the createWithoutNum property is absent or
 * exactly "true", and 0 otherwise. Database errors are logged and rethrown. A SecurityException
 * from reading the property is logged by both catches and then swallowed.
 */
package de.ixnovo.Kai.utils.convert;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.halloServer.AbstractSql;

/**
 * Setzt das mandantenweise Flag autoinvnum aus dem System-Property "createWithoutNum".
 */
public class InitAutoInvNum
{
	public static void execute(AbstractSql sql) throws Exception
	{
		try
		{
			try
			{
				sql.executeUpdate("update mandanten set autoinvnum=?", new Object[] {System.getProperty("createWithoutNum", "true").equals("true")? 1:0});
			}
			catch (Exception ee)
			{
				B2Protocol.getInstance().printError(ee);
				throw ee;
			}
		}
		catch (SecurityException ee)
		{
			B2Protocol.getInstance().info(ee.getMessage());
		}
	}
}
