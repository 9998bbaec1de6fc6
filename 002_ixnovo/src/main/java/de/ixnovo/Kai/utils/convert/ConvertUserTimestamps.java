/*
 * Copies every row of the old user table tmpbenutzer into benutzer and turns the two date columns
 * from fixed-pattern strings into SQL timestamps on the way. The password date is parsed as
 * yyyyMMdd and the last login as yyyyMMddHHmmssSSSS, using two static formatters. All other
 * columns are passed through by position.
 */
package de.ixnovo.Kai.utils.convert;

import de.ixnovo.halloServer.AbstractSql;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

/**
 * Converts the date and time columns of the user table
 * 
 *
 */
public class ConvertUserTimestamps {

    /**
     * SimpleDateFormat is lenient by default, so an out-of-range part such as month 13 rolls over
     * into the next year instead of failing.
     */
    private static SimpleDateFormat sdf_yyyymmdd = new SimpleDateFormat("yyyyMMdd");
    /**
     * "HH" is the 24-hour field (0-23); "SSSS" takes up to four digits as milliseconds.
     */
    private static SimpleDateFormat sdf_yyyymmddhhmmss = new SimpleDateFormat("yyyyMMddHHmmssSSSS");
    
    public static void execute(AbstractSql sql) throws Exception {

        // alte Benutzertabelle konvertieren
        {
            Timestamp pwddate;
            String oldpwddate;
            Timestamp lastlogin;
            String oldlastlogin;
            ResultSet rs = sql.executeQuery("select mandant, userid, passwd, pwddate, faultylogin, lastlogin, lastloginok, name, email, permissionparent, gesperrt from tmpbenutzer", null);
            try {
                while (rs.next()) {
                    oldpwddate = rs.getString(4);
                    // A null or blank string becomes a null timestamp. Any other text that doesn't
                    // fit the pattern throws ParseException, which ends the loop and the whole
                    // run.
                    if (oldpwddate == null || oldpwddate.trim().isEmpty())
                        pwddate = null;
                    else
                        pwddate = new Timestamp(sdf_yyyymmdd.parse(oldpwddate).getTime());
                    oldlastlogin = rs.getString(6);
                    if (oldlastlogin == null || oldlastlogin.trim().isEmpty())
                        lastlogin = null;
                    else
                        lastlogin = new Timestamp(sdf_yyyymmddhhmmss.parse(oldlastlogin).getTime());
                    // The parameter order must match the insert column list. Columns 5, 7 and 11
                    // are read with getInt, so a SQL NULL there is inserted as 0.
                    sql.executeUpdate(
                            "insert into benutzer (mandant, userid, passwd, pwddate, faultylogin, lastlogin, lastloginok, name, email, permissionparent, gesperrt) "
                                    + "values(?,?,?,?,?,?,?,?,?,?,?)",
                            new Object[] { rs.getString(1), rs.getString(2), rs.getString(3), pwddate, rs.getInt(5),
                                    lastlogin, rs.getInt(7), rs.getString(8), rs.getString(9), rs.getString(10),
                                    rs.getInt(11) });
                }
            } finally {
                // The result set is closed through sql even when a parse or insert fails partway
                // through.
                sql.close(rs);
            }
        }
        
    }
    
}
