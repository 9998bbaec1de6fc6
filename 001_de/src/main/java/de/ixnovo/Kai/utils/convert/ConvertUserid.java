package de.ixnovo.Kai.utils.convert;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.halloServer.AbstractSql;

/**
 * Holds only static steps and no state; every step works through the AbstractSql passed in, so
 * callers need no instance.
 */
public class ConvertUserid {

	/**
	 * Runs the conversion steps in sequence through one AbstractSql. A step that throws ends the
	 * run, so the tables of the later steps are not rebuilt. sql.getDataBaseType() must return
	 * non-null, since every step calls equals on its result.
	 */
	static public void execute(AbstractSql sql) throws Exception {
		// benutzer goes first because it reads permissions to give each user one row per mandant;
		// on Oracle its joins also compare userid values before either table has been padded to 50
		// characters.
		ConvertUserid.changeBenutzer(sql);
		// permissions must follow benutzer: its final delete keeps only rows whose (mandant,
		// userid) pair exists in benutzer, which depends on the mandant values written by
		// changeBenutzer.
		ConvertUserid.changePermissions(sql);
		// The remaining five steps each touch only their own table, so their order among
		// themselves does not change the result.
		ConvertUserid.changeStapel(sql);
		ConvertUserid.changeLayoutdef(sql);
		ConvertUserid.changeHistorie(sql);
		ConvertUserid.changeZaehlliste(sql);
		ConvertUserid.changeErgebnisliste(sql);
	}
	
	/**
	 * Reduces benutzer to users that have permissions and splits each user into one row per
	 * mandant found in permissions. Step 4 then keeps a user's blank-mandant row over all others:
	 * rows ('   ','abc') and ('001','abc') end as just ('   ','abc'), while ('001','abc') and
	 * ('002','abc') with no blank row both stay. Step 4 uses NOT EXISTS on Derby and Oracle, a
	 * JOIN delete on MySql and MariaDB, and a FULL JOIN delete elsewhere; its WHERE conditions
	 * require both b1 and b2 to be present, so that FULL JOIN keeps only matched pairs, like an
	 * inner join.
	 */
	static private void changeBenutzer(AbstractSql sql) throws Exception {
		// Step 1 runs before step 2, so once the permissions rows with userid ' ' are gone, a
		// benutzer row with that userid finds no permissions and is removed in step 2. Step 2 uses
		// NOT EXISTS on Derby and Oracle and a LEFT JOIN delete elsewhere, where a null p.mandant
		// marks the rows the join left unmatched. A benutzer row with a null userid matches
		// nothing in either form and is deleted.
		try {
			// 1. Einträge mit spaces in permissions löschen
			sql.executeUpdate("DELETE from permissions WHERE userid=' '", null);
			// 2. in benutzer Einträge löschen, die nicht in permissions gefunden werden
			if (sql.getDataBaseType().equals("Derby") || sql.getDataBaseType().equals("Oracle"))
				sql.executeUpdate("DELETE FROM benutzer b " + 
						"WHERE NOT EXISTS (SELECT 1 FROM permissions p WHERE b.userid=p.userid)", null);
			else
				sql.executeUpdate("DELETE b FROM benutzer b " + 
						"LEFT JOIN permissions p ON b.userid=p.userid " + 
						"WHERE p.mandant IS NULL", null);
			
			// 3. Platz für die Anpassung des userid in Tabelle benutzer schaffen
			if (sql.getDataBaseType().equals("Oracle")) {
				// Oracle branch: lengths written with CHAR count characters, not bytes. The new
				// key (mandant, userid) allows the same userid once per mandant; permissionparent
				// is defined but not filled by this step.
				sql.executeUpdate("CREATE TABLE benutzer_tmp (" + 
						"mandant char(3 CHAR), " + 
						"userid varchar(50 CHAR), " + 
						"passwd varchar(20 CHAR), " + 
						"pwddate char(8 CHAR), " + 
						"faultylogin int, " + 
						"lastlogin char(18 CHAR), " + 
						"lastloginok int, " + 
						"name varchar(100 CHAR), " + 
						"email varchar(100 CHAR), " + 
						"permissionparent varchar(50 CHAR), " + 
						"PRIMARY KEY (mandant, userid))", null);
				// Step 2 left only users with at least one permissions row, so the LEFT JOIN gives
				// one row per permissions match, and DISTINCT folds these to one row per mandant:
				// a user with two buckr rows under 001 and one under 002 yields two rows. RPAD
				// pads userid with blanks to exactly 50 characters ('abc' becomes 'abc' plus 47
				// spaces) and cuts longer values to 50, while the join itself still compares the
				// unpadded values.
				sql.executeUpdate("INSERT INTO benutzer_tmp (mandant, userid, passwd, pwddate, faultylogin, lastlogin, lastloginok, name, email) " + 
						"SELECT DISTINCT p.mandant, RPAD(b.userid,50), b.passwd, b.pwddate, b.faultylogin, b.lastlogin, b.lastloginok, b.name, b.email " + 
						"FROM benutzer b LEFT JOIN permissions p ON b.userid=p.userid",  null);
				// From this DROP until the copy back below completes, the benutzer rows exist only
				// in benutzer_tmp.
				sql.executeUpdate("DROP TABLE benutzer",  null);
				// Recreates benutzer with the same definition as benutzer_tmp, so that the final
				// table has its own name and the new key.
				sql.executeUpdate("CREATE TABLE benutzer (" + 
						"mandant char(3 CHAR), " + 
						"userid varchar(50 CHAR), " + 
						"passwd varchar(20 CHAR), " + 
						"pwddate char(8 CHAR), " + 
						"faultylogin int, " + 
						"lastlogin char(18 CHAR), " + 
						"lastloginok int, " + 
						"name varchar(100 CHAR), " + 
						"email varchar(100 CHAR), " + 
						"permissionparent varchar(50 CHAR), " + 
						"PRIMARY KEY (mandant, userid))", null);
				// The columns are named explicitly, so permissionparent is left null in every
				// copied row.
				sql.executeUpdate("INSERT INTO benutzer (mandant, userid, passwd, pwddate, faultylogin, lastlogin, lastloginok, name, email) " + 
						"SELECT mandant, userid, passwd, pwddate, faultylogin, lastlogin, lastloginok, name, email " + 
						"FROM benutzer_tmp",  null);
				sql.executeUpdate("DROP TABLE benutzer_tmp", null);
			}
			else {
				// Used for every type other than Oracle, including Derby, MySql, MariaDB and
				// MSSql: the same columns and key without CHAR length semantics.
				sql.executeUpdate("CREATE TABLE benutzer_tmp (" + 
						"mandant char(3), " + 
						"userid varchar(50), " + 
						"passwd varchar(20), " + 
						"pwddate char(8), " + 
						"faultylogin int, " + 
						"lastlogin char(18), " + 
						"lastloginok int, " + 
						"name varchar(100), " + 
						"email varchar(100), " + 
						"permissionparent varchar(50), " + 
						"PRIMARY KEY (mandant, userid))", null);
				// Same DISTINCT per-mandant copy as on Oracle, except that userid keeps its stored
				// value without padding.
				sql.executeUpdate("INSERT INTO benutzer_tmp (mandant, userid, passwd, pwddate, faultylogin, lastlogin, lastloginok, name, email) " + 
						"SELECT DISTINCT p.mandant, b.userid, b.passwd, b.pwddate, b.faultylogin, b.lastlogin, b.lastloginok, b.name, b.email " + 
						"FROM benutzer b LEFT JOIN permissions p ON b.userid=p.userid",  null);
				// As in the Oracle branch, the rows are held only in benutzer_tmp until the copy
				// back finishes.
				sql.executeUpdate("DROP TABLE benutzer",  null);
				sql.executeUpdate("CREATE TABLE benutzer (" + 
						"mandant char(3), " + 
						"userid varchar(50), " + 
						"passwd varchar(20), " + 
						"pwddate char(8), " + 
						"faultylogin int, " + 
						"lastlogin char(18), " + 
						"lastloginok int, " + 
						"name varchar(100), " + 
						"email varchar(100), " + 
						"permissionparent varchar(50), " + 
						"PRIMARY KEY (mandant, userid))", null);
				// permissionparent again stays null; the step 4 delete that follows runs on this
				// rebuilt table and its mandant column.
				sql.executeUpdate("INSERT INTO benutzer (mandant, userid, passwd, pwddate, faultylogin, lastlogin, lastloginok, name, email) " + 
						"SELECT mandant, userid, passwd, pwddate, faultylogin, lastlogin, lastloginok, name, email " + 
						"FROM benutzer_tmp",  null);
				sql.executeUpdate("DROP TABLE benutzer_tmp", null);
			}
			
			// 4. in benutzer Einträge löschen, die einen offensichtlichen Doppeleintrag darstellen
			if (sql.getDataBaseType().equals("Derby") || sql.getDataBaseType().equals("Oracle"))
				sql.executeUpdate("DELETE from benutzer b2 " +
						"WHERE EXISTS " + 
						"(SELECT 1 FROM benutzer b1 WHERE b1.userid=b2.userid AND b1.mandant='   ') " +
						"AND b2.mandant<>'   '", null);
			else if (sql.getDataBaseType().equals("MySql") || sql.getDataBaseType().equals("MariaDB"))
				sql.executeUpdate("DELETE b2 FROM benutzer b1 JOIN benutzer b2 " +
						"ON b1.userid=b2.userid " +
						"WHERE b1.mandant='   ' and b2.mandant<>'   '", null);
			else			
				sql.executeUpdate("DELETE b2 FROM benutzer b1 FULL JOIN benutzer b2 " +
						"ON b1.userid=b2.userid " +
						"WHERE b1.mandant='   ' and b2.mandant<>'   '", null);
		}
		catch (Exception e) {
			// Logs the step name together with the database message before passing the exception
			// on.
			B2Protocol.getInstance().severe("Fehler bei der Datenbank-Konvertierung [ConvertUserid - changeBenutzer]: "+e.getMessage());
			// Rethrowing the same exception ends execute here, so changePermissions and the later
			// steps do not run after a failure in this step.
			throw e;
		}
	}
	
