/*
 * Copies the twelve search-field columns of inventar into suchfelder in batches of 1000 rows. Each
 * query resumes after the last mandant/nummer pair copied. Rows whose nummer lies between the two
 * filled bounds are left out. The loop ends when a batch returns no row; errors are logged and
 * rethrown.
 */
package de.ixnovo.Kai.utils.convert;

import de.ixnovo.Basics.B2Convert;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.halloServer.AbstractSql;

import java.sql.ResultSet;
import java.sql.SQLException;

public class ConvertSuchfeldTable {


    public static void execute(AbstractSql sql) throws Exception {
        try {
            // A single blank is the starting cursor, so the first batch begins after the pair
            // blank/blank; the resume condition relies on each batch being ordered by mandant,
            // then nummer.
            Object mandant = " ";
            Object nummer = " ";
            while (true) {
                ResultSet rs = sql.executeQuery("select " + sql.getSelectPrefix(1000) + " mandant, nummer, suchfeld1, suchfeld2, suchfeld3, suchfeld4, suchfeld5, suchfeld6, suchfeld7, suchfeld8, suchfeld9, suchfeld10, suchfeld11, suchfeld12 from inventar where not(nummer>=? and nummer<=?) and (mandant>? or (mandant=? and nummer>?))" + sql.getSelectSuffix("mandant, nummer", 1000),
                        new Object[]{B2Convert.fill("98", 30), B2Convert.fill("99", 30, '9'), mandant, mandant, nummer});
                try {
                    if (rs.next()) {
                        do {
                            mandant = rs.getObject(1);
                            nummer = rs.getObject(2);
                            try {
                                sql.executeUpdate("insert into suchfelder (mandant, nummer, suchfeld1, suchfeld2, suchfeld3, suchfeld4, suchfeld5, suchfeld6, suchfeld7, suchfeld8, suchfeld9, suchfeld10, suchfeld11, suchfeld12) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                                        new Object[]{mandant, nummer, rs.getObject(3), rs.getObject(4), rs.getObject(5), rs.getObject(6), rs.getObject(7), rs.getObject(8), rs.getObject(9), rs.getObject(10), rs.getObject(11), rs.getObject(12), rs.getObject(13), rs.getObject(14)});
                            } catch (SQLException e) {
                                // A duplicate key is logged and the row skipped, which lets a
                                // repeated run continue; any other SQL error ends the conversion.
                                if (sql.isDuplicateKey(e))
                                    B2Protocol.getInstance().severe("Inventarnummer nicht eindeutig: " + mandant + "/" + nummer);
                                else
                                    throw e;
                            }
                        } while (rs.next());
                    } else
                        break;
                } finally {
                    // Breaking out of the loop still passes through this finally, so the last,
                    // empty result set is closed too.
                    sql.close(rs);
                }
            }
        } catch (Exception e) {
            B2Protocol.getInstance().printError(e);
            throw e;
        }
    }
}
