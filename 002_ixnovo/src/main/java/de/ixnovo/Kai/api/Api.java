package de.ixnovo.Kai.api;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Connections.B2ConnectionClient;
import de.ixnovo.Connections.ISCMEventListener;
import de.ixnovo.Connections.SCMEventManager;
import de.ixnovo.DataItems.B2DataElementBooleanItem;
import de.ixnovo.DataItems.B2DataElementDateItem;
import de.ixnovo.DataItems.B2DataElementDecimalItem;
import de.ixnovo.DataItems.B2DataElementFormatItem;
import de.ixnovo.DataItems.B2DataElementIntegerItem;
import de.ixnovo.DataItems.B2DataElementItem;
import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.DataItems.B3DataGroupItem;
import de.ixnovo.Kai.KaiClientApi;
import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.PojoConverter;
import de.ixnovo.Kai.UserSession;
import de.ixnovo.Kai.cache.CacheManager;
import de.ixnovo.Kai.client.freeitemsdef.FidMethods;
import de.ixnovo.Kai.data.DtaFreeItem;
import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.Kai.data.DtaInvSKey01;
import de.ixnovo.Kai.data.DtaMandant;
import de.ixnovo.Kai.formatter.InvNumFormatterFactory;
import de.ixnovo.Kai.formatter.StandardPattern;
import de.ixnovo.Kai.freeItems.FreeItem;
import de.ixnovo.Kai.freeItems.LookupFunctionsClientProxy;
import de.ixnovo.Kai.freeItems.LookupFunktions;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.OrgEinheit;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.ScreenItems2.B2DialogContext;
import de.ixnovo.halloServer.AbstractSql;
import de.ixnovo.halloServer.B2Connection;
import de.ixnovo.halloServer.RmiDispatcher;
import de.ixnovo.halloServer.messages.B3MessageGetRequest;
import de.ixnovo.halloServer.messages.B3MessageGetResponse;
import de.ixnovo.halloServer.messages.B3MessagePutRequest;
import de.ixnovo.halloServer.messages.B3MessagePutResponse;
import de.ixnovo.halloServer.messages.B3MessageQryRequest;
import de.ixnovo.halloServer.messages.B3MessageQryResponse;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

/**
 * Remote Procedure Call Api für KAI
 * <p>
 * Diese Klasse unterstützt den Zugriff auf Grunddaten, Inventare und Orgeinheiten.
 * Verbindung, Benutzer und Mandant werden gecached.
 */
public class Api implements KaiClientApi {
    // Intervall, in dem unbenutzte Caches (inkl. geöffneter Verbindungen) geleert werden
    private static final Long CACHETIMER = 1 * 60 * 1000L; // 1 Minute
    // Pflichtparameter: Verbindungsart
    private static final String CONNECTION = "Connection";
    // Mandant ist optional
    private static final String MANDANT = "Kai_mandant";
    // Benutzer, der sich anmeldet
    private static final String USERID = "Kai_userID";
    // Passwort des Benutzers
    private static final String PASSWD = "Kai_passwd";
    /**
     * Only these keys are checked up front; the mandant key may be absent because login receives
     * it as given and setMandant enforces mandant per call.
     */
    private static final String[] REQUIRED_PROPS = {CONNECTION, USERID, PASSWD};
    /*
     * Caches, die vom Timer geleert werden, sobald keine Anfrage läuft
     */
    private static final Map<Integer, B2Connection> conCache = new HashMap<>();
    /**
     * Keyed by con.hashCode(); getConnection fills it right after login, so a connection from
     * conCache normally has a session here until the timer clears both together.
     */
    private static final Map<Integer, UserSession> userCache = new HashMap<>();
    /**
     * Key is con.hashCode() concatenated with mandant and haushalt, e.g. 12345 + "TST" + "1000"
     * gives "12345TST1000".
     */
    private static final Map<String, DtaMandant> mandantCache = new HashMap<>();
    // Key of the mandant and haushalt most recently made active by setMandant
    private static String activeMandantKey;
    /**
     * Same composite key as mandantCache; the cached map is handed to callers, who copy it rather
     * than change it.
     */
    private static final Map<String, Map<String, String>> grunddatenFeldlisteCache = new HashMap<>();
    /**
     * Counter zählt, wie viele Anfragen gerade ablaufen.
     * Nur wenn er 0 ist, darf der Timer die Caches leeren.
     */
    private static class CacheUsageCounter {
        /**
         * Number of public calls currently running; nested calls, such as createInventar calling
         * getInventar, count twice.
         */
        private int counter;

        /**
         * Synchronized on the same monitor the timer task locks, so a new request waits until a
         * running cache clear has finished.
         */
        public synchronized void inc() {
            counter++;
        }
        /**
         * Every inc() is paired with a dec() in a finally block, so the counter returns to 0 even
         * when a call throws.
         */
        public synchronized void dec() {
            counter--;
        }
        /**
         * Read only inside synchronized (cuc) in the timer task, which supplies the visibility the
         * missing modifier would.
         */
        public int get() {
            return counter;
        }
    }
    private static final CacheUsageCounter cuc = new CacheUsageCounter();
    /**
     * Timer, der beim Service-Shutdown beendet wird
     */
    private static class CacheClearTimer extends Timer implements ISCMEventListener {
        /**
         * Registers for shutdown events so the timer thread is cancelled with the service.
         */
        public CacheClearTimer() {
            SCMEventManager.getInstance().addSCMEventListener(this);
        }
        public void serviceShutdown(int eventnr) {
            cancel();
        }
    }
    private static final Timer cut = new CacheClearTimer();

    // Leert die Caches periodisch, wenn keine Anfrage läuft
    static {
        // First run after one minute, then every minute; a run that sees an active request skips
        // clearing until the next tick.
        cut.schedule(new TimerTask() {
            @Override
            public void run() {
                // Holding the counter's monitor while clearing keeps inc() from letting a request
                // start on connections that are being closed.
                synchronized (cuc) {
                    if (cuc.get() == 0) {
                        B2Protocol.getInstance().severe("Clear Api Cache " + this.hashCode());
                        // Connections are closed before the maps are cleared; a failing close is
                        // logged and the remaining connections are still closed.
                        for (B2Connection con : conCache.values()) {
                            try {
                                con.close();
                            } catch (Exception e) {
                                B2Protocol.getInstance().error(e);
                            }
                        }
                        // All four caches are cleared together because users and mandant entries
                        // are keyed by connection hash and would otherwise outlive their
                        // connection.
                        conCache.clear();
                        userCache.clear();
                        mandantCache.clear();
                        grunddatenFeldlisteCache.clear();
                    }
                }
            }
        }, CACHETIMER, CACHETIMER);
    }