	/**
	 * Rebuilds permissions with userid varchar(50) and key (mandant, userid, buckr), then deletes
	 * every permissions row whose (mandant, userid) pair has no benutzer row. Continuing the
	 * example of changeBenutzer, the permissions rows for ('001','abc') are removed once step 4
	 * has dropped benutzer row ('001','abc') in favour of ('   ','abc'). The final delete uses NOT
	 * EXISTS on Derby and Oracle and a LEFT JOIN delete elsewhere; benutzer.mandant is a
	 * primary-key column, so it is null in the joined row only when no benutzer row matched.
	 */
	static private void changePermissions(AbstractSql sql) throws Exception {
		try {
			// On Oracle, userid is padded here just as in benutzer, so both tables hold the same
			// 50-character values when the final delete compares them.
			if (sql.getDataBaseType().equals("Oracle")) {
				// Twenty-eight columns; their order here must stay the same as in the recreated
				// permissions table, because the copy back uses SELECT *.
				sql.executeUpdate("CREATE TABLE permissions_tmp (" + 
						"mandant char(3 CHAR), " + 
						"userid varchar(50 CHAR), " + 
						"buckr char(4 CHAR), " + 
						"p_online int, " + 
						"p_offline int, " + 
						"p_anl int, " + 
						"p_config int, " + 
						"p_admin int, " + 
						"oe01 char(10 CHAR), " + 
						"oe02 char(10 CHAR), " + 
						"oe03 char(10 CHAR), " + 
						"oe04 char(10 CHAR), " + 
						"oe05 char(10 CHAR), " + 
						"oe06 char(10 CHAR), " + 
						"oe07 char(10 CHAR), " + 
						"oe08 char(10 CHAR), " + 
						"oe09 char(10 CHAR), " + 
						"oe10 char(10 CHAR), " + 
						"be01 char(4 CHAR), " + 
						"be02 char(4 CHAR), " + 
						"be03 char(4 CHAR), " + 
						"be04 char(4 CHAR), " + 
						"be05 char(4 CHAR), " + 
						"be06 char(4 CHAR), " + 
						"be07 char(4 CHAR), " + 
						"be08 char(4 CHAR), " + 
						"be09 char(4 CHAR), " + 
						"be10 char(4 CHAR), " + 
						"PRIMARY KEY (mandant, userid, buckr))", null);
				// The column list is explicit on both sides and only userid changes:
				// RPAD(userid,50) yields a blank-padded value of 50 characters.
				sql.executeUpdate("INSERT INTO permissions_tmp " + 
						"(mandant, userid, buckr, p_online, p_offline, p_anl, p_config, p_admin, oe01, oe02, oe03, oe04, oe05, oe06, oe07, oe08, " + 
						"oe09, oe10, be01, be02, be03, be04, be05, be06, be07, be08, be09, be10) " + 
						"SELECT mandant, RPAD(userid,50), buckr, p_online, p_offline, p_anl, p_config, p_admin, oe01, oe02, oe03, oe04, oe05, oe06, " + 
						"oe07, oe08, oe09, oe10, be01, be02, be03, be04, be05, be06, be07, be08, be09, be10 FROM permissions", null);
				// The rows exist only in permissions_tmp until the copy back completes.
				sql.executeUpdate("DROP TABLE permissions", null);
				sql.executeUpdate("CREATE TABLE permissions (" + 
						"mandant char(3 CHAR), " + 
						"userid varchar(50 CHAR), " + 
						"buckr char(4 CHAR), " + 
						"p_online int, " + 
						"p_offline int, " + 
						"p_anl int, " + 
						"p_config int, " + 
						"p_admin int, " + 
						"oe01 char(10 CHAR), " + 
						"oe02 char(10 CHAR), " + 
						"oe03 char(10 CHAR), " + 
						"oe04 char(10 CHAR), " + 
						"oe05 char(10 CHAR), " + 
						"oe06 char(10 CHAR), " + 
						"oe07 char(10 CHAR), " + 
						"oe08 char(10 CHAR), " + 
						"oe09 char(10 CHAR), " + 
						"oe10 char(10 CHAR), " + 
						"be01 char(4 CHAR), " + 
						"be02 char(4 CHAR), " + 
						"be03 char(4 CHAR), " + 
						"be04 char(4 CHAR), " + 
						"be05 char(4 CHAR), " + 
						"be06 char(4 CHAR), " + 
						"be07 char(4 CHAR), " + 
						"be08 char(4 CHAR), " + 
						"be09 char(4 CHAR), " + 
						"be10 char(4 CHAR), " + 
						"PRIMARY KEY (mandant, userid, buckr))", null);
				// INSERT with SELECT * maps columns by position, which works because
				// permissions_tmp and permissions are created with identical column lists in
				// identical order.
				sql.executeUpdate("INSERT INTO permissions select * FROM permissions_tmp", null);
				sql.executeUpdate("DROP TABLE permissions_tmp", null);
			}
			else {
				// Non-Oracle branch: the same 28 columns and key without CHAR length semantics,
				// and userid is copied unchanged.
				sql.executeUpdate("CREATE TABLE permissions_tmp (" + 
						"mandant char(3), " + 
						"userid varchar(50), " + 
						"buckr char(4), " + 
						"p_online int, " + 
						"p_offline int, " + 
						"p_anl int, " + 
						"p_config int, " + 
						"p_admin int, " + 
						"oe01 char(10), " + 
						"oe02 char(10), " + 
						"oe03 char(10), " + 
						"oe04 char(10), " + 
						"oe05 char(10), " + 
						"oe06 char(10), " + 
						"oe07 char(10), " + 
						"oe08 char(10), " + 
						"oe09 char(10), " + 
						"oe10 char(10), " + 
						"be01 char(4), " + 
						"be02 char(4), " + 
						"be03 char(4), " + 
						"be04 char(4), " + 
						"be05 char(4), " + 
						"be06 char(4), " + 
						"be07 char(4), " + 
						"be08 char(4), " + 
						"be09 char(4), " + 
						"be10 char(4), " + 
						"PRIMARY KEY (mandant, userid, buckr))", null);
				sql.executeUpdate("INSERT INTO permissions_tmp " + 
						"(mandant, userid, buckr, p_online, p_offline, p_anl, p_config, p_admin, oe01, oe02, oe03, oe04, oe05, oe06, oe07, oe08, " + 
						"oe09, oe10, be01, be02, be03, be04, be05, be06, be07, be08, be09, be10) " + 
						"SELECT mandant, userid, buckr, p_online, p_offline, p_anl, p_config, p_admin, oe01, oe02, oe03, oe04, oe05, oe06, " + 
						"oe07, oe08, oe09, oe10, be01, be02, be03, be04, be05, be06, be07, be08, be09, be10 FROM permissions", null);
				// As on Oracle, the data sits only in permissions_tmp until the copy back below.
				sql.executeUpdate("DROP TABLE permissions", null);
				sql.executeUpdate("CREATE TABLE permissions (" + 
						"mandant char(3), " + 
						"userid varchar(50), " + 
						"buckr char(4), " + 
						"p_online int, " + 
						"p_offline int, " + 
						"p_anl int, " + 
						"p_config int, " + 
						"p_admin int, " + 
						"oe01 char(10), " + 
						"oe02 char(10), " + 
						"oe03 char(10), " + 
						"oe04 char(10), " + 
						"oe05 char(10), " + 
						"oe06 char(10), " + 
						"oe07 char(10), " + 
						"oe08 char(10), " + 
						"oe09 char(10), " + 
						"oe10 char(10), " + 
						"be01 char(4), " + 
						"be02 char(4), " + 
						"be03 char(4), " + 
						"be04 char(4), " + 
						"be05 char(4), " + 
						"be06 char(4), " + 
						"be07 char(4), " + 
						"be08 char(4), " + 
						"be09 char(4), " + 
						"be10 char(4), " + 
						"PRIMARY KEY (mandant, userid, buckr))", null);
				// Positional SELECT * again; any column added to one CREATE statement must be
				// added to the other at the same position.
				sql.executeUpdate("INSERT INTO permissions select * FROM permissions_tmp", null);
				sql.executeUpdate("DROP TABLE permissions_tmp", null);
			}
			
			// permissions löschen, für die kein Eintrag in benutzer gefunden wird
			if (sql.getDataBaseType().equals("Derby") || sql.getDataBaseType().equals("Oracle"))
					sql.executeUpdate("DELETE from permissions p " + 
						"WHERE NOT EXISTS (SELECT 1 FROM benutzer b WHERE b.mandant=p.mandant AND b.userid=p.userid)", null);
			else
				sql.executeUpdate("DELETE p FROM permissions p " + 
						"LEFT JOIN benutzer b ON b.mandant=p.mandant and b.userid=p.userid " + 
						"where b.mandant is null", null);
		}
		catch (Exception e) {
			// Logs with the step name changePermissions so that the failing table can be told
			// apart in the protocol.
			B2Protocol.getInstance().severe("Fehler bei der Datenbank-Konvertierung [ConvertUserid - changePermissions]: "+e.getMessage());
			// Rethrowing stops execute before stapel and the remaining tables are rebuilt.
			throw e;
		}
	}
	
