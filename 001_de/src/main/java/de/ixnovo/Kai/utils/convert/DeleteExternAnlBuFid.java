/*
 * Turns free item definitions of kategorie Extern with retriever Anlagenbuchhaltung into Werte2
 * items whose formula calls anlbu with the item name. Each row read is updated in place through
 * its full five-column key. Any error is logged and rethrown, and the result set is closed in
 * every case.
 */
package de.ixnovo.Kai.utils.convert;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.halloServer.AbstractSql;

import java.sql.ResultSet;

public class DeleteExternAnlBuFid
{
	public static void execute(AbstractSql sql) throws Exception
	{
		ResultSet	rs= sql.executeQuery("select mandant, haushalt, haupttyp, untertyp, name from freeitemsdef where kategorie=? and retriever=?", new Object[] {"Extern", "Anlagenbuchhaltung"});
		
		try
		{
			while (rs.next())
			{
				String	mandant= rs.getString(1);
				String	haushalt= rs.getString(2);
				String	haupttyp= rs.getString(3);
				String	untertyp= rs.getString(4);
				String	name= rs.getString(5);
				
				String	kategorie= "Werte2";
				// trim drops the blanks around the name, so a stored name of 'Wert  ' becomes
				// anlbu("Wert").
				String	formel= "anlbu(\"" + name.trim() + "\")";
				
				// The where clause uses the untrimmed name as read, so it matches the row exactly.
				sql.executeUpdate("update freeitemsdef set kategorie=?, formel=?, retriever='' where mandant=? and haushalt=? and haupttyp=? and untertyp=? and name=?", new Object[] {kategorie, formel, mandant, haushalt, haupttyp, untertyp, name});
			}
		}
		catch (Exception ee)
		{
			B2Protocol.getInstance().printError(ee);
			throw ee;
		}
		finally
		{
			sql.close(rs);
		}
	}
}