    /**
     * Api names carry a leading "@"; keys here are the upper-cased DtaInv field names that
     * translateFieldName produces.
     */
    private static Map<String, String> fieldName2fiNameTable;
    private static Map<String, String> fiName2fieldNameTable;
    // Zuordnung der Feldnamen von DtaInv zu den Api-Feldnamen und umgekehrt
    static {
        fieldName2fiNameTable = new HashMap<>();
        fiName2fieldNameTable = new HashMap<>();
        fieldName2fiNameTable.put("MANDANT", "@MANDANT");
        fieldName2fiNameTable.put("HAUSHALT", "@BUCKR");
        fieldName2fiNameTable.put("NUMMER", "@INVNUM");
        fieldName2fiNameTable.put("BEZ", "@BEZ");
        fieldName2fiNameTable.put("BESCHREIB", "@BES");
        fieldName2fiNameTable.put("MENGE", "@MENGE");
        fieldName2fiNameTable.put("EINHEIT", "@EINHEIT");
        fieldName2fiNameTable.put("DATUMZUGANG", "@ZUDAT");
        fieldName2fiNameTable.put("DATUMABGANG", "@ABDAT");
        fieldName2fiNameTable.put("KZABGANG", "@STATUS");
        fieldName2fiNameTable.put("HAUPTTYP", "@TYP");
        fieldName2fiNameTable.put("UNTERTYP", "@UTYP");
        fieldName2fiNameTable.put("INVMUSTER", "@VORLAGE");
        fieldName2fiNameTable.put("GEBAEUDE", "@STANDORT1");
        fieldName2fiNameTable.put("ETAGE", "@STANDORT2");
        fieldName2fiNameTable.put("RAUM", "@STANDORT3");
        fieldName2fiNameTable.put("ORGEINHEIT", "@ORGEINH");
        fieldName2fiNameTable.put("BEREICH", "@UEINH");
        fieldName2fiNameTable.put("AAPPLID", "@APPLID");
        fieldName2fiNameTable.put("ANLKEY", "@ANLKEY");
        fieldName2fiNameTable.put("NOAANLBU", "@NZUO");
        fieldName2fiNameTable.put("ISKOPPELNUMMER", "@ISKOPPEL");
        fieldName2fiNameTable.put("GRUNDABGANG", "@ABGRUND");
        fieldName2fiNameTable.put("FREMDSCHLUESSEL", "@FREMDSL");
        fieldName2fiNameTable.put("ABINUMMER", "@INVENTUR");
        fieldName2fiNameTable.put("DATUMLETZTEINVENT", "@LIDAT");
        fieldName2fiNameTable.put("DATUMERFASSUNG", "@ERDAT");
        fieldName2fiNameTable.put("DATUMSTATUSAENDERUNG", "@STDAT");
        fieldName2fiNameTable.put("USERIDSTATUSAENDERUNG", "@STUID");

        // The reverse table relies on every Api name being unique; a duplicate value would keep
        // only the last field name.
        for (Map.Entry<String, String> entry : fieldName2fiNameTable.entrySet()) {
            fiName2fieldNameTable.put(entry.getValue(), entry.getKey());
        }
    }


    /**
     * Gibt das Inventar einer Inventarnummer zurück
     * @param conProps Properties zum Verbindungsaufbau
     * @param mandant Mandantname
     * @param buckr Haushaltsname
     * @param nummer Inventarnummer
     * @param messages Fehler-/Meldeliste
     * @return Feld - Wertepaar
     */
    public Map<String, String> getInventar(Properties conProps, String mandant, String buckr, String nummer, Map<String, Throwable> messages) {
        // Counted from before the connection is fetched, so the timer cannot close it while this
        // call uses it.
        cuc.inc();
        try {
            B2Connection con = getConnection(conProps);
            // Mandant and haushalt are checked and the number formatter is set before the key is
            // filled, since fromExternalString on the number may depend on that formatter.
            setMandant(con, mandant, buckr);

            // Checked after setMandant, so a missing mandant or haushalt is reported first.
            if (nummer == null) {
                throw new Exception("Inventarnummer erforderlich.");
            }
            B3MessageGetRequest req = MessageFactory.newGetReq(MessageFactory.getInvReq);
            B3MessageGetResponse resp = MessageFactory.newGetResp(MessageFactory.getInvResp);
            DtaInv dtaInv = new DtaInv();
            dtaInv.pKey.manHH.mandant.fromExternalString(mandant);
            dtaInv.pKey.manHH.haushalt.fromExternalString(buckr);
            dtaInv.pKey.nummer.fromExternalString(nummer);
            req.pKey.copyFrom(dtaInv.pKey);
            // Any nonzero return code is an error; the server text becomes the exception message.
            if (con.anfragen3("INVGET", "IANZ", req, resp) != 0) {
                throw new Exception(con.getMessage());
            }
            dtaInv.copyFrom(resp.data);
            return convertDtaInvToMap(con, dtaInv);
        } catch (Throwable t) {
            if (messages != null) {
                messages.put(t.getMessage(), t);
            }
        } finally {
            cuc.dec();
        }
        return null;
    }