	/**
	 * Rebuilds stapel so that userid becomes varchar(50) while it stays inside the five-column key
	 * (mandant, haushalt, userid, modus, nummer). Unlike the first two steps, no rows are
	 * filtered; every row is copied through stapel_tmp and back.
	 */
	static private void changeStapel(AbstractSql sql) throws Exception {
		try {
			// Oracle: CHAR length semantics plus RPAD of userid.
			if (sql.getDataBaseType().equals("Oracle")) {
				sql.executeUpdate("CREATE TABLE stapel_tmp (" + 
						"mandant char(3 CHAR), " + 
						"haushalt char(4 CHAR), " + 
						"userid varchar(50 CHAR), " + 
						"modus char(1 CHAR), " + 
						"nummer char(30 CHAR), " + 
						"PRIMARY KEY (mandant,haushalt,userid,modus,nummer))", null);
				// Because userid is part of the key, two rows that differ only in trailing blanks
				// of userid become equal after RPAD, and the insert then fails on the primary key
				// of stapel_tmp; the catch below logs and rethrows that error.
				sql.executeUpdate("INSERT INTO stapel_tmp " + 
						"(mandant, haushalt, userid, modus, nummer) " + 
						"SELECT mandant, haushalt, RPAD(userid,50), modus, nummer " + 
						"FROM stapel", null);
				// The data lives only in stapel_tmp until the copy back.
				sql.executeUpdate("DROP TABLE stapel", null);
				sql.executeUpdate("CREATE TABLE stapel (" + 
						"mandant char(3 CHAR), " + 
						"haushalt char(4 CHAR), " + 
						"userid varchar(50 CHAR), " + 
						"modus char(1 CHAR), " + 
						"nummer char(30 CHAR), " + 
						"PRIMARY KEY (mandant,haushalt,userid,modus,nummer))", null);
				// SELECT * relies on stapel_tmp and stapel sharing the same column order.
				sql.executeUpdate("INSERT INTO stapel SELECT * FROM stapel_tmp", null);
				sql.executeUpdate("DROP TABLE stapel_tmp", null);
			}
			else {
				// Other databases: the same layout without CHAR, and userid is copied unchanged.
				sql.executeUpdate("CREATE TABLE stapel_tmp (" + 
						"mandant char(3), " + 
						"haushalt char(4), " + 
						"userid varchar(50), " + 
						"modus char(1), " + 
						"nummer char(30), " + 
						"PRIMARY KEY (mandant,haushalt,userid,modus,nummer))", null);
				sql.executeUpdate("INSERT INTO stapel_tmp " + 
						"(mandant, haushalt, userid, modus, nummer) " + 
						"SELECT mandant, haushalt, userid, modus, nummer " + 
						"FROM stapel", null);
				sql.executeUpdate("DROP TABLE stapel", null);
				sql.executeUpdate("CREATE TABLE stapel (" + 
						"mandant char(3), " + 
						"haushalt char(4), " + 
						"userid varchar(50), " + 
						"modus char(1), " + 
						"nummer char(30), " + 
						"PRIMARY KEY (mandant,haushalt,userid,modus,nummer))", null);
				// Positional copy as in the Oracle branch; both CREATE statements of this branch
				// list the columns in the same order.
				sql.executeUpdate("INSERT INTO stapel SELECT * FROM stapel_tmp", null);
				sql.executeUpdate("DROP TABLE stapel_tmp", null);
			}
		}
		catch (Exception e) {
			// A failure here ends execute; layoutdef, historie, zaehlliste and ergebnisliste are
			// then not rebuilt.
			B2Protocol.getInstance().severe("Fehler bei der Datenbank-Konvertierung [ConvertUserid - changeStapel]: "+e.getMessage());
			throw e;
		}
	}
	
