/*
 * Inserts seven parameter rows under the key "KAI" into btfparameter. Each row gets a name, a
 * description, a value taken from the system property of the same name, a fixed default, a type
 * label and a length. The default string also serves as the value when the property is unset.
 */
package de.ixnovo.Kai.utils.convert;

import de.ixnovo.Basics.B2Convert;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.halloServer.AbstractSql;

/**
 * Inserts the default system parameters.
 * 
 *
 */
public class InitSystemParameter {

    public static void execute(AbstractSql sql) throws Exception {

        try {
            // The values are positional, so their order must follow btfparameter's column order.
            // "KAI" is filled to 4 and each parameter name to 50.
            sql.executeUpdate("INSERT INTO btfparameter VALUES(?,?,?,?,?,?,?)", new Object[] { B2Convert.fill("KAI", 4),
                    B2Convert.fill("LogDir", 50), "Zielverzeichnis für Server-Wartungspakete",
                    System.getProperty("LogDir", "../logs"), "../logs", "Text", 255 });
            sql.executeUpdate("INSERT INTO btfparameter VALUES(?,?,?,?,?,?,?)",
                    new Object[] { B2Convert.fill("KAI", 4), B2Convert.fill("DumpDir", 50), "Zielverzeichnis für Server-Wartungspakete",
                            System.getProperty("DumpDir", "../dump"), "../dump", "Text", 255 });
            // Switch-type ("Schalter") entries store the property text as given; it is not checked
            // to be "true" or "false".
            sql.executeUpdate("INSERT INTO btfparameter VALUES(?,?,?,?,?,?,?)",
                    new Object[] { B2Convert.fill("KAI", 4), B2Convert.fill("pwdstrong", 50), "Sichere Passwörter",
                            System.getProperty("pwdstrong", "false"), "false", "Schalter", 1 });
            // Number-type ("Zahlen") entries are also stored as unchecked text. Only pwdexpire
            // gets length 4; the others get 1.
            sql.executeUpdate("INSERT INTO btfparameter VALUES(?,?,?,?,?,?,?)",
                    new Object[] { B2Convert.fill("KAI", 4), B2Convert.fill("pwdexpire", 50), "Gültigkeitsdauer von Passwörtern",
                            System.getProperty("pwdexpire", "0"), "0", "Zahlen", 4 });
            sql.executeUpdate("INSERT INTO btfparameter VALUES(?,?,?,?,?,?,?)",
                    new Object[] { B2Convert.fill("KAI", 4), B2Convert.fill("pwdminlen", 50), "Mindestlänge von Passwörtern",
                            System.getProperty("pwdminlen", "0"), "0", "Zahlen", 1 });
            sql.executeUpdate("INSERT INTO btfparameter VALUES(?,?,?,?,?,?,?)",
                    new Object[] { B2Convert.fill("KAI", 4), B2Convert.fill("maxfaultlogin", 50), "Maximale Anzahl fehlerhafter Anmeldungen",
                            System.getProperty("maxfaultlogin", "0"), "0", "Zahlen", 1 });
            sql.executeUpdate("INSERT INTO btfparameter VALUES(?,?,?,?,?,?,?)",
                    new Object[] { B2Convert.fill("KAI", 4), B2Convert.fill("hideTimes", 50), "Uhrzeit-Angaben (Historie, Inventur) unterdrücken",
                            System.getProperty("hideTimes", "false"), "false", "Schalter", 1 });
        } catch (Exception e) {
            // Any failure, for example a constraint rejecting a row that already exists, is only
            // logged. The remaining inserts are skipped and the caller gets no exception.
            B2Protocol.getInstance().error(e);
        }
        
    }
    
}