    /**
     * Gibt die Inventare zurück, welche auf den QueryFields passen
     * @param conProps Properties zum Verbindungsaufbau
     * @param mandant Mandantname
     * @param buckr Haushaltsname
     * @param queryFields Feld - Wertepaar (Suchwerte) -> mögliche Suchfelder: <br>
     *                    @INVNUM<br>
     *                    @FREMDSL<br>
     *                    @BEZ<br>
     *                    @BES<br>
     *                    @TYP<br>
     *                    @UTYP<br>
     *                    @STANDORT1<br>
     *                    @STANDORT2<br>
     *                    @STANDORT3<br>
     *                    @ORGEINH<br>
     *                    @UEINH<br>
     *                    @MENGE<br>
     *                    @EINHEIT
     * @param token Token
     * @param messages Fehler-/Meldeliste
     * @return Map von Nummer -> Feld - Wertepaar
     */
    @Override
    public Map<String, Map<String, String>> queryInventar(
            Properties conProps,
            String mandant,
            String buckr,
            Map<String, String> queryFields,
            Object[] token,
            Map<String, Throwable> messages) {
        // Same request counting as getInventar; the connection stays valid while this query runs.
        cuc.inc();
        try {
            B2Connection con = getConnection(conProps);
            setMandant(con, mandant, buckr);

            B3MessageQryRequest req = MessageFactory.newQryReq(MessageFactory.qryInvReq);
            B3MessageQryResponse resp = MessageFactory.newQryResp(MessageFactory.qryInvResp);

            ((DtaInvSKey01)req.sKey).manHH.mandant.fromExternalString(mandant);
            ((DtaInvSKey01)req.sKey).manHH.haushalt.fromExternalString(buckr);
            // Starts with a blank so appendToWhere always has a separator before the first
            // condition.
            StringBuffer whereKlausel = new StringBuffer();
            whereKlausel.append(" ");

            // Works on a copy because recognised search fields are removed below; the caller's map
            // is left unchanged.
            Map<String, String> queryFieldsCopy = new HashMap<>();
            queryFieldsCopy.putAll(queryFields);
            // Converted before the removals, so every search value is already in typed form in
            // dtaInv when the where clause is built from its items.
            DtaInv dtaInv = convertMapToDtaInv(con, mandant, buckr, queryFieldsCopy);

            // Where-Klausel für die unterstützten Suchfelder bauen
            String value = queryFieldsCopy.remove("@INVNUM");
            // Blank or missing values add no condition, but the key has still been removed and so
            // is not rejected below.
            if (value != null && value.trim().length() > 0) {
                // The inventory number and the foreign key are compared for equality with fixed
                // lengths 30 and 50; the text fields below use -1 and the extra flag.
                AbstractSql.appendToWhere(whereKlausel, dtaInv.pKey.nummer, "=", false, 30, false, "i");
            }
            value = queryFieldsCopy.remove("@FREMDSL");
            if (value != null && value.trim().length() > 0) {
                AbstractSql.appendToWhere(whereKlausel, dtaInv.data.fremdschluessel, "=", false, 50, false, "i");
            }
            value = queryFieldsCopy.remove("@BEZ");
            if (value != null && value.trim().length() > 0) {
                AbstractSql.appendToWhere(whereKlausel, dtaInv.data.bez, "=", false, -1, true, "i");
            }
            value = queryFieldsCopy.remove("@BES");
            if (value != null && value.trim().length() > 0) {
                AbstractSql.appendToWhere(whereKlausel, dtaInv.data.beschreib, "=", false, -1, true, "i");
            }
            value = queryFieldsCopy.remove("@TYP");
            if (value != null && value.trim().length() > 0) {
                AbstractSql.appendToWhere(whereKlausel, dtaInv.data.hauptTyp, "=", false, -1, true, true, "i");
            }
            value = queryFieldsCopy.remove("@UTYP");
            if (value != null && value.trim().length() > 0) {
                AbstractSql.appendToWhere(whereKlausel, dtaInv.data.unterTyp, "=", false, -1, true, true, "i");
            }
            value = queryFieldsCopy.remove("@STANDORT1");
            if (value != null && value.trim().length() > 0) {
                AbstractSql.appendToWhere(whereKlausel, dtaInv.data.gebaeude, "=", false, -1, true, true, "i");
            }
            value = queryFieldsCopy.remove("@STANDORT2");
            if (value != null && value.trim().length() > 0) {
                AbstractSql.appendToWhere(whereKlausel, dtaInv.data.etage, "=", false, -1, true, true, "i");
            }
            value = queryFieldsCopy.remove("@STANDORT3");
            if (value != null && value.trim().length() > 0) {
                AbstractSql.appendToWhere(whereKlausel, dtaInv.data.raum, "=", false, -1, true, true, "i");
            }
            value = queryFieldsCopy.remove("@ORGEINH");
            if (value != null && value.trim().length() > 0) {
                AbstractSql.appendToWhere(whereKlausel, dtaInv.data.orgEinheit, "=", false, -1, true, true, "i");
            }
            value = queryFieldsCopy.remove("@UEINH");
            if (value != null && value.trim().length() > 0) {
                AbstractSql.appendToWhere(whereKlausel, dtaInv.data.bereich, "=", false, -1, true, true, "i");
            }
            value = queryFieldsCopy.remove("@MENGE");
            if (value != null && value.trim().length() > 0) {
                AbstractSql.appendToWhere(whereKlausel, dtaInv.data.menge, "=", false, -1, true, "i");
            }
            value = queryFieldsCopy.remove("@EINHEIT");
            if (value != null && value.trim().length() > 0) {
                AbstractSql.appendToWhere(whereKlausel, dtaInv.data.einheit, "=", false, -1, true, true, "i");
            }
            // Any key left after the removals is not a supported search field, including "#" free
            // item keys; the whole query fails instead of ignoring it.
            if (!queryFieldsCopy.isEmpty()) {
                StringBuffer sb = new StringBuffer();
                for (String s : queryFieldsCopy.keySet()) {
                    sb.append(s).append(" ");
                }
                throw new Exception("Felder " + sb.toString() + " werden nicht als Suchfelder unterstützt.");
            }
            Map<String, Map<String, String>> result = new LinkedHashMap<>();
            ((DtaInvSKey01)req.sKey).whereKlausel.fromExternalString(whereKlausel.toString());
            // A token from a previous call continues that query; a null first slot starts a new
            // one.
            if (token != null && token.length > 0 && token[0] != null) {
                req.token.copyFrom((B2DataItem) token[0]);
            }
            if (con.anfragen3("INVQRY", "IQRY", req, resp) != 0) {
                throw new Exception(con.getMessage());
            }
            // Rows are kept in server order, keyed by the trimmed inventory number.
            for (int i = 0; i < resp.count.getContent(); i++) {
                DtaInv inv = (DtaInv) resp.getZeile(i);
                result.put(inv.pKey.nummer.toString().trim(), convertDtaInvToMap(con, inv));
            }
            // The response token is written back into the caller's array so the next call can
            // fetch the following rows.
            if (token != null && token.length > 0) {
                token[0] = resp.token;
            }
            return result;
        } catch (Throwable t) {
            if (messages != null) {
                messages.put(t.getMessage(), t);
            }
            return null;
        } finally {
            cuc.dec();
        }
    }


