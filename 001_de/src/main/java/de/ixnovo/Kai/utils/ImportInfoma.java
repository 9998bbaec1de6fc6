/*
 * Reads a '|'-separated text file and inserts each line as a row into the Fixed Asset table of a
 * second database. main opens the application database named in the configuration file. It then
 * uses conget to read a stored connection record, whose properties give the target database and
 * its table prefix. getLastKoppelNummer supplies the highest existing generated number, so rows
 * without a No_ get the following ones. Both database handles are shut down at the end.
 */
package de.ixnovo.Kai.utils;

import de.ixnovo.Basics.B2Parameter;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Basics.FileDialog;
import de.ixnovo.DataItems.B2DataElementItem;
import de.ixnovo.DataItems.B3DataGroupItem;
import de.ixnovo.Kai.XML;
import de.ixnovo.Kai.data.DtaConnection;
import de.ixnovo.Kai.data.DtaConnectionPKey;
import de.ixnovo.halloServer.AbstractSql;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.Set;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

public class ImportInfoma {

  /**
   * Throws when no connections row exists for mandant and verbindungsname; the result set is
   * closed either way. The configparams text, after B2Utils.decompress, is loaded as Properties,
   * from which main reads tablePrefix, dbClass and dbName.
   */
  private static Properties conget(AbstractSql sql, String mandant, String verbindungsname) throws Exception {
    // Verbindungsdaten lesen
    DtaConnectionPKey pKey = new DtaConnectionPKey();
    DtaConnection dtaConnection = new DtaConnection();

    pKey.setMandant(mandant);
    pKey.name.fromExternalString(verbindungsname);

    ResultSet rs = sql.executeQuery("select " + dtaConnection.getSelectString() + "from connections where " + pKey.getWhereString(), new Object[]{pKey});
    try {
      if(rs.next())
        dtaConnection.setContent(rs);
      else
        throw new Exception("Verbindung " + pKey.name.toString().trim() + " nicht vorhanden.");
    } finally {
      sql.close(rs);
    }

    // Konfigdatei decodieren und Daten lesen
    Properties properties = new Properties();
    properties.load(new ByteArrayInputStream(B2Utils.decompress(dtaConnection.configparams.toString().trim()).getBytes()));

    return properties;
  }

  /**
   * Returns the highest number after the 3-character prefix of any No_ matching 'KAI%' in any case,
   * or 0 when there is none. "KAI42" gives 42.
   */
  private static int getLastKoppelNummer(String tablePrefix, AbstractSql sql) throws Exception {
    // The table name is tablePrefix plus Fixed Asset in square brackets, the same form the insert
    // in main uses.
    ResultSet rs = sql.executeQuery("select No_ from [" + tablePrefix + "Fixed Asset] where upper(No_) like 'KAI%'", null);
    try {
      int max = 0;
      while (rs.next()) {
        String result = rs.getString(1);
        if(result==null)
          continue;
        try {
          // Everything after the first three characters is trimmed and parsed, so "KAI7 " gives 7.
          max = Math.max(max, Integer.parseInt(result.substring(3).trim()));
        } catch (NumberFormatException e) {
          // no numeric suffix
        }
      }
      return max;
    } finally {
      sql.close(rs);
    }
  }

