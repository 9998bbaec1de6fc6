/*
 * Rebuilds layoutdef so that its primary key is (userid, mandant, haushalt, layout), with all four
 * columns NOT NULL. The rows are copied to tmplayoutdef, layoutdef is dropped and recreated with
 * the same column list, the rows are copied back, and the temporary table is dropped. These steps
 * depend on each other and must keep this order. On DB2 the unique index is recreated afterwards.
 * Any failure is logged and rethrown, and the tables stay as the last successful statement left
 * them.
 */
package de.ixnovo.Kai.utils.convert;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.halloServer.AbstractSql;

public class ExtendLayoutDefPKey
{
	public static void execute(AbstractSql sql) throws Exception
	{
		try
		{
			// Rows without a mandant must go first, because the copy into tmplayoutdef declares
			// mandant NOT NULL and the insert would fail on them.
			sql.executeUpdate("DELETE FROM layoutdef where mandant is null", null);
			sql.executeUpdate("CREATE TABLE tmplayoutdef (userid char(8) not null, mandant char(3) not null, haushalt char(4) not null, layout char(8) not null, name varchar(50), pagebreaklevel int, level0 varchar(50), level1 varchar(50), level2 varchar(50), level3 varchar(50), level4 varchar(50), level5 varchar(50), level6 varchar(50), level7 varchar(50), freeitems varchar(255), freeitems2 varchar(255), freeitems3 varchar(255), hisfelder1 varchar(255), hisfelder2 varchar(255), hisfelder3 varchar(255), PRIMARY KEY (userid, mandant, haushalt, layout))", null);
			sql.executeUpdate("INSERT INTO tmplayoutdef select userid, mandant, haushalt, layout, name, pagebreaklevel, level0, level1, level2, level3, level4, level5, level6, level7, freeitems, freeitems2, freeitems3, hisfelder1, hisfelder2, hisfelder3 from layoutdef", null);
			sql.executeUpdate("DROP TABLE layoutdef", null);
			sql.executeUpdate("CREATE TABLE layoutdef (userid char(8) not null, mandant char(3) not null, haushalt char(4) not null, layout char(8) not null, name varchar(50), pagebreaklevel int, level0 varchar(50), level1 varchar(50), level2 varchar(50), level3 varchar(50), level4 varchar(50), level5 varchar(50), level6 varchar(50), level7 varchar(50), freeitems varchar(255), freeitems2 varchar(255), freeitems3 varchar(255), hisfelder1 varchar(255), hisfelder2 varchar(255), hisfelder3 varchar(255), PRIMARY KEY (userid, mandant, haushalt, layout))", null);
			// select * works here only because tmplayoutdef was created with exactly the same
			// columns in the same order as the new layoutdef.
			sql.executeUpdate("INSERT INTO layoutdef select * from tmplayoutdef", null);
			sql.executeUpdate("DROP TABLE tmplayoutdef", null);

			// The database type string must equal "DB2" exactly; on any other type no index
			// statement runs.
			if (sql.getDataBaseType().equals("DB2"))
			{
				// für DB2
				sql.executeUpdate("DROP INDEX layoutdef_idx ON layoutdef", null);
				sql.executeUpdate("CREATE UNIQUE INDEX layoutdef_idx ON layoutdef (userid, mandant, haushalt, layout)", null);
			}
		}
		catch (Exception ee)
		{
			B2Protocol.getInstance().printError(ee);
			throw ee;
		}
	}
}