    /**
     * Erzeugt ein neues Inventar mit den spezifizierten Feldern
     * @param conProps Properties zum Verbindungsaufbau
     * @param inv Feld - Wertepaar
     * @param messages Fehler-/Meldeliste
     * @return Erzeugtes Inventar als Feld - Wertepaar
     */
    public Map<String, String> createInventar(Properties conProps, Map<String, String> inv, Map<String, Throwable> messages) {
        // Mandant and haushalt come from the field map itself, so "@MANDANT" and "@BUCKR" must be
        // present.
        cuc.inc();
        try {
            B2Connection con = getConnection(conProps);

            String mandant = inv.get("@MANDANT");
            String buckr = inv.get("@BUCKR");
            setMandant(con, mandant, buckr);

            DtaInv dtaInv = convertMapToDtaInv(con, mandant, buckr, inv);

            B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putInvReq);
            B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putInvResp);
            req.getPKeyZeile(0).copyFrom(dtaInv.pKey);
            req.getDataZeile(0).copyFrom(dtaInv.data);

            // IWRT writes a new record; update and delete use the same INVPUT request with IUPD
            // and IDEL.
            int rc = con.anfragen3("INVPUT", "IWRT", req, resp);
            if (rc != 0) {
                throw new Exception(con.getMessage());
            }
            // A nonzero-length server message after success is passed on as information with a
            // null Throwable.
            if (messages != null && con.getMessage().length() > 0) {
                messages.put(con.getMessage(), null);
            }

