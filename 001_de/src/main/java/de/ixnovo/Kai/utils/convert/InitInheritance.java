package de.ixnovo.Kai.utils.convert;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.halloServer.AbstractSql;

public class InitInheritance
{
	public static void execute(AbstractSql sql) throws Exception
	{
		try
		{
			try
			{
				// The flag is inverted: weakInherit "true" or missing gives extinherit 0, any
				// other value gives 1.
				sql.executeUpdate("update mandanten set extinherit=?", new Object[] {System.getProperty("weakInherit", "true").equals("true")? 0:1});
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
