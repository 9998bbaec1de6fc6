/*
 * Fills datumerfassung and datumletzteinvent of inventar rows from historie. Two grouped queries
 * load maps keyed by mandant, haushalt and nummer: the first holds the earliest timestamp per
 * item, the second the latest timestamp whose text1 contains "(Inventur". Each value is cut to
 * eight characters. A pass over inventar then looks up each row in both maps and queues an update
 * in a JDBC batch. The batch is flushed and committed every 100 statements and once more at the
 * end. Rows whose nummer lies between the bounds built from "98" and "99" are excluded from both
 * the count and the update.
 */
package de.ixnovo.Kai.utils.convert;

import de.ixnovo.Basics.B2Convert;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.halloServer.AbstractSql;

import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Initialisiere datumErfassung und datumLetzteInventur.
 */
public class InitDatumErfassungInventur 
{
	public static void execute(AbstractSql sql) throws Exception
	{
		// The timer is stopped in the outer finally block, so it also ends when the conversion
		// fails.
		B2Protocol.startTimer(0, "InitDatumErfassungInventur");
		
		try
		{
			// totalCount serves only the progress log; it stays 0 if the count query returns no
			// row.
			int		totalCount= 0;
			
			// Lese die Anzahl aller Inventare
			ResultSet	rs= sql.executeQuery("select count(*) from inventar where not (nummer>=? and nummer<=?)", new Object[]
					{
						B2Convert.fill("98", 30, ' '),
						B2Convert.fill("99", 30, '9')
					});
			
	    	try
	    	{
				if (rs.next())
					totalCount= rs.getInt(1);
	    	}
			finally
			{
				sql.close(rs);
			}
			
			B2Protocol.getInstance().severe("Anzahl Inventare: " + totalCount);
			
			// Lese nun alle Erfassungszeitpunkte
			Map<String,String>	datumErfassungMap= new HashMap<String,String>();
			
			// Lese die Erfassungsdaten
			ResultSet rsHis= sql.executeQuery("select mandant, haushalt, nummer, min(zeitstempel) from historie group by mandant, haushalt, nummer", null);
			
			try
			{
				while (rsHis.next())
				{
					// Each key part goes through B2Convert.fill with widths 3, 4 and 30, the same
					// calls the update loop uses, so both sides build identical keys.
					datumErfassungMap.put
					(
						B2Convert.fill(rsHis.getString(1), 3)
						+
						B2Convert.fill(rsHis.getString(2), 4)
						+
						B2Convert.fill(rsHis.getString(3), 30)
						,
						rsHis.getString(4).substring(0,8)
					);
				}
			}
			finally
			{
				sql.close(rsHis);
			}
			
			B2Protocol.getInstance().severe("Anzahl Erfassungszeitpunkte: " + datumErfassungMap.size());

			// Lese die Zeitpunkte der Inventur
			Map<String,String>	datumLetzteInventurMap= new HashMap<String,String>();
			
			// An item without any "(Inventur" history row gets no entry here, so datumletzteinvent
			// is passed as null whenever its Erfassung date is found.
			rsHis= sql.executeQuery("select mandant, haushalt, nummer, max(zeitstempel) from historie where text1 like '%(Inventur%' group by mandant, haushalt, nummer", null);
			
			try
			{
				while (rsHis.next())
				{
					datumLetzteInventurMap.put
					(
						B2Convert.fill(rsHis.getString(1), 3)
						+
						B2Convert.fill(rsHis.getString(2), 4)
						+
						B2Convert.fill(rsHis.getString(3), 30)
						,
						rsHis.getString(4).substring(0,8)
					);
				}
			}
			finally
			{
				sql.close(rsHis);
			}
			
			B2Protocol.getInstance().severe("Anzahl Inventurzeitpunkte: " + datumLetzteInventurMap.size());
			
			// Schreibmodus
			int					processed= 0;
	        int 				statementCount= 0;
	        
	        Connection			con= sql.getConnection();
	        // With auto-commit off on the connection shared with sql, each batch commits as one
	        // unit. The inner finally turns auto-commit back on.
	        con.setAutoCommit(false);
	        PreparedStatement	statement= con.prepareStatement("update inventar set datumletzteinvent=?, datumerfassung=? where mandant=? and haushalt=? and nummer=?");
	        
	        rs= sql.executeQuery("select mandant, haushalt, nummer from inventar where not (nummer>=? and nummer<=?)", new Object[]
					{
						B2Convert.fill("98", 30, ' '),
						B2Convert.fill("99", 30, '9')
					});

	        try
	        {
	        	while (rs.next())
	        	{
	        		String	mandant= B2Convert.fill(rs.getString(1), 3);
	        		String	haushalt= B2Convert.fill(rs.getString(2), 4);
	        		String	nummer= B2Convert.fill(rs.getString(3), 30);
	        		
	        		String	datumerfassung= datumErfassungMap.get(mandant + haushalt + nummer); 
	        		String	datumletzteinvent= datumLetzteInventurMap.get(mandant + haushalt + nummer); 
	        		
	        		// Rows with neither date queue nothing, but they still count toward processed.
	        		if (datumerfassung!=null || datumletzteinvent!=null)
	        		{
						// The parameter order follows the placeholders, with datumletzteinvent
						// first and datumerfassung second.
						sql.setInParm(statement, new Object[] {datumletzteinvent, datumerfassung, mandant, haushalt, nummer});
						
						statement.addBatch();
	                    
						// Wegschreiben des Batches
	                    if (++statementCount>=100) 
	                    {
							try
							{
				                int[]	results= statement.executeBatch();
					            
				    			// Each update should hit exactly one row. Any other count,
				    			// including a driver's SUCCESS_NO_INFO, only produces a warning. i
				    			// is the position within the batch, not an inventory number.
				    			for (int i=0; i<results.length; i++)
				    				if (results[i]!=1)
				    					B2Protocol.getInstance().warning("Datensatz " + i + " wurde nicht aktualisiert.");
				    			
				                con.commit();
							}
							catch (BatchUpdateException be)
							{
					            // A failed batch is logged together with its chain of next
					            // exceptions and is then dropped: commit is skipped, and
					            // processing continues.
					            B2Protocol.getInstance().warning(be.toString());
					            
					            SQLException	sqle= be.getNextException();
					            
					            while (sqle!=null)
					            {
					                B2Protocol.getInstance().warning(sqle.getMessage());
					                sqle= sqle.getNextException();
					            }
					            
					            B2Protocol.getInstance().printError(be);
					        }

	                    	// clearBatch runs whether or not executeBatch failed, so failed
	                    	// statements are never retried.
	                    	statement.clearBatch();
	                    	statementCount= 0;
	                    }
	        		}
	        		
	        		++processed;

					// Progress is logged every 1000 rows read, e.g. "3000/12000".
					if ((processed % 1000) == 0) 
					{
						B2Protocol.getInstance().severe(processed + "/" + totalCount);
					}
	        	}
	        	
        		try
        		{
	                // This final flush sends the fewer than 100 statements still queued, and it
	                // runs even when nothing is queued.
	                int[]	results= statement.executeBatch();
		            
	    			for (int i=0; i<results.length; i++)
	    				if (results[i]!=1)
	    					B2Protocol.getInstance().warning("Datensatz " + i + " wurde nicht aktualisiert.");
	    			
	                con.commit();
        		}
        		catch (BatchUpdateException be)
        		{
		            B2Protocol.getInstance().warning(be.toString());
		            
		            SQLException	sqle= be.getNextException();
		            
		            while (sqle!=null)
		            {
		                B2Protocol.getInstance().warning(sqle.getMessage());
		                sqle= sqle.getNextException();
		            }
		            
		            B2Protocol.getInstance().printError(be);
		        }
	        }
	        finally
	        {
	        	sql.close(rs);
	        	// The connection comes from sql, so it is returned to auto-commit even when the
	        	// loop throws.
	        	con.setAutoCommit(true);
	        }
		}
		catch (Exception ee)
		{
			B2Protocol.getInstance().printError(ee);
			throw ee;
		}
		finally
		{
			B2Protocol.stopTimer(0, "InitDatumErfassungInventur");
		}
	}
}
