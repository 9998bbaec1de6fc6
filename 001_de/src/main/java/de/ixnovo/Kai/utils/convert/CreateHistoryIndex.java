/*
 * Creates three indexes: one on inventar keyed by mandant and nummer, and one each on hisdetail
 * and historie keyed by mandant, haushalt, nummer and a descending timestamp. Each statement has
 * its own try block, so a failing statement is logged as severe and the next one still runs. No
 * exception reaches the caller.
 */
package de.ixnovo.Kai.utils.convert;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.halloServer.AbstractSql;

public class CreateHistoryIndex
{	
	public static void execute(AbstractSql sql) throws Exception
	{
		try
		{
			sql.executeUpdate("CREATE INDEX inventar_maninv ON inventar (mandant, nummer)", null);
		}
		catch (Exception ee) 
		{
			B2Protocol.getInstance().severe("Index inventar_maninv kann nicht erzeugt werden: " + ee.getMessage());
		}
		
		try
		{
			// lfdnr follows zeitstempel in descending order, so detail rows that share a timestamp
			// are indexed highest lfdnr first.
			sql.executeUpdate("CREATE INDEX idx_hisdetail on hisdetail (mandant,haushalt,nummer,zeitstempel,lfdnr desc)", null);
		}
		catch (Exception ee) 
		{
			B2Protocol.getInstance().severe("Index idx_hisdetail kann nicht erzeugt werden: " + ee.getMessage());
		}
		
		try
		{
			sql.executeUpdate("CREATE INDEX idx_history on historie (mandant,haushalt,nummer,zeitstempel desc)", null);
		}
		catch (Exception ee) 
		{
			B2Protocol.getInstance().severe("Index idx_history kann nicht erzeugt werden: " + ee.getMessage());
		}
	}
}
