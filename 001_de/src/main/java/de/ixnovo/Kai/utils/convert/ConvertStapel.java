/*
 * Adds a one-character modus column to stapel and makes it part of the primary key by rebuilding
 * the table. Rows are copied into stapel_tmp, stapel is dropped and recreated with the five-column
 * key, and the rows are copied back before stapel_tmp is dropped. Oracle column types use CHAR
 * length semantics. On DB2, stapel_idx is dropped before the rebuild and recreated after it.
 */
package de.ixnovo.Kai.utils.convert;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.halloServer.AbstractSql;

import java.sql.SQLException;

public class ConvertStapel {


    public static void execute(AbstractSql sql) throws Exception {
        // Spalte modus hinzufuegen
        if (sql.getDataBaseType().equalsIgnoreCase("ORACLE"))
            sql.executeUpdate("ALTER TABLE stapel add modus char(1 CHAR)", null);
        else
            sql.executeUpdate("ALTER TABLE stapel add modus char(1)", null);
        // Every existing row gets a blank modus because the new column is nullable while both new
        // tables declare it not null, so null values would make the copies fail.
        sql.executeUpdate("update stapel set modus=' '", null);
        if (sql.getDataBaseType().equalsIgnoreCase("ORACLE"))
            sql.executeUpdate("CREATE TABLE stapel_tmp (mandant char(3 CHAR) not null, haushalt char(4 CHAR) not null, userid char(8 CHAR) not null, modus char(1 CHAR) not null, nummer char(30 CHAR) not null, PRIMARY KEY (mandant,haushalt,userid,modus,nummer))", null);
        else
            sql.executeUpdate("CREATE TABLE stapel_tmp (mandant char(3) not null, haushalt char(4) not null, userid char(8) not null, modus char(1) not null, nummer char(30) not null, PRIMARY KEY (mandant,haushalt,userid,modus,nummer))", null);
        // The copy fails if two rows share all five key values, since stapel_tmp already carries
        // the primary key.
        sql.executeUpdate("INSERT INTO stapel_tmp(mandant, haushalt, userid, modus, nummer)  select mandant, haushalt, userid, modus, nummer from stapel", null);

        // DB2-Spezialitaet
        if (sql.getDataBaseType().equalsIgnoreCase("DB2")) {
            try {
                // A failed drop, for example when the index does not exist, is only logged so the
                // rebuild goes on.
                sql.executeUpdate("DROP INDEX stapel_idx", null);
            } catch (SQLException e) {
                B2Protocol.getInstance().severe(e.getMessage());
            }
        }

        sql.executeUpdate("DROP TABLE stapel", null);
        if (sql.getDataBaseType().equalsIgnoreCase("ORACLE"))
            sql.executeUpdate("CREATE TABLE stapel (mandant char(3 CHAR) not null, haushalt char(4 CHAR) not null, userid char(8 CHAR) not null, modus char(1 CHAR) not null, nummer char(30 CHAR) not null, PRIMARY KEY (mandant,haushalt,userid,modus,nummer))", null);
        else
            sql.executeUpdate("CREATE TABLE stapel (mandant char(3) not null, haushalt char(4) not null, userid char(8) not null, modus char(1) not null, nummer char(30) not null, PRIMARY KEY (mandant,haushalt,userid,modus,nummer))", null);

        // DB2-Spezialitaet
        if (sql.getDataBaseType().equalsIgnoreCase("DB2")) {
            sql.executeUpdate("CREATE UNIQUE INDEX stapel_idx ON stapel (mandant,haushalt,userid,modus,nummer)", null);
        }

        sql.executeUpdate("INSERT INTO stapel(mandant, haushalt, userid, modus, nummer) select mandant, haushalt, userid, modus, nummer from stapel_tmp", null);
        sql.executeUpdate("DROP TABLE stapel_tmp", null);
    }
}