	/**
	 * Rebuilds layoutdef with userid varchar(50) inside the key (mandant, haushalt, userid,
	 * layout). All 20 columns are carried over unchanged apart from the padding of userid on
	 * Oracle.
	 */
	static private void changeLayoutdef(AbstractSql sql) throws Exception {
		try {
			if (sql.getDataBaseType().equals("Oracle")) {
				sql.executeUpdate("CREATE TABLE layoutdef_tmp (" + 
						"mandant char(3 CHAR), "+ 
						"haushalt char(4 CHAR), " + 
						"userid varchar(50 CHAR), "+  
						"layout char(8 CHAR), " +  
						"name varchar(50 CHAR), " + 
						"pagebreaklevel int, " + 
						"level0 varchar(50 CHAR), "+ 
						"level1 varchar(50 CHAR), "+
						"level2 varchar(50 CHAR), "+
						"level3 varchar(50 CHAR), "+
						"level4 varchar(50 CHAR), "+ 
						"level5 varchar(50 CHAR), "+  
						"level6 varchar(50 CHAR), "+ 
						"level7 varchar(50 CHAR), "+
						"freeitems varchar(255 CHAR), " + 
						"freeitems2 varchar(255 CHAR), " + 
						"freeitems3 varchar(255 CHAR), " + 
						"hisfelder1 varchar(255 CHAR), " + 
						"hisfelder2 varchar(255 CHAR), " + 
						"hisfelder3 varchar(255 CHAR), "+ 
						"PRIMARY KEY (mandant, haushalt, userid, layout))", null);
				// Explicit column lists on both sides; RPAD(userid,50) is the only value that is
				// transformed.
				sql.executeUpdate("INSERT INTO layoutdef_tmp (mandant, haushalt, userid, layout, name, pagebreaklevel, level0, level1, level2, " + 
						"level3, level4, level5, level6, level7, freeitems, freeitems2, freeitems3, hisfelder1, hisfelder2, hisfelder3) " + 
						"SELECT mandant, haushalt, RPAD(userid,50), layout, name, pagebreaklevel, level0, level1, level2, level3, level4, " + 
						"level5, level6, level7, freeitems, freeitems2, freeitems3, hisfelder1, hisfelder2, hisfelder3 " + 
						"FROM layoutdef", null);
				// layoutdef does not exist from here until it is recreated and filled again from
				// layoutdef_tmp.
				sql.executeUpdate("DROP TABLE layoutdef", null);
				sql.executeUpdate("CREATE TABLE layoutdef (" + 
						"mandant char(3 CHAR), "+ 
						"haushalt char(4 CHAR), " + 
						"userid varchar(50 CHAR), "+  
						"layout char(8 CHAR), " +  
						"name varchar(50 CHAR), " + 
						"pagebreaklevel int, " + 
						"level0 varchar(50 CHAR), "+ 
						"level1 varchar(50 CHAR), "+
						"level2 varchar(50 CHAR), "+
						"level3 varchar(50 CHAR), "+
						"level4 varchar(50 CHAR), "+ 
						"level5 varchar(50 CHAR), "+  
						"level6 varchar(50 CHAR), "+ 
						"level7 varchar(50 CHAR), "+
						"freeitems varchar(255 CHAR), " + 
						"freeitems2 varchar(255 CHAR), " + 
						"freeitems3 varchar(255 CHAR), " + 
						"hisfelder1 varchar(255 CHAR), " + 
						"hisfelder2 varchar(255 CHAR), " + 
						"hisfelder3 varchar(255 CHAR), "+ 
						"PRIMARY KEY (mandant, haushalt, userid, layout))", null);
				// Copies by position, so the two CREATE statements in this branch must list the 20
				// columns in the same order.
				sql.executeUpdate("INSERT INTO layoutdef " +
						"SELECT * FROM layoutdef_tmp", null);
				sql.executeUpdate("DROP TABLE layoutdef_tmp", null);
			}
			else {
				// Non-Oracle layout: the same columns and key without CHAR length semantics.
				sql.executeUpdate("CREATE TABLE layoutdef_tmp (" + 
						"mandant char(3), "+ 
						"haushalt char(4), " + 
						"userid varchar(50), "+  
						"layout char(8), " +  
						"name varchar(50), " + 
						"pagebreaklevel int, " + 
						"level0 varchar(50), "+ 
						"level1 varchar(50), "+
						"level2 varchar(50), "+
						"level3 varchar(50), "+
						"level4 varchar(50), "+ 
						"level5 varchar(50), "+  
						"level6 varchar(50), "+ 
						"level7 varchar(50), "+
						"freeitems varchar(255), " + 
						"freeitems2 varchar(255), " + 
						"freeitems3 varchar(255), " + 
						"hisfelder1 varchar(255), " + 
						"hisfelder2 varchar(255), " + 
						"hisfelder3 varchar(255), "+ 
						"PRIMARY KEY (mandant, haushalt, userid, layout))", null);
				sql.executeUpdate("INSERT INTO layoutdef_tmp (mandant, haushalt, userid, layout, name, pagebreaklevel, level0, level1, level2, " + 
						"level3, level4, level5, level6, level7, freeitems, freeitems2, freeitems3, hisfelder1, hisfelder2, hisfelder3) " + 
						"SELECT mandant, haushalt, userid, layout, name, pagebreaklevel, level0, level1, level2, level3, level4, " + 
						"level5, level6, level7, freeitems, freeitems2, freeitems3, hisfelder1, hisfelder2, hisfelder3 " + 
						"FROM layoutdef", null);
				sql.executeUpdate("DROP TABLE layoutdef", null);
				sql.executeUpdate("CREATE TABLE layoutdef (" + 
						"mandant char(3), "+ 
						"haushalt char(4), " + 
						"userid varchar(50), "+  
						"layout char(8), " +  
						"name varchar(50), " + 
						"pagebreaklevel int, " + 
						"level0 varchar(50), "+ 
						"level1 varchar(50), "+
						"level2 varchar(50), "+
						"level3 varchar(50), "+
						"level4 varchar(50), "+ 
						"level5 varchar(50), "+  
						"level6 varchar(50), "+ 
						"level7 varchar(50), "+
						"freeitems varchar(255), " + 
						"freeitems2 varchar(255), " + 
						"freeitems3 varchar(255), " + 
						"hisfelder1 varchar(255), " + 
						"hisfelder2 varchar(255), " + 
						"hisfelder3 varchar(255), "+ 
						"PRIMARY KEY (mandant, haushalt, userid, layout))", null);
				// Positional copy back; layoutdef_tmp and layoutdef share the same column order.
				sql.executeUpdate("INSERT INTO layoutdef " +
						"SELECT * FROM layoutdef_tmp", null);
				sql.executeUpdate("DROP TABLE layoutdef_tmp", null);
			}
		}
		catch (Exception e) {
			// Rethrowing stops execute before historie.
			B2Protocol.getInstance().severe("Fehler bei der Datenbank-Konvertierung [ConvertUserid - changeLayoutdef]: "+e.getMessage());
			throw e;
		}
	}
	