  public static void main(String[] args) {

    final Properties serverProperties = new Properties();
    AbstractSql sql = null;
    AbstractSql sqlInfoma = null;

    try {

      try {
        UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
      }
      catch (Exception e2) { }

      // Konfiguration auslesen
      if (args.length < 1) {
        // Missing arguments end the process with exit codes 1, 2 and 3, for the configuration
        // file, the mandant and the connection name in that order.
        B2Protocol.getInstance().severe("Die Konfigurationsdatei wurde nicht angegeben.");
        System.exit(1);
      }

      // Mandant
      if (args.length < 2) {
        B2Protocol.getInstance().severe("Mandant wurde nicht angegeben.");
        System.exit(2);
      }

      // Verbindungsname
      if (args.length < 3) {
        B2Protocol.getInstance().severe("Verbindungsname fehlt.");
        System.exit(3);
      }

      String mandant = args[1];
      String verbindungsname = args[2];

      // Cancelling returns from main; the finally block still runs, but System.exit(0) at the end
      // is not reached.
      String importDatei = FileDialog.execute(null, "Import Infoma", "Import", "txt");
      if(importDatei==null)
        return;

      String dbClass;
      String dbName;

      // Server konfigurieren
      if (args.length > 0)
      {
        B2Parameter.getInstance().load(args[0]);
        serverProperties.putAll(B2Parameter.getInstance().getProperties());
      }

      // Datenbank initialisieren
      dbClass = serverProperties.getProperty("Kai_dbClass");
      dbName = serverProperties.getProperty("Kai_dbName");

      // jetzt die Datenbank erzeugen
      try
      {
        // dbClass names a class in de.ixnovo.halloServer with a static getInstance(String), which
        // is called with dbName. Each failure is rethrown with a message naming the class.
        Class<?> cl = Class.forName("de.ixnovo.halloServer." + dbClass);
        Method m = cl.getMethod("getInstance", new Class[]
            {
                String.class
            });
        sql = (AbstractSql) m.invoke(null, new Object[]
            {
                dbName
            });
      }
      catch (ClassNotFoundException cnfe)
      {
        throw new Exception("Datenbank-Klasse " + dbClass + " nicht gefunden.", cnfe);
      }
      catch (InvocationTargetException ite)
      {
        throw new Exception("Datenbank-Klasse " + dbClass + " kann nicht geladen werden.", ite);
      }
      catch (Exception e)
      {
        throw new Exception("Datenbank-Konfiguration fehlerhaft:\n" + e.toString(), e);
      }

      // Verbindungsparameter lesen
      Properties infoProps = null;
      infoProps = conget(sql, mandant, verbindungsname);

      String tablePrefix = infoProps.getProperty("tablePrefix");

      dbClass = infoProps.getProperty("dbClass");
      dbName = infoProps.getProperty("dbName");

      // jetzt die Datenbank erzeugen
      try
      {
        Class<?> cl = Class.forName("de.ixnovo.halloServer." + dbClass);
        Method m = cl.getMethod("getInstance", new Class[]
            {
                String.class
            });
        sqlInfoma = (AbstractSql) m.invoke(null, new Object[]
            {
                dbName
            });
      }
      catch (ClassNotFoundException cnfe)
      {
        throw new Exception("Datenbank-Klasse " + dbClass + " nicht gefunden.", cnfe);
      }
      catch (InvocationTargetException ite)
      {
        throw new Exception("Datenbank-Klasse " + dbClass + " kann nicht geladen werden.", ite);
      }
      catch (Exception e)
      {
        throw new Exception("Datenbank-Konfiguration fehlerhaft:\n" + e.toString(), e);
      }

      // Read once before the loop and then counted up in memory.
      int lastKoppel = getLastKoppelNummer(tablePrefix, sqlInfoma);

      B3DataGroupItem daten = new B3DataGroupItem();
      // The field order of daten decides which '|' column fills which field.
      XML.registerItemsFromResource("info", "dialog", daten, true, false, true);

      BufferedReader reader = new BufferedReader(new FileReader(importDatei));
      String zeile = reader.readLine();
      int i = 0;
      while(zeile!=null) {
        i++;
        // String.split drops trailing empty strings, so a line ending in empty fields yields fewer
        // values and fails the count check.
        String[] werte = zeile.split("\\|");
        Set<String> fieldNames = daten.fieldNames();
        if(werte.length!=fieldNames.size())
          throw new Exception("Fehler in Zeile " + i + ":Falsche Anzahl von Werten (Group=" + fieldNames.size() + ", Datei=" + werte.length + ").");
        int j = 0;
        for(String fieldName : fieldNames) {
          // Fields outside [Fixed Asset] lose their database field name but still use up a column,
          // because j advances for every field.
          if(!fieldName.startsWith("[Fixed Asset]"))
            ((B2DataElementItem)daten.getItemByFieldName(fieldName)).setDbFieldName(null);
          else
            ((B2DataElementItem)daten.getItemByFieldName(fieldName)).fromExternalString(werte[j]);
          j++;
        }
        // falls keine Key-Nummer angegeben ist, eine erzeugen
        if(((B2DataElementItem)daten.getItemByFieldName("[Fixed Asset].[No_]")).isContentEmpty()) {
          B2DataElementItem itemByFieldName = ((B2DataElementItem)daten.getItemByFieldName("[Fixed Asset].[No_]"));
          lastKoppel++;
          itemByFieldName.fromExternalString("Kai" + lastKoppel);
        }
        // The [Fixed Asset]. qualifiers are stripped from the generated insert text, which then
        // follows the prefixed table name, with daten as the parameter source.
        String insertString = daten.getInsertString().toString().replaceAll("\\[Fixed Asset\\]\\.", "");
        sqlInfoma.executeUpdate("insert into [" + tablePrefix + "Fixed Asset] " + insertString,
            new Object[]{daten});
        zeile = reader.readLine();
      }
      // i counts the lines read, which equals the rows inserted; exactly one gets the singular
      // wording.
      if(i==1)
        JOptionPane.showConfirmDialog(null, "Es wurde " + i + " Datensatz eingespielt.", "Fertig", JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE);
      else
        JOptionPane.showConfirmDialog(null, "Es wurden " + i + " Datensätze eingespielt.", "Fertig", JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE);
    } catch(Exception e) {
      B2Protocol.getInstance().severe(e.getMessage());
      B2Protocol.getInstance().printError(e);
      JOptionPane.showConfirmDialog(null, e.getMessage(), "Fehler", JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE);
    } finally {
      // Each handle is shut down only if it was created.
      if (sql != null) sql.shutdown();
      if (sqlInfoma != null) sqlInfoma.shutdown();
    }

    // hier noch das Programm beenden
    System.exit(0);
  }

}
