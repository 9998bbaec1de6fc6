/*
 * Replaces the primary key of each user table in the current MSSql schema with a bigint identity
 * column named id. The old key columns are kept as a unique constraint and a clustered index.
 * Tables are listed from sys.tables and changed one by one through AbstractSql metadata helpers
 * and ALTER statements, with a timer per table inside an overall timer. Other database types
 * return at once.
 */
package de.ixnovo.Kai.utils.convert;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.halloServer.AbstractSql;

import java.sql.ResultSet;
import java.util.List;

public class ConvertPrimaryKeys {


    public static void execute(AbstractSql sql) throws Exception {
        if (!sql.getDataBaseType().equals("MSSql"))
            return;

        B2Protocol.startTimer(0, "ConvertPrimaryKeys");
        try {
            String schema = sql.getSchema();
            String catalog = sql.getCatalog();
            // alle Benutzer-Tabellen holen
            ResultSet rsTables = sql.executeQuery("SELECT T.name as TableName " +
                    "FROM sys.tables AS T " +
                    "INNER JOIN sys.schemas AS S ON S.schema_id = T.schema_id " +
                    "LEFT JOIN sys.extended_properties AS EP ON EP.major_id = T.[object_id] " +
                    "WHERE S.name=? and T.is_ms_shipped = 0 AND (EP.class_desc IS NULL OR (EP.class_desc <> 'OBJECT_OR_COLUMN' OR EP.name <> 'microsoft_database_tools_support'))", new Object[]{schema});
            try {
                while (rsTables.next()) {
                    String tableName = rsTables.getString("TableName");
                    // Tabelle verarbeiten
                    String pkName = sql.getPrimaryKeyName(catalog, schema, tableName);
                    // Tables without a primary key are left alone.
                    if (pkName != null) {
                        List<String> pkKeyNames = sql.getPrimaryKeyColumns(catalog, schema, tableName);
                        // A single-column auto-increment key counts as already converted, so a
                        // table handled by an earlier run, whose key is now id, is skipped;
                        // composite keys are always converted.
                        if (pkKeyNames.size() == 1) {
                            String isAutoIncrement = sql.getColumnAttribute(catalog, schema, tableName, pkKeyNames.get(0), "IS_AUTOINCREMENT");
                            if (isAutoIncrement.equals("YES"))
                                continue;
                        }
                        B2Protocol.startTimer(0, "  Tabelle: " + tableName);
                        try {
                            // Constraint droppen
                            B2Protocol.getInstance().severe("    Drop Constraint " + pkName);
                            // The old constraint must go first because a table holds only one
                            // primary key, and this frees its columns for the clustered index
                            // created at the end.
                            sql.executeUpdate("ALTER TABLE " + tableName + " DROP CONSTRAINT " + pkName, null);

                            // Identity-Spalte "id" hinzufuegen
                            B2Protocol.getInstance().severe("    Add Identity Column");
                            // IDENTITY(1,1) also numbers the existing rows from 1 in steps of 1,
                            // so the column can be declared the key straight away.
                            sql.executeUpdate("ALTER TABLE " + tableName + " ADD id bigint IDENTITY(1,1)", null);

                            // Identity-Spalte als NONCLUSTERED PRIMARY KEY
                            B2Protocol.getInstance().severe("    Add Primary Key");
                            // NONCLUSTERED leaves the table's single clustered-index slot for the
                            // old key columns.
                            sql.executeUpdate("ALTER TABLE " + tableName + " ADD PRIMARY KEY NONCLUSTERED(id)", null);

                            StringBuffer sb = new StringBuffer();
                            // Joins the key columns with commas, e.g. mandant and nummer give
                            // mandant,nummer; the length check keeps an empty list from deleting
                            // out of an empty buffer.
                            for (String pkKeyName : pkKeyNames)
                                sb.append(pkKeyName).append(",");
                            if (sb.length() > 0)
                                sb.delete(sb.length() - 1, sb.length());

                            // Old Primary Key as Unique + Constraint
                            B2Protocol.getInstance().severe("    Create Unique Constraint " + tableName + "_UCON");
                            // The unique constraint preserves the old key's uniqueness now that
                            // the primary key is on id.
                            sql.executeUpdate(" ALTER TABLE " + tableName + " ADD CONSTRAINT " + tableName + "_UCON UNIQUE(" + sb.toString() + ")", null);

                            // Old Primary Key as Clustered Index
                            B2Protocol.getInstance().severe("    Create Clustered Index " + tableName + "_CIDX");
                            // The clustered index sets the physical row order by the old key
                            // columns.
                            sql.executeUpdate(" CREATE CLUSTERED INDEX " + tableName + "_CIDX ON " + tableName + " (" + sb.toString() + ")", null);
                        } finally {
                            B2Protocol.stopTimer(0, "  Tabelle: " + tableName);
                        }
                    }
                }
            } finally {
                sql.close(rsTables);
            }
        } finally {
            B2Protocol.stopTimer(0, "ConvertPrimaryKeys");
        }
    }
}