	/**
	 * Rebuilds historie with userid varchar(50). Here userid is not part of the key (mandant,
	 * haushalt, nummer, zeitstempel), so the padding on Oracle cannot make two rows collide.
	 */
	static private void changeHistorie(AbstractSql sql) throws Exception {
		try {
			if (sql.getDataBaseType().equals("Oracle")) {
				sql.executeUpdate("CREATE TABLE historie_tmp (" + 
						"mandant char(3 CHAR), " + 
						"haushalt char(4 CHAR), " + 
						"nummer char(30 CHAR), " + 
						"zeitstempel char(18 CHAR), " + 
						"userid varchar(50 CHAR), " + 
						"text1 varchar(50 CHAR), " + 
						"text2 varchar(50 CHAR), " + 
						"PRIMARY KEY  (mandant,haushalt,nummer,zeitstempel))", null);
				// Only userid is rewritten, padded to 50 characters on Oracle.
				sql.executeUpdate("INSERT INTO historie_tmp (mandant, haushalt, nummer, zeitstempel, userid, text1, text2) " + 
						"SELECT mandant, haushalt, nummer, zeitstempel, RPAD(userid,50), text1, text2 " + 
						"FROM historie", null);
				// The rows exist only in historie_tmp until the copy back.
				sql.executeUpdate("DROP TABLE historie", null);
				sql.executeUpdate("CREATE TABLE historie (" + 
						"mandant char(3 CHAR), " + 
						"haushalt char(4 CHAR), " + 
						"nummer char(30 CHAR), " + 
						"zeitstempel char(18 CHAR), " + 
						"userid varchar(50 CHAR), " + 
						"text1 varchar(50 CHAR), " + 
						"text2 varchar(50 CHAR), " + 
						"PRIMARY KEY  (mandant,haushalt,nummer,zeitstempel))", null);
				// SELECT * maps by position; both CREATE statements list the seven columns in the
				// same order.
				sql.executeUpdate("INSERT INTO historie SELECT * FROM historie_tmp", null);
				sql.executeUpdate("DROP TABLE historie_tmp", null);
			}
			else {
				// Non-Oracle branch: the same columns and key, with userid copied as stored.
				sql.executeUpdate("CREATE TABLE historie_tmp (" + 
						"mandant char(3), " + 
						"haushalt char(4), " + 
						"nummer char(30), " + 
						"zeitstempel char(18), " + 
						"userid varchar(50), " + 
						"text1 varchar(50), " + 
						"text2 varchar(50), " + 
						"PRIMARY KEY  (mandant,haushalt,nummer,zeitstempel))", null);
				sql.executeUpdate("INSERT INTO historie_tmp (mandant, haushalt, nummer, zeitstempel, userid, text1, text2) " + 
						"SELECT mandant, haushalt, nummer, zeitstempel, userid, text1, text2 " + 
						"FROM historie", null);
				sql.executeUpdate("DROP TABLE historie", null);
				sql.executeUpdate("CREATE TABLE historie (" + 
						"mandant char(3), " + 
						"haushalt char(4), " + 
						"nummer char(30), " + 
						"zeitstempel char(18), " + 
						"userid varchar(50), " + 
						"text1 varchar(50), " + 
						"text2 varchar(50), " + 
						"PRIMARY KEY  (mandant,haushalt,nummer,zeitstempel))", null);
				sql.executeUpdate("INSERT INTO historie SELECT * FROM historie_tmp", null);
				sql.executeUpdate("DROP TABLE historie_tmp", null);
			}
		}
		catch (Exception e) {
			// Rethrowing stops execute before zaehlliste.
			B2Protocol.getInstance().severe("Fehler bei der Datenbank-Konvertierung [ConvertUserid - changeHistorie]: "+e.getMessage());
			throw e;
		}
	}
	
