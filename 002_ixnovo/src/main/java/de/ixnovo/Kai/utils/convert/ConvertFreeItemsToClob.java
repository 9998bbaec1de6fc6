/*
 * Merges the six text columns freeitemsdata1 to freeitemsdata6 of each row into the single column
 * freeitemsdata, for the tables inventar and inventartmp. Under SQLite the parts are read from a
 * copy of the table and written back with plain UPDATEs that also set the six parts to null; the
 * columns themselves remain. For any other database an updatable cursor writes the merged text in
 * place, and after that all six part columns are dropped from both tables.
 */
package de.ixnovo.Kai.utils.convert;

import de.ixnovo.halloServer.AbstractSql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Das Feld freeitemsdata in den Inventartabellen wird jetzt als clob behandelt.
 * Alle bisherigen freeitemsdata-Spalten fallen weg.
 */
public class ConvertFreeItemsToClob {
	public static void execute(AbstractSql sql) throws Exception {
		if(sql.getDataBaseType().equals("SQLite")) {
			// bei SQLite werden die Daten in eine TMP-Tabelle kopiert, daraus
			// die Inventartabelle aktualisiert und die TMP-Tabelle wieder gedroppt
			for(String tableName : new String[]{"inventar", "inventartmp"}) {
				// Reading from the copy means the open cursor never scans the rows that the loop
				// is updating.
				sql.executeUpdate("CREATE TABLE "+tableName+"_TMP AS SELECT * FROM "+tableName, null);
				try {
					StringBuilder sb;
					ResultSet rs = sql.executeQuery(
							"select id, freeitemsdata1, freeitemsdata2, freeitemsdata3, freeitemsdata4, freeitemsdata5, freeitemsdata6 from "+tableName+"_TMP", null);
					try {
						while(rs.next()) {
							sb = new StringBuilder(1536);
							// Null parts are skipped, so a row whose six parts are all null gets
							// an empty string, not null. Column 1 is id, hence the offset i+1.
							for(int i=1; i<=6; i++) {
								String part = rs.getString(i+1);
								if(part != null) sb.append(part);
							}
							sql.executeUpdate("update "+tableName+" set freeitemsdata=?," +
									"freeitemsdata1=?, " +
									"freeitemsdata2=?, " +
								    "freeitemsdata3=?, " +
									"freeitemsdata4=?, " +
									"freeitemsdata5=?, " +
									"freeitemsdata6=? " +
									"where id=?", new Object[]{
										sb.toString(),
										null,
										null,
										null,
										null,
										null,
										null,
										rs.getLong(1)
							});
						}
					} finally {
						sql.close(rs);
					}
				} finally {
					// The copy is dropped in finally, so it is also removed when an update fails.
					sql.executeUpdate("DROP TABLE "+tableName+"_TMP", null);
				}
			}
		} else {
			Connection con = sql.getConnection();
			try {
				for(String tableName : new String[]{"inventar", "inventartmp"}) {
					PreparedStatement stmt = con.prepareStatement("select id, freeitemsdata, freeitemsdata1, freeitemsdata2, freeitemsdata3," +
							" freeitemsdata4, freeitemsdata5, freeitemsdata6 from "+tableName,
							ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
					try {
						StringBuilder sb;
						ResultSet rsInv = stmt.executeQuery();
						try {
							while(rsInv.next()) {
								sb = new StringBuilder(1536);
								for(int i=1; i<=6; i++) {
									// Here columns 1 and 2 are id and freeitemsdata, so the parts
									// start at column 3.
									String part = rsInv.getString(i+2);
									if(part != null) sb.append(part);
								}
								rsInv.updateObject("freeitemsdata", sb.toString());
								rsInv.updateRow();
							}
						} finally {
							rsInv.close();
						}
					} finally {
						stmt.close();
					}
				}
				
			} finally {
				sql.releaseConnection(con);
			}
			// Felder löschen.
			for(String tableName : new String[]{"inventar", "inventartmp"}) {
				for(int i=1; i<=6; i++) {
					sql.executeUpdate("ALTER TABLE "+tableName+" DROP COLUMN freeitemsdata"+i, null);
				}
			}
		}
	}
}
