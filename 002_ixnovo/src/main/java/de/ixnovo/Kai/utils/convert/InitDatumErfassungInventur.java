/*
 * Fills the last-inventory and data-entry dates of inventory records from the history table.
 * First, two maps are built with keys made from mandant, haushalt and nummer, each passed through
 * B2Convert.fill to lengths 3, 4 and 30. One map holds the earliest history timestamp per record;
 * the other holds the latest timestamp whose text contains "(Inventur". The inventory rows outside
 * the 98…99 nummer range are then walked and looked up in both maps. Rows with at least one date
 * are updated through a JDBC batch while auto-commit is off.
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
 * Finds and sets initial date values from history
 * for date last inventory and date data entry
 * 
 *
 */
public class InitDatumErfassungInventur {

    public static void execute(AbstractSql sql) throws Exception {

        B2Protocol.startTimer(0, "InitDatumErfassungInventur");
        try {
            ResultSet rs;
            // how many records?
            int totalCount = 0;
            // The bounds are "98" filled to 30 with blanks and "99" filled to 30 with '9', and
            // numbers between them are excluded. The same condition is repeated in the main query,
            // so the count only serves the progress log.
            rs = sql.executeQuery("select count(*) from inventar where not (nummer>=? and nummer<=?)",
                    new Object[] { B2Convert.fill("98", 30, ' '), B2Convert.fill("99", 30, '9') });
            try {
                if (rs.next()) {
                    totalCount = rs.getInt(1);
                }
            } finally {
                sql.close(rs);
            }
            B2Protocol.protocol(0, "Anzahl Inventare: " + totalCount);
            // Hash für Erfassungszeitpunkt
            Map<String, String> datumErfassungMap = new HashMap<String, String>();
            ResultSet rsHis = sql.executeQuery("select mandant, haushalt, nummer, min(zeitstempel) from historie group by mandant, haushalt, nummer", null);
            try {
                while(rsHis.next()) {
                    // Only the first eight characters of the timestamp are kept, which is the date
                    // part when the string starts with yyyyMMdd. A timestamp shorter than eight
                    // characters throws StringIndexOutOfBoundsException and aborts the run.
                    datumErfassungMap.put(B2Convert.fill(rsHis.getString(1), 3) + B2Convert.fill(rsHis.getString(2), 4) + B2Convert.fill(rsHis.getString(3), 30), rsHis.getString(4).substring(0,8));
                }
            } finally {
                sql.close(rsHis);
            }
            B2Protocol.protocol(0, "Anzahl Erfassungszeitpunkte: " + datumErfassungMap.size());
            // Hash für letzte Inventur
            Map<String, String> datumLetzteInventurMap = new HashMap<String, String>();
            // Only entries whose text1 contains "(Inventur" count, and the latest one per record
            // wins.
            rsHis = sql.executeQuery("select mandant, haushalt, nummer, max(zeitstempel) from historie where text1 like '%(Inventur%' group by mandant, haushalt, nummer", null);
            try {
                while(rsHis.next()) {
                    datumLetzteInventurMap.put(B2Convert.fill(rsHis.getString(1), 3) + B2Convert.fill(rsHis.getString(2), 4) + B2Convert.fill(rsHis.getString(3), 30), rsHis.getString(4).substring(0,8));
                }
            } finally {
                sql.close(rsHis);
            }
            B2Protocol.protocol(0, "Anzahl Inventurzeitpunkte: " + datumLetzteInventurMap.size());
            
            int processed = 0;
            int statementCount = 0;
            // Batching needs the raw JDBC connection. Auto-commit is switched off so that each
            // executed batch is committed explicitly; the finally block below turns it back on.
            Connection con = sql.getConnection();
            con.setAutoCommit(false);

            PreparedStatement statement = con.prepareStatement(
                            "update inventar set datumletzteinvent=?, datumerfassung=? " +
                            "where mandant=? and haushalt=? and nummer=?");
            rs = sql.executeQuery("select mandant, haushalt, nummer from inventar where not (nummer>=? and nummer<=?)",
                    new Object[] { B2Convert.fill("98", 30, ' '), B2Convert.fill("99", 30, '9') });
            try {
                while (rs.next()) {
                    String mandant = B2Convert.fill(rs.getString(1), 3);
                    String haushalt = B2Convert.fill(rs.getString(2), 4);
                    String nummer = B2Convert.fill(rs.getString(3), 30);
                    // The key is built with the same fill lengths as the map keys, so a lookup
                    // only hits when the padding matches exactly.
                    String datumerfassung = datumErfassungMap.get(mandant + haushalt + nummer);
                    String datumletzteinvent = datumLetzteInventurMap.get(mandant + haushalt + nummer);
                    // Records with neither date are skipped. If only one date is found, the other
                    // parameter is passed as null.
                    if(datumerfassung != null || datumletzteinvent != null) {
                        sql.setInParm(statement, new Object[] {datumletzteinvent, datumerfassung, mandant, haushalt, nummer });
                        statement.addBatch();
                        // Every 100 queued updates, the batch is executed and committed. For
                        // example, 250 matching records run as 100 and 100 here, then 50 after the
                        // loop.
                        if(++statementCount >= 100) {
                            try {
                                int[] results = statement.executeBatch();
                                // Each update should hit exactly one row. Any other count,
                                // including SUCCESS_NO_INFO (-2) from some drivers, is logged with
                                // its index within this batch, not within the whole run.
                                for(int i=0; i<results.length; i++)
                                    if(results[i] != 1)
                                        B2Protocol.protocol("Datensatz " + i + " wurde nicht aktualisiert.");
                                con.commit();
                            } catch(BatchUpdateException be) {
                                B2Protocol.protocol(100, be.toString());
                                // The chained exceptions hold the driver's individual causes and
                                // are logged one by one. The commit is skipped, so whatever was
                                // applied stays in the open transaction until the next commit.
                                SQLException sqle = be.getNextException();
                                while(sqle != null) {
                                    B2Protocol.protocol(sqle.getMessage());
                                    sqle = sqle.getNextException();
                                }
                                B2Protocol.getInstance().error(be);
                            }
                            // The batch is cleared and the counter reset whether or not it failed,
                            // so failed statements are never retried.
                            statement.clearBatch();
                            statementCount = 0;
                        }
                    }
                    processed++;
                    // Every walked record is counted, matched or not, so the progress count runs
                    // up to totalCount.
                    if((processed%1000) == 0)
                        B2Protocol.protocol(0, "" + processed + "/" + totalCount);
                }
                // Flushes and commits the remaining fewer than 100 statements after the loop.
                try {
                    int[] results = statement.executeBatch();
                    for(int i=0; i<results.length; i++)
                        if(results[i] != 1)
                            B2Protocol.protocol("Datensatz " + i + " wurde nicht aktualisiert.");
                    con.commit();
                } catch(BatchUpdateException be) {
                    B2Protocol.protocol(100, be.toString());
                    SQLException sqle = be.getNextException();
                    while(sqle != null) {
                        B2Protocol.protocol(sqle.getMessage());
                        sqle = sqle.getNextException();
                    }
                    B2Protocol.getInstance().error(be);
                }
            } finally {
                sql.close(rs);
                // Under the JDBC rules, switching auto-commit back on also commits any transaction
                // still open.
                con.setAutoCommit(true);
            }
            
        } catch (Exception e) {
            B2Protocol.getInstance().error(e);
            // The failure is logged and rethrown so the caller sees it; the timer is stopped in
            // either case.
            throw e;
        } finally {
            B2Protocol.stopTimer(0, "InitDatumErfassungInventur");
        }

    }

}