	/**
	 * Rebuilds zaehlliste with userid varchar(50). Unlike the earlier steps it has three branches,
	 * because the quantity columns sollmenge and istmenge use number(10,2) on Oracle,
	 * decimal(10,2) on MSSql and double on every other database. userid lies outside the key
	 * (mandant, haushalt, abinummer, gangnr, nummer).
	 */
	static private void changeZaehlliste(AbstractSql sql) throws Exception {
		try {
			if (sql.getDataBaseType().equals("Oracle")) {
				// number(10,2) keeps two decimal places and at most eight integer digits, so the
				// largest value is 99999999.99, and every copied quantity must fit that range.
				sql.executeUpdate("CREATE TABLE zaehlliste_tmp (" + 
						"mandant char(3 CHAR), " + 
						"haushalt char(4 CHAR), " + 
						"abinummer char(10 CHAR), " + 
						"gangnr char(3 CHAR), " + 
						"nummer char(30 CHAR), " + 
						"fremdschluessel varchar(50 CHAR), " + 
						"bezeichnung varchar(50 CHAR), " + 
						"sollgebaeude char(10 CHAR), " + 
						"istgebaeude char(10 CHAR), " + 
						"solletage char(4 CHAR), " + 
						"istetage char(4 CHAR), " + 
						"sollraum char(6 CHAR), " + 
						"istraum char(6 CHAR), " + 
						"sollmenge number(10,2), " + 
						"istmenge number(10,2), " + 
						"einheit char(3 CHAR), " + 
						"userid varchar(50 CHAR), " + 
						"zeitstempel char(18 CHAR), " + 
						"bemerkung1 varchar(50 CHAR), " + 
						"bemerkung2 varchar(100 CHAR), " + 
						"neu char(1 CHAR), " + 
						"PRIMARY KEY (mandant, haushalt, abinummer, gangnr, nummer))", null);
				// RPAD(userid, 50) pads to 50 characters as in the other Oracle branches; the
				// remaining 20 columns pass through by name.
				sql.executeUpdate("INSERT INTO zaehlliste_tmp (mandant, haushalt, abinummer, " + 
						"gangnr, nummer, fremdschluessel, bezeichnung, sollgebaeude, istgebaeude, " + 
						"solletage, istetage, sollraum, istraum, sollmenge, istmenge, einheit, " + 
						"userid, zeitstempel, bemerkung1, bemerkung2, neu) SELECT mandant, " + 
						"haushalt, abinummer, gangnr, nummer, fremdschluessel, bezeichnung, " + 
						"sollgebaeude, istgebaeude, solletage, istetage, sollraum, istraum, " + 
						"sollmenge, istmenge, einheit, RPAD(userid, 50), zeitstempel, bemerkung1, bemerkung2, neu " + 
						"FROM zaehlliste", null);
				// The data exists only in zaehlliste_tmp until the copy back completes.
				sql.executeUpdate("DROP TABLE zaehlliste", null);
				sql.executeUpdate("CREATE TABLE zaehlliste (" + 
						"mandant char(3 CHAR), " + 
						"haushalt char(4 CHAR), " + 
						"abinummer char(10 CHAR), " + 
						"gangnr char(3 CHAR), " + 
						"nummer char(30 CHAR), " + 
						"fremdschluessel varchar(50 CHAR), " + 
						"bezeichnung varchar(50 CHAR), " + 
						"sollgebaeude char(10 CHAR), " + 
						"istgebaeude char(10 CHAR), " + 
						"solletage char(4 CHAR), " + 
						"istetage char(4 CHAR), " + 
						"sollraum char(6 CHAR), " + 
						"istraum char(6 CHAR), " + 
						"sollmenge number(10,2), " + 
						"istmenge number(10,2), " + 
						"einheit char(3 CHAR), " + 
						"userid varchar(50 CHAR), " + 
						"zeitstempel char(18 CHAR), " + 
						"bemerkung1 varchar(50 CHAR), " + 
						"bemerkung2 varchar(100 CHAR), " + 
						"neu char(1 CHAR), " + 
						"PRIMARY KEY (mandant, haushalt, abinummer, gangnr, nummer))", null);
				// Positional copy; the column order of zaehlliste_tmp and zaehlliste must match.
				sql.executeUpdate("INSERT INTO zaehlliste SELECT * FROM zaehlliste_tmp", null);
				sql.executeUpdate("DROP TABLE zaehlliste_tmp", null);
			}
			else if (sql.getDataBaseType().equals("MSSql")) {
				// MSSql branch: decimal(10,2) has the same 99999999.99 limit as number(10,2) on
				// Oracle, and userid is copied unchanged.
				sql.executeUpdate("CREATE TABLE zaehlliste_tmp (" + 
						"mandant char(3), " + 
						"haushalt char(4), " + 
						"abinummer char(10), " + 
						"gangnr char(3), " + 
						"nummer char(30), " + 
						"fremdschluessel varchar(50), " + 
						"bezeichnung varchar(50), " + 
						"sollgebaeude char(10), " + 
						"istgebaeude char(10), " + 
						"solletage char(4), " + 
						"istetage char(4), " + 
						"sollraum char(6), " + 
						"istraum char(6), " + 
						"sollmenge decimal(10,2), " + 
						"istmenge decimal(10,2), " + 
						"einheit char(3), " + 
						"userid varchar(50), " + 
						"zeitstempel char(18), " + 
						"bemerkung1 varchar(50), " + 
						"bemerkung2 varchar(100), " + 
						"neu char(1), " + 
						"PRIMARY KEY (mandant, haushalt, abinummer, gangnr, nummer))", null);
				sql.executeUpdate("INSERT INTO zaehlliste_tmp (mandant, haushalt, abinummer, " + 
						"gangnr, nummer, fremdschluessel, bezeichnung, sollgebaeude, istgebaeude, " + 
						"solletage, istetage, sollraum, istraum, sollmenge, istmenge, einheit, " + 
						"userid, zeitstempel, bemerkung1, bemerkung2, neu) SELECT mandant, " + 
						"haushalt, abinummer, gangnr, nummer, fremdschluessel, bezeichnung, " + 
						"sollgebaeude, istgebaeude, solletage, istetage, sollraum, istraum, " + 
						"sollmenge, istmenge, einheit, userid, zeitstempel, bemerkung1, bemerkung2, neu " + 
						"FROM zaehlliste", null);
				// As in the Oracle branch, only zaehlliste_tmp holds the rows until the copy back.
				sql.executeUpdate("DROP TABLE zaehlliste", null);
				sql.executeUpdate("CREATE TABLE zaehlliste (" + 
						"mandant char(3), " + 
						"haushalt char(4), " + 
						"abinummer char(10), " + 
						"gangnr char(3), " + 
						"nummer char(30), " + 
						"fremdschluessel varchar(50), " + 
						"bezeichnung varchar(50), " + 
						"sollgebaeude char(10), " + 
						"istgebaeude char(10), " + 
						"solletage char(4), " + 
						"istetage char(4), " + 
						"sollraum char(6), " + 
						"istraum char(6), " + 
						"sollmenge decimal(10,2), " + 
						"istmenge decimal(10,2), " + 
						"einheit char(3), " + 
						"userid varchar(50), " + 
						"zeitstempel char(18), " + 
						"bemerkung1 varchar(50), " + 
						"bemerkung2 varchar(100), " + 
						"neu char(1), " + 
						"PRIMARY KEY (mandant, haushalt, abinummer, gangnr, nummer))", null);
				// SELECT * again maps by position.
				sql.executeUpdate("INSERT INTO zaehlliste SELECT * FROM zaehlliste_tmp", null);
				sql.executeUpdate("DROP TABLE zaehlliste_tmp", null);
			}
			else {
				// Used for Derby, MySql, MariaDB and any other type: the quantities become double,
				// a binary floating-point type, so a value such as 0.1 is stored only
				// approximately, unlike the exact decimal types of the other two branches.
				sql.executeUpdate("CREATE TABLE zaehlliste_tmp (" + 
						"mandant char(3), " + 
						"haushalt char(4), " + 
						"abinummer char(10), " + 
						"gangnr char(3), " + 
						"nummer char(30), " + 
						"fremdschluessel varchar(50), " + 
						"bezeichnung varchar(50), " + 
						"sollgebaeude char(10), " + 
						"istgebaeude char(10), " + 
						"solletage char(4), " + 
						"istetage char(4), " + 
						"sollraum char(6), " + 
						"istraum char(6), " + 
						"sollmenge double, " + 
						"istmenge double, " + 
						"einheit char(3), " + 
						"userid varchar(50), " + 
						"zeitstempel char(18), " + 
						"bemerkung1 varchar(50), " + 
						"bemerkung2 varchar(100), " + 
						"neu char(1), " + 
						"PRIMARY KEY (mandant, haushalt, abinummer, gangnr, nummer))", null);
				sql.executeUpdate("INSERT INTO zaehlliste_tmp (mandant, haushalt, abinummer, " + 
						"gangnr, nummer, fremdschluessel, bezeichnung, sollgebaeude, istgebaeude, " + 
						"solletage, istetage, sollraum, istraum, sollmenge, istmenge, einheit, " + 
						"userid, zeitstempel, bemerkung1, bemerkung2, neu) SELECT mandant, " + 
						"haushalt, abinummer, gangnr, nummer, fremdschluessel, bezeichnung, " + 
						"sollgebaeude, istgebaeude, solletage, istetage, sollraum, istraum, " + 
						"sollmenge, istmenge, einheit, userid, zeitstempel, bemerkung1, bemerkung2, neu " + 
						"FROM zaehlliste", null);
				// Same window as above: the rows are held only in zaehlliste_tmp until the copy
				// back.
				sql.executeUpdate("DROP TABLE zaehlliste", null);
				sql.executeUpdate("CREATE TABLE zaehlliste (" + 
						"mandant char(3), " + 
						"haushalt char(4), " + 
						"abinummer char(10), " + 
						"gangnr char(3), " + 
						"nummer char(30), " + 
						"fremdschluessel varchar(50), " + 
						"bezeichnung varchar(50), " + 
						"sollgebaeude char(10), " + 
						"istgebaeude char(10), " + 
						"solletage char(4), " + 
						"istetage char(4), " + 
						"sollraum char(6), " + 
						"istraum char(6), " + 
						"sollmenge double, " + 
						"istmenge double, " + 
						"einheit char(3), " + 
						"userid varchar(50), " + 
						"zeitstempel char(18), " + 
						"bemerkung1 varchar(50), " + 
						"bemerkung2 varchar(100), " + 
						"neu char(1), " + 
						"PRIMARY KEY (mandant, haushalt, abinummer, gangnr, nummer))", null);
				// Positional copy; both CREATE statements in this branch list the 21 columns in
				// the same order.
				sql.executeUpdate("INSERT INTO zaehlliste SELECT * FROM zaehlliste_tmp", null);
				sql.executeUpdate("DROP TABLE zaehlliste_tmp", null);
			}
		}
		catch (Exception e) {
			// Rethrowing stops execute before ergebnisliste, the last step.
			B2Protocol.getInstance().severe("Fehler bei der Datenbank-Konvertierung [ConvertUserid - changeZaehlliste]: "+e.getMessage());
			throw e;
		}
	}
	
