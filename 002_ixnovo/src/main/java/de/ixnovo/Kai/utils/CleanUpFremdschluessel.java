/*
 * Command-line tool that, for one mandant, reports rows of inventarfremd whose nummer matches no
 * inventar row and deletes them when the mode is DELETE. It reads the database settings from the
 * ini file, creates the SQL access object by reflection, loads all inventory numbers into a set
 * and all foreign-key rows into a map, then compares both in memory. Every message is logged at
 * severe level.
 */
package de.ixnovo.Kai.utils;

import de.ixnovo.Basics.B2Parameter;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.halloServer.AbstractSql;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Hilfsklasse, die Einträge der inventarfremd-Tabelle meldet und optional löscht, zu denen kein Inventar
 * mehr vorhanden ist.
 */
public class CleanUpFremdschluessel
{
    /**
     * Start über die Kommandozeile
     * @param args Modus (DELETE löscht, jeder andere Wert meldet nur), Mandant
     */
    public static void main(String[] args) throws Exception
    {
        // Both arguments are required; a missing one raises ArrayIndexOutOfBoundsException before
        // any connection is made.
        String modus = args[0];
        String mandant = args[1];

        AbstractSql 					sql = null;
        B2Parameter						params = B2Parameter.getInstance();
        
        // The path is relative to the working directory, so the tool must be started from a folder
        // that has ini as a sibling.
        params.load("../ini/Server.ini");

        String      dbClass;
        String      dbName;
        String      dbUser;
        String      dbPassword;

        B2Protocol.getInstance().severe("Verbindung zur Datenbank aufbauen...");
        
        // Parameter aus dem initialisierten params-Objekt holen
        dbClass = params.get("Kai_dbClass");
        dbName = params.get("Kai_dbName");
        dbUser = params.get("Kai_dbUser");
        dbPassword = params.get("Kai_dbPassword");

        // Datenbank-Klasse laden
        try {
            // The configured class name is resolved inside de.ixnovo.halloServer, and its static
            // getInstance with four String parameters is invoked with null as the second argument.
            Class<?> cl = Class.forName("de.ixnovo.halloServer." + dbClass);

            Method m = cl.getMethod("getInstance", String.class, String.class, String.class, String.class);
            sql = (AbstractSql) m.invoke(null, dbName, null, dbUser, dbPassword);
        }
        catch (ClassNotFoundException cnfe)
        {
            throw new Exception("Datenbank-Klasse " + dbClass + " nicht gefunden.", cnfe);
        }
        catch (InvocationTargetException ite)
        {
            // An exception thrown inside getInstance arrives wrapped in InvocationTargetException;
            // anything else, such as a missing method or a failed cast, falls through to the
            // general catch.
            throw new Exception("Datenbank-Klasse " + dbClass + " kann nicht geladen werden.", ite);
        }
        catch (Exception e)
        {
            throw new Exception("Datenbank-Konfiguration fehlerhaft:\n" + e.toString(), e);
        }

        // Gesamtanzahl der Inventare
        int                     totalInv    = 0;
        ResultSet               rsCount     = sql.executeQuery("select count(*) from inventar where mandant=?", new Object[]{mandant});
        try {
            if (rsCount.next())
            {
                totalInv = rsCount.getInt(1);
            }
        } finally {
            // Each ResultSet is closed through the SQL object in a finally block, so a read error
            // does not leave it open.
            sql.close(rsCount);
        }
        B2Protocol.getInstance().severe("Anzahl Inventare: "+totalInv);

        // With zero inventories the whole check is skipped, so inventarfremd rows of a mandant
        // without any inventar are neither reported nor deleted.
        if (totalInv > 0)
        {
            // Inventarnummern lesen
            Set<String>             invNum      = new TreeSet<String>();
            ResultSet               rsInv       = sql.executeQuery("select nummer from inventar where mandant=?", new Object[]{mandant});
            try {
                // Daten einlesen
                while (rsInv.next())
                {
                    // Numbers are trimmed so padded column values match the trimmed keys of the
                    // foreign-key map.
                    invNum.add(rsInv.getString(1).trim());
                    // Logs progress every 10000 rows; the final count is logged again after the
                    // loop.
                    if (invNum.size() % 10000 == 0)
                    B2Protocol.getInstance().severe("" + invNum.size() + " Inventare gelesen.");
                }
            } finally {
                sql.close(rsInv);
            }
            B2Protocol.getInstance().severe(""+invNum.size()+" Inventare gelesen.");

            // Gesamtanzahl der Fremdschlüssel
            int                     totalFremd  = 0;
            ResultSet               rsCountFremd = sql.executeQuery("select count(*) from inventarfremd where mandant=?", new Object[]{mandant});
            try {
                if (rsCountFremd.next())
                {
                    totalFremd = rsCountFremd.getInt(1);
                }
            } finally {
                sql.close(rsCountFremd);
            }

            if (totalFremd > 0)
            {
                // Fremdschlüssel lesen
                Map<String,String>      invFremd    = new TreeMap<String, String>();
                ResultSet               rsFremd     = sql.executeQuery("select nummer, fremdschluessel from inventarfremd where mandant=?", new Object[]{mandant});
                try {
                    // Daten einlesen
                    while (rsFremd.next())
                    {
                        // Keyed by nummer, so with several rows for one nummer only the last
                        // fremdschluessel read is kept and reported.
                        invFremd.put(rsFremd.getString(1).trim(), rsFremd.getString(2).trim());
                        if (invFremd.size() % 10000 == 0)
                        B2Protocol.getInstance().severe("" + invFremd.size() + " Fremdschlüssel gelesen.");
                    }
                } finally {
                    sql.close(rsFremd);
                }
                B2Protocol.getInstance().severe("" + invFremd.size() + " Fremdschlüssel gelesen.");

                // Four empty log lines separate the loading messages from the report.
                B2Protocol.getInstance().severe("");
                B2Protocol.getInstance().severe("");
                B2Protocol.getInstance().severe("");
                B2Protocol.getInstance().severe("");
                for (Map.Entry<String, String> entry : invFremd.entrySet())
                {
                    // TreeMap iteration reports orphans in ascending nummer order.
                    if (! invNum.contains(entry.getKey()))
                    {
                        B2Protocol.getInstance().severe("Inventar " + entry.getKey() + " zu Fremdschlüssel " + entry.getValue() + " nicht vorhanden.");
                        // The mode check ignores case; any other value only reports.
                        if (modus.equalsIgnoreCase("DELETE"))
                        {
                            // Deletes by mandant and nummer, so every row with that nummer goes,
                            // not just the one reported; a count of zero is logged as a failure.
                            if (sql.executeUpdate("delete from inventarfremd where mandant=? and nummer=?", new Object[]{mandant, entry.getKey()}) > 0)
                            B2Protocol.getInstance().severe("  => Datensatz gelöscht.");
                            else
                            B2Protocol.getInstance().severe("  => Datensatz konnte nicht gelöscht werden!!!");
                        }
                    }
                }
            }
        }

        B2Protocol.getInstance().severe("ENDE.");
    }
}