            // The response holds the stored key, which may differ from the sent one, so the number
            // is taken from it.
            dtaInv.copyFrom(resp.data);
            // Changes the caller's map: "@INVNUM" is set to the number the server assigned.
            inv.put("@INVNUM", dtaInv.pKey.nummer.toString().trim());
            // Reloads the record so the caller gets the stored state including server-set fields;
            // a failure here adds to messages and returns null.
            return getInventar(conProps, inv.get("@MANDANT"), inv.get("@BUCKR"), inv.get("@INVNUM"), messages);
        } catch (Throwable t) {
            if (messages != null) {
                messages.put(t.getMessage(), t);
            }
        } finally {
            cuc.dec();
        }
        return null;
    }


    /**
     * Aktualisiert das Inventar mit den vorgegebenen Feldwerten
     * @param conProps Properties zum Verbindungsaufbau
     * @param inv Feld - Wertepaar
     * @param messages Fehler-/Meldeliste
     * @return Aktualisiertes Inventar als Feld - Wertepaar
     */
    public Map<String, String> updateInventar(Properties conProps, Map<String, String> inv, Map<String, Throwable> messages) {
        // Same flow as createInventar but with IUPD; "@INVNUM" must be in the map to address the
        // record.
        cuc.inc();
        try {
            B2Connection con = getConnection(conProps);

            String mandant = inv.get("@MANDANT");
            String buckr = inv.get("@BUCKR");
            setMandant(con, mandant, buckr);

            DtaInv dtaInv = convertMapToDtaInv(con, mandant, buckr, inv);

            B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putInvReq);
            B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putInvResp);
            req.getPKeyZeile(0).copyFrom(dtaInv.pKey);
            req.getDataZeile(0).copyFrom(dtaInv.data);

            int rc = con.anfragen3("INVPUT", "IUPD", req, resp);
            if (rc != 0) {
                throw new Exception(con.getMessage());
            }
            if (messages != null && con.getMessage().length() > 0) {
                messages.put(con.getMessage(), null);
            }
            // Reloads after the update so the result reflects what the server stored.
            return getInventar(conProps, inv.get("@MANDANT"), inv.get("@BUCKR"), inv.get("@INVNUM"), messages);
        } catch (Throwable t) {
            if (messages != null) {
                messages.put(t.getMessage(), t);
            }
        } finally {
            cuc.dec();
        }
        return null;
    }


    /**
     * Löscht das Inventar mit den Werten mandant, buckr und nummer
     * @param conProps Properties zum Verbindungsaufbau
     * @param mandant Mandantname
     * @param buckr Haushaltsname
     * @param nummer Inventarnummer
     * @param messages Fehler-/Meldeliste
     * @return Gelöschtes Inventar als Feld - Wertepaar
     */
    public Map<String, String> deleteInventar(Properties conProps, String mandant, String buckr, String nummer, Map<String, Throwable> messages) {
        // Reads the record first so the deleted data can be returned.
        cuc.inc();
        try {
            B2Connection con = getConnection(conProps);
            setMandant(con, mandant, buckr);

            // A missing record leaves its error in messages from getInventar and ends here without
            // a delete request.
            Map<String, String> result = getInventar(conProps, mandant, buckr, nummer, messages);
            if (result == null) {
                return null;
            }

            // The delete request sends the full record built from the freshly read fields, not
            // only the key.
            DtaInv dtaInv = convertMapToDtaInv(con, mandant, buckr, result);

            B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putInvReq);
            B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putInvResp);
            req.getPKeyZeile(0).copyFrom(dtaInv.pKey);
            req.getDataZeile(0).copyFrom(dtaInv.data);

            int rc = con.anfragen3("INVPUT", "IDEL", req, resp);
            if (rc != 0) {
                throw new Exception(con.getMessage());
            }
            if (messages != null && con.getMessage().length() > 0) {
                messages.put(con.getMessage(), null);
            }
            return result;
        } catch (Throwable t) {
            if (messages != null) {
                messages.put(t.getMessage(), t);
            }
        } finally {
            cuc.dec();
        }
        return null;
    }


    /**
     * Liste aller Grunddatenfelder eines Inventars.
     * <p>
     * Die DTD jedes Feldes enthält diese Attribute: <br>
     * 1. name <br>
     * 2. class <br>
     * 3. length <br>
     * 4. metadata
     * @param conProps Properties zum Verbindungsaufbau
     * @param mandant Mandantname
     * @param buckr Haushaltsname
     * @param messages Fehler-/Meldeliste
     * @return Feldname -> Feld DTD
     */
    public Map<String, String> getGrunddatenFeldListe(Properties conProps, String mandant, String buckr, Map<String, Throwable> messages) {
        // Feldname -> Feld DTD
        Map<String, String> result = new LinkedHashMap<>();
        // Unlike the inventory calls, errors leave a partial or empty map instead of null.
        cuc.inc();
        try {
            B2Connection con = getConnection(conProps);
            // Copies the cached list so callers cannot change the cache.
            result.putAll(getGrunddatenFeldListe(con, mandant, buckr));
        } catch (Throwable t) {
            if (messages != null) {
                messages.put(t.getMessage(), t);
            }
        } finally {
            cuc.dec();
        }
        return result;
    }


    /**
     * Liste aller Freifelder für Mandant, Haushalt, Haupttyp und Untertyp
     * @param conProps Properties zum Verbindungsaufbau
     * @param mandant Mandantname
     * @param buckr Haushaltsname
     * @param haupttyp Haupttyp
     * @param untertyp Untertyp
     * @param messages Fehler-/Meldeliste
     * @return Freifeldname (mit #) -> Feld DTD
     */
    public Map<String, String> getFreifeldListe(Properties conProps, String mandant, String buckr, String haupttyp, String untertyp, Map<String, Throwable> messages) {
        // Freifeldname -> Feld DTD
        Map<String, String> result = new TreeMap<>();
        cuc.inc();
        try {
            B2Connection con = getConnection(conProps);

            // LookupFunktions is initialised globally for this mandant before the definitions are
            // read.
            CacheManager cacheManager = new CacheManager(con, mandant);
            LookupFunktions.init(new LookupFunctionsClientProxy(cacheManager));

            TreeMap<String, DtaFreeItem> fidMap = FidMethods.getFreeItemsDef(cacheManager, mandant, buckr, haupttyp, untertyp, null);
            for (DtaFreeItem fid : fidMap.values()) {
                // Free item names get a "#" prefix to keep them apart from the "@" basic fields.
                result.put("#" + fid.pKey.name.toString().trim(), createDTD(new FreeItem(fid).getDataItem()));
            }
        } catch (Throwable t) {
            if (messages != null) {
                messages.put(t.getMessage(), t);
            }
        } finally {
            cuc.dec();
        }
        return result;
    }


    /**
     * Liste der Orgeinheiten im Mandant Haushalt.
     * @param conProps Properties zum Verbindungsaufbau
     * @param mandant Mandantname
     * @param buckr Haushaltsname
     * @param messages Fehler-/Meldeliste
     * @return Orgeinheitname -> Daten der Orgeinheit (Mandant, Buckr, Orgeinheit, Bezeichnung)
     */
    public Map<String, Map<String, String>> getOrgeinheiten(Properties conProps, String mandant, String buckr, Map<String, Throwable> messages) {
        // Orgeinheitname -> Daten der Orgeinheit
        Map<String, Map<String, String>> result = new TreeMap<>();
        cuc.inc();
        try {
            B2Connection con = getConnection(conProps);
            setMandant(con, mandant, buckr);
            // The session was stored by getConnection; setMandant above has already switched it to
            // this mandant and haushalt.
            UserSession user = userCache.get(con.hashCode());
            if (user == null) {
                throw new Exception("Benutzer nicht angemeldet.");
            }
            // The true flag is passed unchanged to the service; the meaning of the result set
            // depends on that service.
            RemoteServiceProviderImpl.getInstance().getOrgEinheitService()
                    .getAllOrgeinheiten(user.getUser(), user.getBuckr(), true)
                    .forEach(oe -> {
                        Map<String, String> daten = new LinkedHashMap<>();
                        daten.put("@MANDANT", oe.getMandant());
                        daten.put("@BUCKR", oe.getBuckr());
                        daten.put("@ORGEINH", oe.getOrgeinheit());
                        daten.put("@BEZ", oe.getBezeichnung());
                        result.put(oe.getOrgeinheit(), daten);
                    });
        } catch (Throwable t) {
            if (messages != null) {
                messages.put(t.getMessage(), t);
            }
        } finally {
            cuc.dec();
        }
        return result;
    }


    /**
     * Implementierung zum Erzeugen einer Orgeinheit
     * <p>
     * @ORGEINH wird als Pflichtfeld erwartet
     * @param conProps Properties zum Verbindungsaufbau
     * @param orgeinhDaten Orgeinheitdaten
     * @param messages Fehler-/Meldeliste
     * @return null
     */
    public Map<String, String> createOrgeinheit(Properties conProps, Map<String, String> orgeinhDaten, Map<String, Throwable> messages) {
        cuc.inc();
        try {
            B2Connection con = getConnection(conProps);

            String mandant = orgeinhDaten.get("@MANDANT");
            String buckr = orgeinhDaten.get("@BUCKR");
            setMandant(con, mandant, buckr);
            UserSession user = userCache.get(con.hashCode());
            if (user == null) {
                throw new Exception("Benutzer nicht angemeldet.");
            }

            OrgEinheit orgEinheit = new OrgEinheit();
            // Mandant, haushalt and org unit are upper-cased; a missing key makes toUpperCase fail
            // and the error lands in messages.
            orgEinheit.setMandant(orgeinhDaten.get("@MANDANT").toUpperCase());
            orgEinheit.setBuckr(orgeinhDaten.get("@BUCKR").toUpperCase());
            orgEinheit.setOrgeinheit(orgeinhDaten.get("@ORGEINH").toUpperCase());
            // The description is passed as given, in its original case.
            orgEinheit.setBezeichnung(orgeinhDaten.get("@BEZ"));
            RemoteServiceProviderImpl.getInstance().getOrgEinheitService().insertOrgeinheit(user.getUser(), orgEinheit);
        } catch (Throwable t) {
            if (messages != null) {
                messages.put(t.getMessage(), t);
            }
        } finally {
            cuc.dec();
        }
        // Always null, even on success; errors are only in messages.
        return null;
    }


    /**
     * Implementierung zum aktualisieren einer Orgeinheit
     * <p>
     * @ORGEINH wird als Pflichtfeld erwartet
     * @param conProps Properties zum Verbindungsaufbau
     * @param orgeinhDaten Orgeinheitdaten
     * @param messages Fehler-/Meldeliste
     * @return null
     */
    public Map<String, String> updateOrgeinheit(Properties conProps, Map<String, String> orgeinhDaten, Map<String, Throwable> messages) {
        cuc.inc();
        try {
            B2Connection con = getConnection(conProps);

            String mandant = orgeinhDaten.get("@MANDANT");
            String buckr = orgeinhDaten.get("@BUCKR");
            setMandant(con, mandant, buckr);
            UserSession user = userCache.get(con.hashCode());
            if (user == null) {
                throw new Exception("Benutzer nicht angemeldet.");
            }

            OrgEinheit orgEinheit = new OrgEinheit();
            // Same key handling as createOrgeinheit: keys upper-cased, description unchanged.
            orgEinheit.setMandant(orgeinhDaten.get("@MANDANT").toUpperCase());
            orgEinheit.setBuckr(orgeinhDaten.get("@BUCKR").toUpperCase());
            orgEinheit.setOrgeinheit(orgeinhDaten.get("@ORGEINH").toUpperCase());
            orgEinheit.setBezeichnung(orgeinhDaten.get("@BEZ"));
            RemoteServiceProviderImpl.getInstance().getOrgEinheitService().updateOrgeinheit(user.getUser(), orgEinheit);
        } catch (Throwable t) {
            if (messages != null) {
                messages.put(t.getMessage(), t);
            }
        } finally {
            cuc.dec();
        }
        return null;
    }


    /**
     * Implementierung zum Löschen einer Orgeinheit
     * <p>
     * @ORGEINH wird als Pflichtfeld erwartet
     * @param conProps Properties zum Verbindungsaufbau
     * @param orgeinhDaten Orgeinheitdaten
     * @param messages Fehler-/Meldeliste
     * @return null
     */
    public Map<String, String> deleteOrgeinheit(Properties conProps, Map<String, String> orgeinhDaten, Map<String, Throwable> messages) {
        cuc.inc();
        try {
            B2Connection con = getConnection(conProps);

            String mandant = orgeinhDaten.get("@MANDANT");
            String buckr = orgeinhDaten.get("@BUCKR");
            setMandant(con, mandant, buckr);
            UserSession user = userCache.get(con.hashCode());
            if (user == null) {
                throw new Exception("Benutzer nicht angemeldet.");
            }

            OrgEinheit orgEinheit = new OrgEinheit();
            // Only the key fields are set; a description is not needed to delete.
            orgEinheit.setMandant(orgeinhDaten.get("@MANDANT").toUpperCase());
            orgEinheit.setBuckr(orgeinhDaten.get("@BUCKR").toUpperCase());
            orgEinheit.setOrgeinheit(orgeinhDaten.get("@ORGEINH").toUpperCase());
            RemoteServiceProviderImpl.getInstance().getOrgEinheitService().deleteOrgeinheit(user.getUser(), orgEinheit);
        } catch (Throwable t) {
            if (messages != null) {
                messages.put(t.getMessage(), t);
            }
        } finally {
            cuc.dec();
        }
        return null;
    }


    /**
     * Hilfsmethode für Grunddatenfeld-Liste
     * <p>
     * Diese Methode nimmt eine Verbindung,  Mandanten- und Haushalt-Namen und findet die dazu passende Liste aus Grunddatenfeldern
     * @param con Verbindung
     * @param mandant Mandantname
     * @param buckr Haushaltsname
     * @return Mapping von Grunddatenfeldnamen -> Feld DTD
     */
    private Map<String, String> getGrunddatenFeldListe(B2Connection con, String mandant, String buckr) throws Exception {
        // Feldnamen -> Feld DTD
        Map<String, String> result = grunddatenFeldlisteCache.get("" + con.hashCode() + mandant + buckr);
        // Built once per connection, mandant and haushalt until the timer clears the cache.
        if (result == null) {
            result = new LinkedHashMap<>();
            // Sets the mandant before building, so the list reflects that mandant's configuration
            // and formatter.
            setMandant(con, mandant, buckr);
            // A fresh DtaInv serves only as a template for field structure and metadata.
            addToFieldList(new DtaInv(), result);
            grunddatenFeldlisteCache.put("" + con.hashCode() + mandant + buckr, result);
        }
        return result;
    }


    /**
     * Hilfsmethode um Properties zu überprüfen
     * @param properties Properties, die die Verbindung, Mandant, Nutzernamen und Passworte enthalten
     * @throws Exception Falls ein erforderlicher Parameter nicht angegeben wurde
     */
    private void checkProperties(Properties properties) throws Exception {
        // Uses containsKey, so a key present with an empty value passes this check.
        for (String requiredProp : REQUIRED_PROPS) {
            if (!properties.containsKey(requiredProp)) {
                throw new Exception("Parameter \"" + requiredProp + "\" erforderlich.");
            }
        }
    }


    /**
     * Gibt eine Verbindung aus Eigenschaften zurück
     * <p>
     * Gibt die gecachte Verbindung zurück oder baut eine neue auf und meldet den Benutzer an
     * @param conProps Properties, die Verbindungsparameter enhalten
     * @return B2Connection
     */
    private B2Connection getConnection(Properties conProps) throws Exception {
        synchronized (conCache) {
        // 1. Erzeuge und cache Verbindung
        B2Connection con = conCache.get(conProps.hashCode());
        // Cache miss: a full setup and login follow, and every step can throw without leaving
        // anything in the caches.
        if (con == null) {
            B2Protocol.getInstance().severe("getConnection " + conProps.hashCode());
            // The service provider is reset before the new connection so it does not keep state
            // from one that was cleared.
            RemoteServiceProviderImpl.resetInstance();
            // Fehlt ein Property?
            checkProperties(conProps);
            // Einstellungen laden
            Settings.getInstance().loadSettings(conProps);
            // Settings must be loaded from conProps before the connection is built from them.
            con = new B2Connection(conProps, "Kai", "02.03");
            B2ConnectionClient client = con.getConnectionClient();
            // Only RMI clients get the service set; other connection types are used as created.
            if (client instanceof RmiDispatcher) {
                ((RmiDispatcher) client).setService(RemoteServiceProviderImpl.getInstance().getIpLen10Service());
            }
            // Benutzer anmelden
            User user = RemoteServiceProviderImpl.getInstance().getUserService().login(
                    conProps.getProperty(MANDANT),
                    conProps.getProperty(USERID),
                    B2Utils.encryptAES(conProps.getProperty(PASSWD)),
                    false
            );
            // The session wraps the logged-in user; profile 2 is what the connection is given.
            UserSession userSession = new UserSession(user);
            con.setUser(userSession.getUser().getUserid(), userSession.getProfile(2));
            // Sets a static name used by dialog code; the last login wins for all connections.
            B2DialogContext.userName = user.getName();
            // Both caches are written only after a successful login, so a failed login is retried
            // on the next call.
            conCache.put(conProps.hashCode(), con);
            userCache.put(con.hashCode(), userSession);
        }
        return con;
        }
    }


    /**
     * Setzt den Mandanten und cacht ihn, sofern er noch nicht im Cache ist
     * @param con Connection
     * @param mandantString String, der den Mandantenname angibt
     * @param haushaltString String, der den Haushaltsname angibt
     * @throws Exception Falls Mandant oder Haushalt fehlt oder der Benutzer nicht angemeldet ist
     */
    private void setMandant(B2Connection con, String mandantString, String haushaltString) throws Exception {
        // On a cache hit the checks below are skipped, so null mandant or haushalt only fails the
        // first time for a key.
        String mandantKey = "" + con.hashCode() + mandantString + haushaltString;
        DtaMandant dtaMandant = mandantCache.get(mandantKey);
        if (dtaMandant == null) {
            B2Protocol.getInstance().severe("setMandant " + con.hashCode() + mandantString + haushaltString);
            // Global caches are reset whenever a new mandant and haushalt combination is loaded on
            // any connection.
            CacheManager.resetCaches();
            activeMandantKey = null;
            // Checked after the cache lookup, so the key string may contain "null"; that key is
            // never stored because the exception follows.
            if (mandantString == null) {
                throw new Exception("Mandant erforderlich.");
            } else if (haushaltString == null) {
                throw new Exception("Haushalt erforderlich.");
            }
            UserSession user = userCache.get(con.hashCode());
            if (user == null) {
                throw new Exception("Benutzer nicht angemeldet.");
            }
            // The session is switched before the Buchungskreis is read so the service works in the
            // new mandant.
            user.setMandant(RemoteServiceProviderImpl.getInstance(), con, mandantString, haushaltString);
            // Buchungskreis laden und als DtaMandant cachen
            Buchungskreis buckrParam = RemoteServiceProviderImpl.getInstance().getMandantenService().getBuchungskreis(user.getUser(), mandantString, haushaltString);
            // Stored as DtaMandant only after every call above has succeeded.
            dtaMandant = PojoConverter.convertToDataGroup(buckrParam, DtaMandant.class);
            mandantCache.put("" + con.hashCode() + mandantString + haushaltString, dtaMandant);
        } else if (!mandantKey.equals(activeMandantKey)) {
            // Switching back to a cached mandant: session and global caches must follow it.
            CacheManager.resetCaches();
            activeMandantKey = null;
            UserSession user = userCache.get(con.hashCode());
            if (user == null) {
                throw new Exception("Benutzer nicht angemeldet.");
            }
            user.setMandant(RemoteServiceProviderImpl.getInstance(), con, mandantString, haushaltString);
        }
        activeMandantKey = mandantKey;
        // Formatter für Inventarnummern setzen
        if (dtaMandant != null && !dtaMandant.pKey.haushalt.isContentEmpty()) {
            try {
                // Uses the class name stored for the mandant; if that fails, the standard pattern
                // is set so later calls have a formatter, and the error still propagates.
                InvNumFormatterFactory.getInstance().setFormatter(dtaMandant.data.invnumformatclass.toString().trim());
            } catch (Exception e) {
                InvNumFormatterFactory.getInstance().setFormatter(StandardPattern.class.getName());
                throw e;
            }
        }
    }


    /**
     * Hilfsmethode um ein Inventar zu konvertieren
     * <p>
     * Konvertiere DtaInv in Strings. Für jedes Grunddatenfeld und jedes Freifeld des Inventars wird ein Eintrag erzeugt.
     * @param con Connection für den Zugriff auf Cache und Lookup-Funktionen
     * @param dtaInv Inventardatensatz
     * @return Inventardatensatz als Feld --> Wertepaar
     */
    private Map<String, String> convertDtaInvToMap(B2Connection con, DtaInv dtaInv) throws Exception {
        // Feldname --> Wert
        Map<String, String> result = new HashMap<>();
        // Grunddatenfelder
        for (String fn : getGrunddatenFeldListe(con, dtaInv.pKey.manHH.mandant.toString(), dtaInv.pKey.manHH.haushalt.toString()).keySet()) {
            // Api-Feldname -> Feldname in DtaInv
            String fieldName = fiName2fieldNameTable.get(fn);
            // Only fields with an Api name appear; the field list and the reverse table share the
            // same names.
            if (fieldName != null) {
                B2DataElementItem item = dtaInv.deepSearchItemByName(fieldName, true);
                if (item != null) {
                    result.put(fn, item.toExternalString());
                }
            }
        }
        // Add free items
        CacheManager cacheManager = new CacheManager(con, dtaInv.pKey.manHH.mandant.toString());
        LookupFunktions.init(new LookupFunctionsClientProxy(cacheManager));
        // The definitions for the record's types are fetched first, then filled with the values
        // from the record's XML.
        Map<String, FreeItem> fiMap = FidMethods.getFreeItems(cacheManager, dtaInv, null);
        FreeItem.xmlStringToFreeItems(dtaInv.data.freeItemsData.toString(), fiMap);

        for (FreeItem fi : fiMap.values()) {
            // Free item keys get the "#" prefix, matching getFreifeldListe.
            result.put("#" + fi.getName(), fi.getStringValue());
        }
        return result;
    }


    /**
     * Konvertiert eine Map von Feldnamen -> Werten in ein Inventar
     * <p>
     * Für jedes Grunddatenfeld und jedes Freifeld (#Name) wird der Wert bestimmt und in das Inventar übertragen.
     * @param con Connection für den Zugriff auf Cache und Lookup-Funktionen
     * @param mandant Mandantname
     * @param buckr Haushaltsname
     * @param inv Map aus Feldnamen --> Wert
     * @return Inventardatensatz
     */
    private DtaInv convertMapToDtaInv(B2Connection con, String mandant, String buckr, Map<String, String> inv) throws Exception {
        DtaInv result = new DtaInv();
        // Basic fields are filled first so mandant and types are set in the record before free
        // item definitions are read from it below.
        for (String fn : getGrunddatenFeldListe(con, mandant, buckr).keySet()) {
            String fieldName = fiName2fieldNameTable.get(fn);
            if (fieldName != null) {
                B2DataElementItem item = result.deepSearchItemByName(fieldName, true);
                if (item != null) {
                    // Wert aus der Map in das Feld setzen
                    String value = inv.get(fn);
                    // Absent keys leave the field at its default; an empty string is still
                    // written.
                    if (value != null) {
                        item.fromExternalString(value);
                    }
                }
            }
        }
        // convert free items
        CacheManager cacheManager = new CacheManager(con, result.pKey.manHH.mandant.toString());
        LookupFunktions.init(new LookupFunctionsClientProxy(cacheManager));
        Map<String, FreeItem> fiMap = FidMethods.getFreeItems(cacheManager, result, null);
        // Freifelder (#Name) übernehmen
        for (Map.Entry<String, String> entry : inv.entrySet()) {
            if (entry.getKey().startsWith("#")) {
                FreeItem fi = fiMap.get(entry.getKey().substring(1));
                fi.setStringValue(entry.getValue());
            }
        }
        // All defined free items are serialised, including those not in the input map, which keep
        // their default values.
        result.data.freeItemsData.setContent(FreeItem.freeItemsToXMLString(fiMap, null));
        return result;
    }


    /**
     * Durchläuft rekursiv alle Felder und fügt die Grunddatenfelder in die Rückgabe-Map ein
     * <p>
     * Felder ohne Api-Feldnamen werden übersprungen.
     * @param item Das zu untersuchende DataItem
     * @param feldListe Feldname -> Feld DTD
     */
    private void addToFieldList(B2DataItem item, Map<String, String> feldListe) {
        // Groups are walked depth first, so the list follows the field order of DtaInv.
        if (item instanceof B3DataGroupItem) {
            B3DataGroupItem grp = (B3DataGroupItem) item;
            for (B2DataItem child : grp.getFields()) {
                addToFieldList(child, feldListe);
            }
        } else if (item instanceof B2DataElementItem) {
            B2DataElementItem field = (B2DataElementItem) item;
            String fieldName = translateFieldName(field);
            // Fields without an Api name are skipped, as are free item data fields.
            if (fieldName != null) {
                feldListe.put(fieldName, createDTD(field));
            }
        }
    }


    /**
     * Hilfsmethode zum Übersetzen der Feldnamen in Api-Feldnamen
     * <p>
     * 1. Felder mit DB-Feldnamen -> zugeordneter Api-Feldname, null falls keiner vorhanden <br>
     * 2. Freifelder: null, sie werden individuell betrachtet.
     * @param field Datenelement
     * @return Api-Feldname
     */
    private String translateFieldName(B2DataElementItem field) {
        String result = null;
        // nur Felder mit DB-Feldnamen
        if (field.getDbFieldName() != null
                // alle freeItemsData geschichten werden individuell betrachtet
                && !field.getFieldName().startsWith("freeItemsData")) {
            result = fieldName2fiNameTable.get(field.getFieldName().toUpperCase());
        }
        return result;
    }


    /**
     * Erzeugt ein XML-Dokument mit den Metadaten eines Feldes als Zeichenkette
     * <p>
     * Das Element "feld" erhält die Attribute: <br>
     * 1. name: getFieldName() des übergebenen Felds <br>
     * 2. class: getClassNameOfItem(field) <br>
     * 3. length: field.extLen() <br>
     * 4. metadata: field.getMetadata().toString()
     * @param field Datenelement
     * @return Feld DTD
     */
    private String createDTD(B2DataElementItem field) {
        // <feld>
        Element root = new Element("feld");
        root.setAttribute("name", field.getFieldName());
        root.setAttribute("class", getClassNameOfItem(field));
        root.setAttribute("length", "" + field.extLen());
        root.setAttribute("metadata", field.getMetadata().toString());
        // Dokument mit <feld> als Wurzel ausgeben
        Document doc = new Document();
        doc.setRootElement(root);
        Format fmt = Format.getRawFormat();
        fmt.setEncoding(StandardCharsets.UTF_8.name());
        return new XMLOutputter(fmt).outputString(doc);
    }

    /**
     * Hilfsmethode zum Bestimmen des Wertetyps eines B2DataElementItems.
     * @param item DatenelementItem
     * @return Klassenname des Wertetyps des Feldes
     * @throws RuntimeException falls die Feldklasse nicht unterstützt wird
     */
    private String getClassNameOfItem(B2DataElementItem item) {
        // Key and format items are exposed as strings as well.
        if (item instanceof B2DataElementStringItem
                || item instanceof B2DataElementKeyItem
                || item instanceof B2DataElementFormatItem) {
            return String.class.getName();
        } else if (item instanceof B2DataElementDateItem) {
            return Date.class.getName();
        } else if (item instanceof B2DataElementBooleanItem) {
                return Boolean.class.getName();
        } else if (item instanceof B2DataElementDecimalItem) {
            return BigDecimal.class.getName();
        } else if (item instanceof B2DataElementIntegerItem) {
            return Integer.class.getName();
        } else {
            // An unsupported item type fails the whole field list, since addToFieldList does not
            // catch it.
            throw new RuntimeException("Unbekannte Feldklasse: " + item.getClass().getName());
        }
    }


    /**
     * Logs each field that is in both maps with a different value, then the keys that exist only
     * in newInv.
     */
    private static void showDiff(Map<String, String> inv, Map<String, String> newInv) {
        List<String> newFields = new ArrayList<>(newInv.keySet());
        for (Map.Entry<String, String> entry : inv.entrySet()) {
            if (newInv.containsKey(entry.getKey())) {
                newFields.remove(entry.getKey());
                String newValue = newInv.get(entry.getKey());
                // A null old value would throw here; null new values are logged as different.
                if (!entry.getValue().equals(newValue)) {
                    B2Protocol.getInstance().severe(entry.getKey() + ": " + entry.getValue() + " <> " + newValue);
                }
            }
        }
        for (String s : newFields) {
            B2Protocol.getInstance().severe("Feld nicht vorhanden: " + s);
        }
    }


    public static void main(String[] args) throws InterruptedException {
        Properties conProps = new Properties();
        if (args != null && args.length > 0) {
            for (String arg : args) {
                // Each argument is key=value split at the first "=", so values may contain further
                // "="; an argument without "=" fails.
                String[] s = arg.split("=", 2);
                conProps.setProperty(s[0], s[1]);
            }
        } else {
            // Without arguments, local defaults are used for the connection.
            conProps.setProperty(CONNECTION, "Local");
            conProps.setProperty("Kai_dbClass", "SQLiteForAndroid");
            conProps.setProperty("Kai_dbName", "../Database/kai.db");
            conProps.setProperty(USERID, "@   KAI");
            conProps.setProperty(PASSWD, "<PASSWORT>");
        }
        Map<String, Throwable> messages = new LinkedHashMap<>();
        KaiClientApi kaiApi;
        try {
            // The implementation is loaded by class name, not referenced directly.
            kaiApi = (KaiClientApi) Class.forName("de.ixnovo.Kai.api.Api").newInstance();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // Read Test
        Map<String, String> queryFields = new HashMap<>();
            // The number is passed padded with blanks, as a fixed-width field value.
            queryFields.put("@INVNUM", "0000000019                    ");
        Object [] token = new Object[1];
        kaiApi.queryInventar(conProps, conProps.getProperty("Mandant", "TST"), conProps.getProperty("Buchungskreis", "1000"), queryFields, token, messages);
        if (messages != null) {
            for (Map.Entry<String, Throwable> entry : messages.entrySet()) {
                // A null Throwable marks an information message; otherwise it is an error and its
                // stack is logged.
                if (entry.getValue() == null) {
                    B2Protocol.getInstance().severe("INFO : " + entry.getKey());
                } else {
                    B2Protocol.getInstance().severe("ERROR: " + entry.getValue());
                    B2Protocol.getInstance().error(entry.getValue());
                }
            }
        }

        Thread.sleep(4000);
    }
}
