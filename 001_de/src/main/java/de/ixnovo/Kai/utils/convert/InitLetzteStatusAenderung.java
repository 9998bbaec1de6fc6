/*
 * For each inventory item with hisdetail rows whose feldname is kzAbgang, copies a timestamp and
 * the historie userid into inventar's datumstatusaenderung and useridstatusaenderung. The
 * timestamp written is the first eight characters of the latest such timestamp. Errors are logged
 * and rethrown, and the timer is always stopped.
 */
package de.ixnovo.Kai.utils.convert;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.halloServer.AbstractSql;

import java.sql.ResultSet;
import java.util.logging.Level;

/**
 * Setze die letzte Statusänderung in den Inventarsätzen,
 * die abgegangen sind.
 * 
 * Sie wird aus den Historiendaten übernommen.
 */
public class InitLetzteStatusAenderung
{
	public static void execute(AbstractSql sql) throws Exception
	{
		B2Protocol.getInstance().startTimer(Level.SEVERE, "InitLetzteStatusAenderung");
		
		try
		{
			// Because h.userid is in the group by, one item can yield several rows, one per user.
			// Ordering by ts ascending makes the latest one update last and win: with user A at ts
			// 1 and user B at ts 2, A is written first and B overwrites it.
			ResultSet	rs= sql.executeQuery("select hd.mandant,hd.haushalt,hd.nummer,h.userid,max(hd.zeitstempel) as ts from hisdetail hd left join historie h on hd.mandant=h.mandant and hd.haushalt=h.haushalt and hd.nummer=h.nummer and hd.zeitstempel=h.zeitstempel where hd.feldname='kzAbgang' group by hd.mandant,hd.haushalt,hd.nummer,h.userid order by hd.mandant,hd.haushalt,hd.nummer,ts", null);
			
			try
			{
				while (rs.next())
				{
					String	m= rs.getString(1);
					String	h= rs.getString(2);
					String	n= rs.getString(3);
					String	u= rs.getString(4);
					String	z= rs.getString(5);
					
					// u is null when the left join found no matching historie row; such rows are
					// skipped.
					if (u!=null && z!=null)
					{
						int		r= sql.executeUpdate
								(
									"update inventar set datumstatusaenderung=?, useridstatusaenderung=? where mandant=? and haushalt=? and nummer=?",
									new Object[] {z.substring(0, 8), u, m, h, n}
								);
						
						// An update that hits no inventar row is only logged, and the loop
						// continues.
						if (r==0)
							B2Protocol.getInstance().severe("Kein Inventar für Änderungsatz " + m + "|" + h + "|" + n + " gefunden.");
					}
				}
			}
			finally
			{
				sql.close(rs);
			}
		}
		catch (Exception ee)
		{
			B2Protocol.getInstance().printError(ee);
			throw ee;
		}
		finally
		{
			B2Protocol.getInstance().stopTimer(Level.SEVERE, "InitLetzteStatusAenderung");
		}
	}
}
