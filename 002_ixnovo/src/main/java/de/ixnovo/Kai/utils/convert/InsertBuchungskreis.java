/*
 * Adds a haushalt "0000" row named "Zentrale Stammdaten" for every mandant that has a row with a
 * blank haushalt but no 0000 row yet. Each insert is logged, and the run is timed.
 */
package de.ixnovo.Kai.utils.convert;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.halloServer.AbstractSql;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;

/**
 * Ein Stammdaten-Buchungskreis 0000 wird in alle vorhandenen Mandanten eingefügt, sofern er noch nicht existiert.
 *
 */
public class InsertBuchungskreis {

    public static void execute(final AbstractSql sql)
            throws SQLException, ParseException {

        // Start Timer
        B2Protocol.startTimer(0, "Neuanlage Buchungskreis 0000");
        try {
            // finde alle Mandanten ohne Buchungskreis 0000
            ResultSet rs = sql.executeQuery(
                    "select m1.mandant from mandanten m1 "
                    + "where m1.haushalt='    ' "
                    + "and not exists(select 1 from mandanten m2 where m1.mandant=m2.mandant and m2.haushalt='0000')", null);
            try {
                while(rs.next()) {
                    String mandant = rs.getString(1);
                    // füge den neuen Buchungskreis ein
                    sql.executeUpdate(
                            "insert into mandanten (mandant, haushalt, bezeichnung, autoinvnum, invnumformatclass) "
                            + "values(?,?,?,?,?)",
                            new Object[] {
                                    mandant,
                                    "0000",
                                    "Zentrale Stammdaten",
                                    0,
                                    "de.ixnovo.Kai.formatter.GenericPattern10"
                            });
                    B2Protocol.protocol(0, "Mandant " + mandant + ": Buchungskreis 0000 eingefügt.");
                }
            } finally {
                sql.close(rs);
            }
        } finally {
            // Stop Timer
            B2Protocol.stopTimer(0, "Neuanlage Buchungskreis 0000");
        }
    }
    
}
