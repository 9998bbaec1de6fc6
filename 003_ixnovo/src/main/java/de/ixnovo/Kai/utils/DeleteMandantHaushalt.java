/*
 * Deletes all rows of one mandant, or of one haushalt within it, from a fixed, ordered list of
 * tables, and is meant to run on its own thread. run walks the table map and builds one
 * parameterized delete per table from the columns whose value is set. It counts step so a caller
 * can show progress against getMaxStep. A caller cancels by interrupting the thread returned by
 * getThread, which is checked before each delete. Whether the run finishes, fails or is cancelled,
 * the given user row and its permission row are deleted and inserted again, and any failure
 * message is kept for getErrorMessage.
 */
package de.ixnovo.Kai.utils;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Kai.data.DtaPerm;
import de.ixnovo.Kai.data.DtaUser;
import de.ixnovo.halloServer.AbstractSql;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DeleteMandantHaushalt implements Runnable {

   private final AbstractSql sql;
   /**
    * Values for the where columns, keyed by column name; haushalt and buckr hold the same value.
    */
   private final Map<String, Object> params;
   private final DtaUser dtaUser;
   private final DtaPerm dtaPerm;
   /**
    * Counts the tables visited, skipped ones included.
    */
   private int step;
   private String errorMessage;
   /**
    * Set when run starts, so getThread returns null before that.
    */
   private Thread currentThread;

   /**
    * LinkedHashMap keeps insertion order, so the deletes run in the listed order and step matches
    * the position in this list.
    */
   private static Map<String, String[]> tables = new LinkedHashMap<>();

   static {
      // Schluessel: Tabellenname
      // Wert: Spalten fuer die where-Bedingung (mandant, haushalt, buckr)
      tables.put("abibereich", new String[]{"mandant","haushalt"});
      tables.put("abistamm", new String[]{"mandant","haushalt"});
      tables.put("anltab", new String[]{"mandant","haushalt"});
      tables.put("anltabfields", new String[]{"mandant","haushalt"});
      // Has only a mandant column, so it is skipped when a haushalt is deleted; the user row is
      // restored in run's finally block either way.
      tables.put("benutzer", new String[]{"mandant"});
      tables.put("bereich", new String[]{"mandant", "haushalt"});
      tables.put("bewcolvalue", new String[]{"mandant","haushalt"});
      tables.put("bewegungen", new String[]{"mandant","haushalt"});
      tables.put("connections", new String[]{"mandant", "haushalt"});
      tables.put("ergebnisliste", new String[]{"mandant", "haushalt"});
      tables.put("etagen", new String[]{"mandant", "haushalt"});
      tables.put("etilay", new String[]{"mandant","haushalt"});
      tables.put("etipos", new String[]{"mandant","haushalt"});
      tables.put("etityp", new String[]{"mandant","haushalt"});
      tables.put("freeitemsdef", new String[]{"mandant","haushalt"});
      tables.put("gangliste", new String[]{"mandant","haushalt"});
      tables.put("gebaeude", new String[]{"mandant", "haushalt"});
      tables.put("haupttypen", new String[]{"mandant", "haushalt"});
      tables.put("hisdetail", new String[]{"mandant", "haushalt"});
      tables.put("historie", new String[]{"mandant","haushalt"});
      tables.put("inventar", new String[]{"mandant", "haushalt"});
      tables.put("inventarfoto", new String[]{"mandant","haushalt"});
      tables.put("inventarfremd", new String[]{"mandant"});
      tables.put("inventartmp", new String[]{"mandant", "haushalt"});
      tables.put("inventarfototmp", new String[]{"mandant","haushalt"});
      tables.put("journal", new String[]{"mandant","haushalt"});
      tables.put("journaldetail", new String[]{"mandant","haushalt"});
      tables.put("layoutdef", new String[]{"mandant","haushalt"});
      tables.put("mandanten", new String[]{"mandant", "haushalt"});
      tables.put("meldeclientconfig", new String[]{"mandant"});
      tables.put("mengeneinheit", new String[]{"mandant", "haushalt"});
      tables.put("orgeinheit", new String[]{"mandant", "haushalt"});
      // Filtered by buckr, which the constructor fills with the haushalt value.
      tables.put("permissions", new String[]{"mandant", "buckr"});
      tables.put("raeume", new String[]{"mandant", "haushalt"});
      tables.put("raumliste", new String[]{"mandant", "haushalt"});
      tables.put("rubrik", new String[]{"mandant","haushalt"});
      tables.put("stapel", new String[]{"mandant","haushalt"});
      tables.put("suchfelder", new String[]{"mandant"});
      tables.put("suchkriterien", new String[]{"mandant","haushalt"});
      tables.put("tabellen", new String[]{"mandant","haushalt"});
      tables.put("untertypen", new String[]{"mandant","haushalt"});
      tables.put("zaehlliste", new String[]{"mandant","haushalt"});
   }


   // ---------------------------------------------------------------------------------------------

   public DeleteMandantHaushalt(AbstractSql sql, String mandant, String haushalt, DtaUser dtaUser, DtaPerm dtaPerm) {
      // A null haushalt is allowed and widens the deletion to the whole mandant.
      if(mandant == null) throw new RuntimeException("Mandant erforderlich.");
      this.sql = sql;
      this.params = new HashMap<>();
      this.dtaUser = dtaUser;
      this.dtaPerm = dtaPerm;
      params.put("mandant", mandant);
      params.put("haushalt", haushalt);
      // buckr repeats haushalt so tables keyed by buckr match the same scope.
      params.put("buckr", haushalt);
   }

   @Override
   public void run() {
      currentThread = Thread.currentThread();
      try {
         for (Map.Entry<String, String[]> entry : tables.entrySet()) {
            // Counted before the skip test, so step reaches getMaxStep once every table has been
            // visited.
            step++;

            // bei Loeschung eines Haushalts Tabellen ueberspringen, die nur nach mandant geloescht werden
            boolean hasHaushalt = params.get("haushalt") != null || params.get("buckr") != null;
            // With a haushalt given, tables filtered only by mandant are skipped so the mandant's
            // other haushalte keep their rows.
            if(hasHaushalt && entry.getValue().length < 2) continue;

            StringBuffer sb = new StringBuffer();
            sb.append("delete from ").append(entry.getKey()).append(" where ");
            List<Object> pa = new ArrayList<>();
            for(String s : entry.getValue()) {
               Object p = params.get(s);
               // A null value adds no condition: with haushalt null only mandant=? remains, so the
               // delete covers the whole mandant.
               if(p != null) {
                  sb.append(s).append("=? and ");
                  pa.add(p);
               }
            }
            // Example: for permissions with a haushalt the text ends in "mandant=? and buckr=? and
            // ", and cutting 4 characters removes the final "and " but leaves a trailing space. At
            // least one condition always remains, because every entry lists mandant and mandant is
            // never null.
            sb.delete(sb.length() - 4, sb.length());
            // Cancellation is checked once per table, so an interrupt during a running delete is
            // only seen before the next one; the thrown message becomes errorMessage.
            if(currentThread.isInterrupted()) throw new Exception("Vorgang abgebrochen.");
            sql.executeUpdate(sb.toString(), pa.toArray());
         }
      }
      catch(Exception e) {
         // The first failure ends the loop, and step then shows the table where it stopped.
         errorMessage = e.getMessage();
         B2Protocol.getInstance().error(e);
      }
      // Anschliessend Benutzer wieder anlegen, sonst sind wir "ausgesperrt"
      finally {
         try {
            if(dtaUser != null) {
               // Deleting by primary key before inserting works whether or not the loop removed
               // the user row, for example when a haushalt run skipped benutzer.
               sql.executeUpdate("delete from benutzer where "+dtaUser.pKey.getWhereString(), new Object[] {dtaUser.pKey});
               sql.executeUpdate("insert into benutzer "+dtaUser.getInsertString(), new Object[]{dtaUser});
               // Permissions are only restored together with a user.
               if(dtaPerm != null) {
                  sql.executeUpdate("delete from permissions where "+dtaPerm.pKey.getWhereString(), new Object[] {dtaPerm.pKey});
                  sql.executeUpdate("insert into permissions "+dtaPerm.getInsertString(), new Object[]{dtaPerm});
               }
            }
         }
         catch(Exception e) {
            // This overwrites any message from the loop, so a restore failure is the one reported.
            errorMessage = e.getMessage();
            B2Protocol.getInstance().error(e);
         }
      }
   }

   public int getStep() {
      return step;
   }

   public int getMaxStep() {
      // Counts all listed tables, skipped ones included.
      return tables.size();
   }

   public Thread getThread() {
      return currentThread;
   }

   public String getErrorMessage() {
      return errorMessage;
   }
}
