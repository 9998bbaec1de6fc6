/*
 * On a Derby database only, rebuilds freeitemsdef and then anltabfields: each table is copied into
 * a _tmp table, dropped, recreated with the definition given here and refilled from the copy,
 * after which the _tmp table is dropped. Any other database type leaves everything unchanged. Each
 * statement runs on its own, so a failure midway leaves whatever the earlier statements produced;
 * the exception is printed and rethrown.
 */
package de.ixnovo.Kai.utils.convert;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.halloServer.AbstractSql;

public class Convert4Derby {
	public static void execute(AbstractSql sql) throws Exception {
		try {
			// equals is case-sensitive, so the type must be exactly "Derby"; a null type throws
			// NullPointerException, which the catch prints and rethrows.
			if (sql.getDataBaseType().equals("Derby")) {
				
				// jede Tabelle einmal als tmp anlegen und befuellen, Original loeschen, neu anlegen, Daten zurueckkopieren und tmp loeschen
				
				sql.executeUpdate("CREATE TABLE freeitemsdef_tmp (mandant char(3) not null, haushalt char(4) not null, haupttyp char(3) not null, untertyp char(3) not null, name char(8) not null, bezeichnung char(50), datatyp char(10), len int, scale int, withthousandseparator int,withleadingzeroes int,blankwhenzeroes int,keyformat char(12),fillchar char(1),alignment char(12),dateformat char(10), numtyp char(10), rubrik char(8), pos int, pflichtfeld int, laptoppflichtfeld int, laptopsyncfeld int, suchfeldnr int, kategorie varchar(8), formel varchar(255), werte varchar(255), aufteilung varchar(20), retriever varchar(255), musterflag char(1), fremdschluessel varchar(50), PRIMARY KEY  (mandant,haushalt,haupttyp,untertyp,name))", null);
				// Columns are named explicitly in the order of the tmp definition, so the copy
				// does not depend on the column order of the existing freeitemsdef; any column not
				// listed is lost by the following drop.
				sql.executeUpdate("INSERT INTO freeitemsdef_tmp select mandant, haushalt ,haupttyp ,untertyp, name, bezeichnung, datatyp, len, scale, withthousandseparator, withleadingzeroes, blankwhenzeroes, keyformat, fillchar, alignment, dateformat, numtyp, rubrik, pos, pflichtfeld, laptoppflichtfeld, laptopsyncfeld, suchfeldnr, kategorie, formel, werte, aufteilung, retriever, musterflag, fremdschluessel from freeitemsdef", null);
				// From this drop until the copy back completes, the rows exist only in
				// freeitemsdef_tmp.
				sql.executeUpdate("DROP TABLE freeitemsdef", null);
				// The definition matches freeitemsdef_tmp column for column, so the copy back
				// needs no conversion; the primary key over mandant, haushalt, haupttyp, untertyp
				// and name rejects duplicate rows in either insert.
				sql.executeUpdate("CREATE TABLE freeitemsdef (mandant char(3) not null, haushalt char(4) not null, haupttyp char(3) not null, untertyp char(3) not null, name char(8) not null, bezeichnung char(50), datatyp char(10), len int, scale int, withthousandseparator int,withleadingzeroes int,blankwhenzeroes int,keyformat char(12),fillchar char(1),alignment char(12),dateformat char(10), numtyp char(10), rubrik char(8), pos int, pflichtfeld int, laptoppflichtfeld int, laptopsyncfeld int, suchfeldnr int, kategorie varchar(8), formel varchar(255), werte varchar(255), aufteilung varchar(20), retriever varchar(255), musterflag char(1), fremdschluessel varchar(50), PRIMARY KEY  (mandant,haushalt,haupttyp,untertyp,name))", null);
				sql.executeUpdate("INSERT INTO freeitemsdef select mandant, haushalt ,haupttyp ,untertyp, name, bezeichnung, datatyp, len, scale, withthousandseparator, withleadingzeroes, blankwhenzeroes, keyformat, fillchar, alignment, dateformat, numtyp, rubrik, pos, pflichtfeld, laptoppflichtfeld, laptopsyncfeld, suchfeldnr, kategorie, formel, werte, aufteilung, retriever, musterflag, fremdschluessel from freeitemsdef_tmp", null);
				// The tmp table is dropped only after the copy back, so if that insert fails the
				// tmp table still holds the data.
				sql.executeUpdate("DROP TABLE freeitemsdef_tmp", null);
				

				// Same five steps for anltabfields, keyed by mandant, haushalt, tabname and
				// fieldname.
				sql.executeUpdate("CREATE TABLE anltabfields_tmp (mandant char(3) not null, haushalt char(4) not null, tabname char(8) not null, fieldname char(5) not null, bezeichnung varchar(50), datatyp char(10), len int, scale int, withthousandseparator int,withleadingzeroes int,blankwhenzeroes int,keyformat char(12),fillchar char(1),alignment char(12), dateformat char(10), modus char(8), kategorie char(8), formel varchar(255), werte varchar(255), PRIMARY KEY (mandant, haushalt, tabname, fieldname))", null);
				sql.executeUpdate("INSERT INTO anltabfields_tmp select mandant, haushalt, tabname, fieldname, bezeichnung, datatyp, len, scale, withthousandseparator, withleadingzeroes, blankwhenzeroes, keyformat, fillchar, alignment, dateformat, modus, kategorie, formel, werte from anltabfields", null);
				// As above, from here until the copy back the rows exist only in anltabfields_tmp.
				sql.executeUpdate("DROP TABLE anltabfields", null);
				sql.executeUpdate("CREATE TABLE anltabfields (mandant char(3) not null, haushalt char(4) not null, tabname char(8) not null, fieldname char(5) not null, bezeichnung varchar(50), datatyp char(10), len int, scale int, withthousandseparator int,withleadingzeroes int,blankwhenzeroes int,keyformat char(12),fillchar char(1),alignment char(12), dateformat char(10), modus char(8), kategorie char(8), formel varchar(255), werte varchar(255), PRIMARY KEY (mandant, haushalt, tabname, fieldname))", null);
				sql.executeUpdate("INSERT INTO anltabfields select mandant, haushalt, tabname, fieldname, bezeichnung, datatyp, len, scale, withthousandseparator, withleadingzeroes, blankwhenzeroes, keyformat, fillchar, alignment, dateformat, modus, kategorie, formel, werte from anltabfields_tmp", null);
				sql.executeUpdate("DROP TABLE anltabfields_tmp", null);
			}
		} catch (Exception e) {
			B2Protocol.getInstance().printError(e);
			throw e;
		}
	}
}
