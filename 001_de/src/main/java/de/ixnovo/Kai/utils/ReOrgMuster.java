/*
 * Renumbers rows in the inventar table. Every row of a mandant and haushalt whose nummer matches a
 * LIKE pattern is deleted and inserted again under a new number counted up from toNum. Rows whose
 * invMuster held an old number are switched to the new one. main loads the database settings from
 * an encrypted properties file and passes the remaining arguments to execute.
 */
package de.ixnovo.Kai.utils;

import de.ixnovo.Basics.B2ByteBuffer;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.halloServer.AbstractSql;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Properties;

public class ReOrgMuster
{
  private Properties properties = new Properties();
  private AbstractSql sql;

  public ReOrgMuster(Properties properties)
  {
    this.properties.putAll(properties);
  }

  public void execute(String mandant, String haushalt, String fromNum, long toNum) throws Exception
  {
    String dbClass;
    String dbName;

    // Datenbank initialisieren
    dbClass = properties.getProperty("Kai_dbClass");
    dbName = properties.getProperty("Kai_dbName");

    if((dbName==null)||(dbClass==null))
      throw new Exception("Datenbank-Konfiguration fehlerhaft.");

    // jetzt die Datenbank erzeugen
    Class cl = Class.forName("de.ixnovo.halloServer." + dbClass);
    Method m = cl.getMethod("getInstance", new Class[]{String.class});
    sql = (AbstractSql)m.invoke(null, new Object[]{ dbName });

    ArrayList muster = new ArrayList();
    // fromNum is used as a LIKE pattern, so it can match several numbers.
    ResultSet rs = sql.executeQuery("select * from inventar where mandant=? and haushalt=? and nummer like ?",
        new Object[]{mandant, haushalt, fromNum});
    ResultSetMetaData rsm = rs.getMetaData();
    while(rs.next())
    {
      // Every column is copied. Positions 0, 1 and 2 serve as mandant, haushalt and nummer, so the
      // table's first three columns must be in that order.
      ArrayList record = new ArrayList();
      for(int i=1; i<=rsm.getColumnCount(); i++)
      {
        record.add(rs.getObject(i));
      }
      muster.add(record);
      sql.executeUpdate("delete from inventar where mandant=? and haushalt=? and nummer=?",
          new Object[]{record.get(0), record.get(1), record.get(2)});
      B2Protocol.getInstance().severe("Muster " + record.get(2) + " gelöscht");
    }
    sql.close(rs);
    for(int i=0; i<muster.size(); i++)
    {
      ArrayList record = (ArrayList)muster.get(i);
      // Rows that still point at the deleted number through invMuster are moved to its new number.
      int count = sql.executeUpdate("update inventar set invMuster=? where mandant=? and haushalt=? and invMuster=?",
          new Object[]{""+toNum, record.get(0), record.get(1), record.get(2)});
      B2Protocol.getInstance().severe(count + " Inventare mit Muster " + toNum + " initialisiert.");
      StringBuffer insert = new StringBuffer();
      Object[] params = new Object[record.size()];
      for(int j=0; j<record.size(); j++)
      {
        params[j] = record.get(j);
        insert.append("?").append(",");
      }
      // Only the nummer column changes. toNum rises by one per row, so toNum 500 with two matched
      // rows gives 500 and 501, in the order the select returned them.
      params[2] = "" + toNum++;
      sql.executeUpdate("insert into inventar VALUES(" + insert.substring(0, insert.length()-1) + ")", params);
      B2Protocol.getInstance().severe("Muster " + params[2] + " angelegt");
    }

    sql.shutdown();
  }
  public static void main(String[] args) throws Exception
  {
    Properties properties = new Properties();

    // Konfiguration auslesen
    if(args.length>1)
    {

      // Lesen der Konfigurationsdatei (verschlüsselt)
      try {
        // The file is read into a 32767-byte buffer, with the byte count stored as len. The result
        // of B2Utils.decryptAES is loaded as properties, and any failure here exits with code 1.
        FileInputStream fileInputStream = new FileInputStream(args[0]);
        B2ByteBuffer encryptedParameters = new B2ByteBuffer(32767);
        encryptedParameters.len = fileInputStream.read(encryptedParameters.buf);
        fileInputStream.close();
        B2ByteBuffer decryptedParameters = B2Utils.decryptAES(encryptedParameters);
        properties.load(new ByteArrayInputStream(decryptedParameters.buf, 0, decryptedParameters.len));
      } catch (Exception e) {
        B2Protocol.getInstance().severe("==> Unable to read Ini-File");
        B2Protocol.getInstance().printError(e);
        System.exit(1);
      }

      // The arguments after the file are mandant, haushalt, the nummer pattern and the first new
      // number.
      new ReOrgMuster(properties).execute(args[1], args[2], args[3], Long.valueOf(args[4]));

    }
  }



}
