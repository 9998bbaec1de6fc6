/*
 * Compresses every base table in schema APP of a Derby database by calling
 * SYSCS_UTIL.SYSCS_COMPRESS_TABLE on each one. It first checks that the connection reports the
 * type "Derby"; for any other type it returns at once without starting the timer. main lets the
 * same run be started from a database path.
 */
package de.ixnovo.Kai.utils.convert;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.halloServer.AbstractSql;
import de.ixnovo.halloServer.Derby;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;

/**
 * Shrinks the tables of a Derby database
 * 
 *
 */
public class ShrinkDerbyDB {
    
    public static void execute (final AbstractSql sql) throws Exception {
        
        if (!sql.getDataBaseType().equals("Derby"))
            return;
        
        // Start Timer
        B2Protocol.startTimer(0, "ShrinkDerbyDB");
        try {
            // Tabellen im Schema APP komprimieren
            Connection con = sql.getConnection();
            DatabaseMetaData dmd = sql.getDatabaseMetaData();
            // Null catalog, schema and name patterns list the tables of all schemas; the APP check
            // below narrows them down.
            ResultSet rsDBTables = dmd.getTables(null, null, null, new String[] { "TABLE" });
            try {
                while (rsDBTables.next()) {
                    String schema = rsDBTables.getString(2);
                    if (schema.equals("APP")) {
                        String tableName = rsDBTables.getString(3);
                        B2Protocol.protocol(0, "Shrink table " + tableName);
                        CallableStatement cs = con.prepareCall("CALL SYSCS_UTIL.SYSCS_COMPRESS_TABLE(?, ?, ?)");
                        cs.setString(1, schema);
                        cs.setString(2, tableName);
                        // A non-zero third argument asks Derby to compress sequentially, which
                        // uses less memory and disk at the cost of speed.
                        cs.setShort(3, (short) 1);
                        cs.execute();
                    }
                }
            } finally {
                rsDBTables.close();
                // Both the metadata connection and the working connection are handed back to sql,
                // even when a compress call fails.
                sql.releaseConnection(dmd.getConnection());
                sql.releaseConnection(con);
            }
        } finally {
            // Stop Timer
            B2Protocol.stopTimer(0, "ShrinkDerbyDB");
        }
    }
    
    /**
     * Standalone entry point that runs the compression against the Derby database path given as
     * the first argument.
     */
    public static void main(String[] argv) throws Exception {
        // The first argument goes straight to Derby.getInstance. Without an argument, this throws
        // ArrayIndexOutOfBoundsException.
        AbstractSql sql = Derby.getInstance(argv[0]);
        ShrinkDerbyDB.execute(sql);
    }

}