	/**
	 * Last step: rebuilds ergebnisliste with userid varchar(50), using the same three-way split as
	 * zaehlliste for its single quantity column menge. The key (mandant, haushalt, abinummer,
	 * nummer, gangnr) places nummer before gangnr, the reverse of the zaehlliste key.
	 */
	static private void changeErgebnisliste(AbstractSql sql) throws Exception {
		try {
			if (sql.getDataBaseType().equals("Oracle")) {
				// Oracle: menge as number(10,2), and all text columns with CHAR length semantics.
				sql.executeUpdate("CREATE TABLE ergebnisliste_tmp (" + 
						"mandant char(3 CHAR), " + 
						"haushalt char(4 CHAR), " + 
						"abinummer char(10 CHAR), " + 
						"nummer char(30 CHAR), " + 
						"gangnr char(3 CHAR), " + 
						"origbuckr char(4 CHAR), " + 
						"fremdschluessel varchar(50 CHAR), " + 
						"bezeichnung varchar(50 CHAR), " + 
						"gebaeude char(10 CHAR), " + 
						"etage char(4 CHAR), " + 
						"raum char(6 CHAR), " + 
						"menge number(10,2), " + 
						"einheit char(3 CHAR), " + 
						"userid varchar(50 CHAR), " + 
						"zeitstempel char(18 CHAR), " + 
						"zaehlbemerkung1 varchar(50 CHAR), " + 
						"zaehlbemerkung2 varchar(100 CHAR), " + 
						"raumbemerkung varchar(100 CHAR), " + 
						"nachbemerkung varchar(100 CHAR), " + 
						"grundabgang varchar(100 CHAR), " + 
						"neu char(1 CHAR), " + 
						"chkfertig char(1 CHAR), " + 
						"chkabgang char(1 CHAR), " + 
						"chkignore char(1 CHAR), " + 
						"chkauswahl char(1 CHAR), " + 
						"PRIMARY KEY (mandant, haushalt, abinummer, nummer, gangnr))", null);
				// All 25 columns are named on both sides, and only userid is padded.
				sql.executeUpdate("INSERT INTO ergebnisliste_tmp (mandant, haushalt, abinummer, " + 
						"nummer, gangnr, origbuckr, fremdschluessel, bezeichnung, gebaeude, etage, raum, menge, einheit, " + 
						"userid, zeitstempel, zaehlbemerkung1, zaehlbemerkung2, raumbemerkung, nachbemerkung, grundabgang, " + 
						"neu, chkfertig, chkabgang, chkignore, chkauswahl) SELECT mandant, " + 
						"haushalt, abinummer, nummer, gangnr, origbuckr, fremdschluessel, bezeichnung, " + 
						"gebaeude, etage, raum, menge, einheit, RPAD(userid,50), zeitstempel, zaehlbemerkung1, zaehlbemerkung2, " + 
						"raumbemerkung, nachbemerkung, grundabgang, neu, chkfertig, chkabgang, chkignore, chkauswahl " + 
						"FROM ergebnisliste", null);
				// The rows exist only in ergebnisliste_tmp until the copy back.
				sql.executeUpdate("DROP TABLE ergebnisliste", null);
				sql.executeUpdate("CREATE TABLE ergebnisliste (" + 
						"mandant char(3 CHAR), " + 
						"haushalt char(4 CHAR), " + 
						"abinummer char(10 CHAR), " + 
						"nummer char(30 CHAR), " + 
						"gangnr char(3 CHAR), " + 
						"origbuckr char(4 CHAR), " + 
						"fremdschluessel varchar(50 CHAR), " + 
						"bezeichnung varchar(50 CHAR), " + 
						"gebaeude char(10 CHAR), " + 
						"etage char(4 CHAR), " + 
						"raum char(6 CHAR), " + 
						"menge number(10,2), " + 
						"einheit char(3 CHAR), " + 
						"userid varchar(50 CHAR), " + 
						"zeitstempel char(18 CHAR), " + 
						"zaehlbemerkung1 varchar(50 CHAR), " + 
						"zaehlbemerkung2 varchar(100 CHAR), " + 
						"raumbemerkung varchar(100 CHAR), " + 
						"nachbemerkung varchar(100 CHAR), " + 
						"grundabgang varchar(100 CHAR), " + 
						"neu char(1 CHAR), " + 
						"chkfertig char(1 CHAR), " + 
						"chkabgang char(1 CHAR), " + 
						"chkignore char(1 CHAR), " + 
						"chkauswahl char(1 CHAR), " + 
						"PRIMARY KEY (mandant, haushalt, abinummer, nummer, gangnr))", null);
				// SELECT * relies on ergebnisliste_tmp and ergebnisliste sharing the same column
				// order.
				sql.executeUpdate("INSERT INTO ergebnisliste SELECT * FROM ergebnisliste_tmp", null);
				sql.executeUpdate("DROP TABLE ergebnisliste_tmp", null);
			}
			else if (sql.getDataBaseType().equals("MSSql")) {
				// MSSql: menge as decimal(10,2), and userid copied unchanged.
				sql.executeUpdate("CREATE TABLE ergebnisliste_tmp (" + 
						"mandant char(3), " + 
						"haushalt char(4), " + 
						"abinummer char(10), " + 
						"nummer char(30), " + 
						"gangnr char(3), " + 
						"origbuckr char(4), " + 
						"fremdschluessel varchar(50), " + 
						"bezeichnung varchar(50), " + 
						"gebaeude char(10), " + 
						"etage char(4), " + 
						"raum char(6), " + 
						"menge decimal(10,2), " + 
						"einheit char(3), " + 
						"userid varchar(50), " + 
						"zeitstempel char(18), " + 
						"zaehlbemerkung1 varchar(50), " + 
						"zaehlbemerkung2 varchar(100), " + 
						"raumbemerkung varchar(100), " + 
						"nachbemerkung varchar(100), " + 
						"grundabgang varchar(100), " + 
						"neu char(1), " + 
						"chkfertig char(1), " + 
						"chkabgang char(1), " + 
						"chkignore char(1), " + 
						"chkauswahl char(1), " + 
						"PRIMARY KEY (mandant, haushalt, abinummer, nummer, gangnr))", null);
				sql.executeUpdate("INSERT INTO ergebnisliste_tmp (mandant, haushalt, abinummer, " + 
						"nummer, gangnr, origbuckr, fremdschluessel, bezeichnung, gebaeude, etage, raum, menge, einheit, " + 
						"userid, zeitstempel, zaehlbemerkung1, zaehlbemerkung2, raumbemerkung, nachbemerkung, grundabgang, " + 
						"neu, chkfertig, chkabgang, chkignore, chkauswahl) SELECT mandant, " + 
						"haushalt, abinummer, nummer, gangnr, origbuckr, fremdschluessel, bezeichnung, " + 
						"gebaeude, etage, raum, menge, einheit, userid, zeitstempel, zaehlbemerkung1, zaehlbemerkung2, " + 
						"raumbemerkung, nachbemerkung, grundabgang, neu, chkfertig, chkabgang, chkignore, chkauswahl " + 
						"FROM ergebnisliste", null);
				// As on Oracle, only ergebnisliste_tmp holds the data until the copy back.
				sql.executeUpdate("DROP TABLE ergebnisliste", null);
				sql.executeUpdate("CREATE TABLE ergebnisliste (" + 
						"mandant char(3), " + 
						"haushalt char(4), " + 
						"abinummer char(10), " + 
						"nummer char(30), " + 
						"gangnr char(3), " + 
						"origbuckr char(4), " + 
						"fremdschluessel varchar(50), " + 
						"bezeichnung varchar(50), " + 
						"gebaeude char(10), " + 
						"etage char(4), " + 
						"raum char(6), " + 
						"menge decimal(10,2), " + 
						"einheit char(3), " + 
						"userid varchar(50), " + 
						"zeitstempel char(18), " + 
						"zaehlbemerkung1 varchar(50), " + 
						"zaehlbemerkung2 varchar(100), " + 
						"raumbemerkung varchar(100), " + 
						"nachbemerkung varchar(100), " + 
						"grundabgang varchar(100), " + 
						"neu char(1), " + 
						"chkfertig char(1), " + 
						"chkabgang char(1), " + 
						"chkignore char(1), " + 
						"chkauswahl char(1), " + 
						"PRIMARY KEY (mandant, haushalt, abinummer, nummer, gangnr))", null);
				// Positional copy back.
				sql.executeUpdate("INSERT INTO ergebnisliste SELECT * FROM ergebnisliste_tmp", null);
				sql.executeUpdate("DROP TABLE ergebnisliste_tmp", null);
			}
			else {
				// All other databases: menge as double.
				sql.executeUpdate("CREATE TABLE ergebnisliste_tmp (" + 
						"mandant char(3), " + 
						"haushalt char(4), " + 
						"abinummer char(10), " + 
						"nummer char(30), " + 
						"gangnr char(3), " + 
						"origbuckr char(4), " + 
						"fremdschluessel varchar(50), " + 
						"bezeichnung varchar(50), " + 
						"gebaeude char(10), " + 
						"etage char(4), " + 
						"raum char(6), " + 
						"menge double, " + 
						"einheit char(3), " + 
						"userid varchar(50), " + 
						"zeitstempel char(18), " + 
						"zaehlbemerkung1 varchar(50), " + 
						"zaehlbemerkung2 varchar(100), " + 
						"raumbemerkung varchar(100), " + 
						"nachbemerkung varchar(100), " + 
						"grundabgang varchar(100), " + 
						"neu char(1), " + 
						"chkfertig char(1), " + 
						"chkabgang char(1), " + 
						"chkignore char(1), " + 
						"chkauswahl char(1), " + 
						"PRIMARY KEY (mandant, haushalt, abinummer, nummer, gangnr))", null);
				sql.executeUpdate("INSERT INTO ergebnisliste_tmp (mandant, haushalt, abinummer, " + 
						"nummer, gangnr, origbuckr, fremdschluessel, bezeichnung, gebaeude, etage, raum, menge, einheit, " + 
						"userid, zeitstempel, zaehlbemerkung1, zaehlbemerkung2, raumbemerkung, nachbemerkung, grundabgang, " + 
						"neu, chkfertig, chkabgang, chkignore, chkauswahl) SELECT mandant, " + 
						"haushalt, abinummer, nummer, gangnr, origbuckr, fremdschluessel, bezeichnung, " + 
						"gebaeude, etage, raum, menge, einheit, userid, zeitstempel, zaehlbemerkung1, zaehlbemerkung2, " + 
						"raumbemerkung, nachbemerkung, grundabgang, neu, chkfertig, chkabgang, chkignore, chkauswahl " + 
						"FROM ergebnisliste", null);
				// The rows exist only in ergebnisliste_tmp until the copy back below.
				sql.executeUpdate("DROP TABLE ergebnisliste", null);
				sql.executeUpdate("CREATE TABLE ergebnisliste (" + 
						"mandant char(3), " + 
						"haushalt char(4), " + 
						"abinummer char(10), " + 
						"nummer char(30), " + 
						"gangnr char(3), " + 
						"origbuckr char(4), " + 
						"fremdschluessel varchar(50), " + 
						"bezeichnung varchar(50), " + 
						"gebaeude char(10), " + 
						"etage char(4), " + 
						"raum char(6), " + 
						"menge double, " + 
						"einheit char(3), " + 
						"userid varchar(50), " + 
						"zeitstempel char(18), " + 
						"zaehlbemerkung1 varchar(50), " + 
						"zaehlbemerkung2 varchar(100), " + 
						"raumbemerkung varchar(100), " + 
						"nachbemerkung varchar(100), " + 
						"grundabgang varchar(100), " + 
						"neu char(1), " + 
						"chkfertig char(1), " + 
						"chkabgang char(1), " + 
						"chkignore char(1), " + 
						"chkauswahl char(1), " + 
						"PRIMARY KEY (mandant, haushalt, abinummer, nummer, gangnr))", null);
				// Positional copy; the two CREATE statements of this branch list the same 25
				// columns in the same order.
				sql.executeUpdate("INSERT INTO ergebnisliste SELECT * FROM ergebnisliste_tmp", null);
				sql.executeUpdate("DROP TABLE ergebnisliste_tmp", null);
			}
		}
		catch (Exception e) {
			// Logged and rethrown like the other steps; since this is the last step, execute has
			// already rebuilt the six tables before it.
			B2Protocol.getInstance().severe("Fehler bei der Datenbank-Konvertierung [ConvertUserid - changeErgebnisliste]: "+e.getMessage());
			throw e;
		}
	}
}
