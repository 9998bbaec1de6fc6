/*
 * Maps annotated plain objects to SQL: builds column lists, insert, update and delete statements
 * and where clauses from the field metadata that AnnotationHelper returns, passes every value as a
 * parameter, and reads result rows back into new instances by reflection. Reads go through query,
 * which opens a ResultSet through AbstractSql, creates each object with its no-argument
 * constructor and fills it with setContent. Writes go through executeUpdate or, for insert, a
 * prepared statement on a connection that is taken from AbstractSql and handed back to it.
 * Outgoing values pass through toJdbc and incoming ones through fromJdbc and convertValue, and a
 * per-field DBDataConverter takes precedence in both directions. Converter instances are cached in
 * one static concurrent map, and SQLException and ParseException are rethrown as
 * SQLRuntimeException.
 */
package de.ixnovo.spring;

import de.ixnovo.Annotations.DBDataConverter;
import de.ixnovo.Annotations.Table;
import de.ixnovo.Exceptions.SQLRuntimeException;
import de.ixnovo.halloServer.AbstractSql;
import de.ixnovo.spring.server.DBFieldInfo;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * Lesen und Schreiben von Pojos ueber ihre Annotationen (@Table, @DB, @PKey, @SKey): Zugriff ueber
 * den Primaerschluessel bzw. einen benannten Suchschluessel, sowie die Bausteine fuer eigene
 * SQL-Anweisungen (Spaltenliste, Tabellenname, where-Teil, Sortierung, Blaettern mit Token). Alle
 * Werte werden als Parameter uebergeben. Fehler der Datenbank werden als SQLRuntimeException
 * weitergegeben.
 */
public class SQLHelper {

    /**
     * erlaubte Sortierangabe: [alias.]spalte [asc|desc]
     */
    private static final Pattern ORDER_COLUMN = Pattern.compile("\\s*([A-Za-z_][A-Za-z0-9_]*\\.)?[A-Za-z_][A-Za-z0-9_]*(\\s+(asc|desc))?\\s*",
            Pattern.CASE_INSENSITIVE);

    /**
     * Holds one instance per converter class, created by getConverter on first use and then shared
     * by all callers and threads, so a converter must tolerate concurrent calls.
     */
    private static final Map<Class<?>, DBDataConverter> converters = new ConcurrentHashMap<>();

    /**
     * Private constructor: the class offers only static methods.
     */
    private SQLHelper() {
    }

    // --- Tabellen und Spalten -------------------------------------------------------------------

    /**
     * Name der Tabelle (bzw. View) zum Lesen, null ohne @Table.
     */
    public static String getTableName(Class<?> clazz) {
        Table table = AnnotationHelper.getTableAnnotation(clazz);
        if (table == null) {
            return null;
        }
        // A non-empty name takes precedence over value, so @Table(value = "A", name = "B") reads
        // from "B".
        return table.name().isEmpty() ? table.value() : table.name();
    }

    /**
     * Tabelle mit Alias fuer from/join: " tabelle alias ".
     */
    public static String getTableName(String alias, Class<?> clazz) {
        // The leading and trailing blanks let the result be concatenated straight after "from" or
        // "join"; alias "k" and table "tab" give " tab k ", and an empty alias gives " tab ".
        StringBuilder sb = new StringBuilder(" ").append(getTableName(clazz));
        if (alias != null && !alias.isEmpty()) {
            sb.append(" ").append(alias);
        }
        return sb.append(" ").toString();
    }

    /**
     * Name der Tabelle zum Schreiben (updateName, sonst der Tabellenname).
     */
    private static String getUpdateTableName(Class<?> clazz) {
        Table table = AnnotationHelper.getTableAnnotation(clazz);
        if (table == null) {
            throw new IllegalArgumentException(clazz.getName() + " hat keine @Table-Annotation.");
        }
        // Only insert, update and delete use this name, while every select and count uses
        // getTableName, so reading and writing can target different objects.
        return table.updateName().isEmpty() ? getTableName(clazz) : table.updateName();
    }

    /**
     * Spaltenliste aller DB-Felder fuer ein select: " spalte1, spalte2, ... ".
     */
    public static String createSelectString(Class<?> clazz) {
        return createSelectString((String) null, clazz);
    }

    /**
     * Spaltenliste aller DB-Felder mit vorangestelltem Alias: " a.spalte1, a.spalte2, ... ".
     */
    public static String createSelectString(String alias, Class<?> clazz) {
        // Columns appear in the order of AnnotationHelper.getDBAnnotations; setContent later
        // matches columns by name, so this order does not have to match anything.
        return " " + columnList(alias, Arrays.asList(AnnotationHelper.getDBAnnotations(clazz))) + " ";
    }

    /**
     * Spaltenliste mit vorangestelltem Tabellennamen; ohne allFields nur die schreibbaren Spalten
     * (ohne technischen Schluessel und ohne nur lesbare), passend zu getInsertString(clazz, false).
     */
    public static String createSelectString(String tableName, Class<?> clazz, boolean allFields) {
        // With allFields false the list is exactly insertFields(clazz, false), so the columns line
        // up one to one with the placeholders of getInsertString(clazz, false).
        List<DBFieldInfo> fields = allFields ? Arrays.asList(AnnotationHelper.getDBAnnotations(clazz)) : insertFields(clazz, false);
        return columnList(tableName, fields);
    }

    /**
     * Spalten- und Werteliste fuer ein insert: "(spalte1, spalte2) values(?, ?)". Nur lesbare
     * Spalten fehlen, der technische Schluessel nur mit withIdentity.
     */
    public static String getInsertString(Class<?> clazz, boolean withIdentity) {
        // Fields a and b give "(a, b) values(?, ?)"; the values for these placeholders come from
        // fieldValues over the same list, so both must be built from insertFields with the same
        // flag.
        List<DBFieldInfo> fields = insertFields(clazz, withIdentity);
        StringBuilder cols = new StringBuilder("(");
        StringBuilder values = new StringBuilder(" values(");
        for (Iterator<DBFieldInfo> it = fields.iterator(); it.hasNext();) {
            cols.append(it.next().getDbName());
            values.append("?");
            if (it.hasNext()) {
                cols.append(", ");
                values.append(", ");
            }
        }
        return cols.append(")").append(values).append(")").toString();
    }

    /**
     * The prefix is repeated before every column, and an empty field list yields an empty string.
     */
    private static String columnList(String prefix, List<DBFieldInfo> fields) {
        StringBuilder sb = new StringBuilder();
        for (Iterator<DBFieldInfo> it = fields.iterator(); it.hasNext();) {
            if (prefix != null && !prefix.isEmpty()) {
                sb.append(prefix).append(".");
            }
            sb.append(it.next().getDbName());
            if (it.hasNext()) {
                sb.append(", ");
            }
        }
        return sb.toString();
    }

    /**
     * Decides which columns are written: read-only fields never, the identity field only with
     * withIdentity. Insert, update and createSelectString all build on it, so they agree on the
     * writable columns.
     */
    private static List<DBFieldInfo> insertFields(Class<?> clazz, boolean withIdentity) {
        List<DBFieldInfo> result = new ArrayList<>();
        for (DBFieldInfo fi : AnnotationHelper.getDBAnnotations(clazz)) {
            if (!fi.isReadOnly() && (withIdentity || !fi.isIdentity())) {
                result.add(fi);
            }
        }
        return result;
    }

    /**
     * Fails with IllegalArgumentException when no field is marked as primary key, so select,
     * updatePrimaryKey and deletePrimaryKey stop before any SQL is run.
     */
    private static List<DBFieldInfo> pKeyFields(Class<?> clazz) {
        List<DBFieldInfo> result = new ArrayList<>();
        for (DBFieldInfo fi : AnnotationHelper.getDBAnnotations(clazz)) {
            if (fi.isPKey()) {
                result.add(fi);
            }
        }
        if (result.isEmpty()) {
            throw new IllegalArgumentException(clazz.getName() + " hat keinen Primaerschluessel.");
        }
        // Sorting by key position decides the column order in keyWhere and the value order in
        // keyValues; both walk this same list, so placeholders and parameters stay aligned.
        result.sort(Comparator.comparingInt(DBFieldInfo::getKeyPos));
        return result;
    }

    private static List<DBFieldInfo> sKeyFields(Class<?> clazz, String sKey) {
        List<DBFieldInfo> result = new ArrayList<>();
        // Only fields that AnnotationHelper returns for this key name and that are flagged as
        // search-key fields count as part of the named key.
        for (DBFieldInfo fi : AnnotationHelper.getDBAnnotations2(clazz, sKey)) {
            if (fi.isSKey()) {
                result.add(fi);
            }
        }
        if (result.isEmpty()) {
            // kein benannter Suchschluessel: dann ist es der Name eines einzelnen DB-Feldes
            for (DBFieldInfo fi : AnnotationHelper.getDBAnnotations(clazz)) {
                // The database name is compared ignoring case and the Java field name exactly; the
                // first match is returned alone, so "KUNDE" finds column "kunde", but a field name
                // must match its case.
                if (fi.getDbName().equalsIgnoreCase(sKey) || fi.getPojoFieldName().equals(sKey)) {
                    result.add(fi);
                    return result;
                }
            }
            // Neither a named key nor a single field matched, so every search-key method fails
            // here before any SQL is built.
            throw new IllegalArgumentException(clazz.getName() + ": Suchschluessel " + sKey + " unbekannt.");
        }
        // stabil: bei gleicher keyPos bleibt die Reihenfolge der Felder
        result.sort(Comparator.comparingInt(DBFieldInfo::getKeyPos));
        return result;
    }

    // --- where-Teile ------------------------------------------------------------------------

    /**
     * where-Teil des Suchschluessels: "spalte1=? and spalte2=?".
     */
    public static String createSearchKeyWhereString(Class<?> clazz, String sKey) {
        return createSearchKeyWhereString(clazz, null, sKey, "=");
    }

    /**
     * where-Teil des Suchschluessels mit Alias und Vergleichsoperator: "a.spalte1=? and a.spalte2=?".
     */
    public static String createSearchKeyWhereString(Class<?> clazz, String alias, String sKey, String operator) {
        // Throws IllegalArgumentException through sKeyFields when sKey is neither a named key nor
        // a field.
        return keyWhere(alias, sKeyFields(clazz, sKey), operator);
    }

    private static String keyWhere(String alias, List<DBFieldInfo> fields, String operator) {
        StringBuilder sb = new StringBuilder();
        for (Iterator<DBFieldInfo> it = fields.iterator(); it.hasNext();) {
            if (alias != null && !alias.isEmpty()) {
                sb.append(alias).append(".");
            }
            // A null operator means "=", any other operator is inserted verbatim; alias "a",
            // operator ">=" and fields x, y give "a.x>=? and a.y>=?".
            sb.append(it.next().getDbName()).append(operator == null ? "=" : operator).append("?");
            if (it.hasNext()) {
                sb.append(" and ");
            }
        }
        return sb.toString();
    }

    /**
     * Die Werte des Suchschluessels aus dem Pojo, in der Reihenfolge von createSearchKeyWhereString.
     */
    public static Object[] getSearchKeyParameter(Object pojo, String sKey) {
        return getSearchKeyParameter(pojo, null, sKey, "=");
    }

    public static Object[] getSearchKeyParameter(Object pojo, String alias, String sKey, String operator) {
        // Values come in the order of sKeyFields, which is the same order
        // createSearchKeyWhereString uses for its placeholders.
        return keyValues(pojo, sKeyFields(pojo.getClass(), sKey));
    }

    private static Object[] keyValues(Object pojo, List<DBFieldInfo> fields) {
        Object[] result = new Object[fields.size()];
        for (int i = 0; i < result.length; i++) {
            // Each value goes through toJdbc, so a null String key becomes "" and a Boolean
            // becomes 1/0 or "X"/"" depending on the column's JDBC type.
            result[i] = toJdbc(fields.get(i), getFieldValue(pojo, fields.get(i).getPojoFieldName()));
        }
        return result;
    }

    // --- Sortierung und Blaettern -------------------------------------------------------------

    /**
     * Sortierung fuer getSelectSuffix: "spalte1, spalte2 desc"; null ohne Sortierung.
     */
    public static String getOrderString(List<String> order) {
        return getOrderString(null, order);
    }

    /**
     * Sortierung mit Alias vor jeder Spalte ohne eigenen Alias.
     */
    public static String getOrderString(String alias, List<String> order) {
        // Null tells the caller to leave out the order by clause entirely.
        if (order == null || order.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        // withKey appends "id" unless an entry carries its own alias; ["name desc"] with alias "k"
        // yields "k.name desc, k.id".
        for (Iterator<String> it = withKey(order).iterator(); it.hasNext();) {
            // checkOrderColumn throws IllegalArgumentException for anything but [alias.]column
            // [asc|desc], so only identifiers and a direction reach the SQL text.
            sb.append(withAlias(alias, checkOrderColumn(it.next()).trim()));
            if (it.hasNext()) {
                sb.append(", ");
            }
        }
        return sb.toString();
    }

    /**
     * Bedingung fuer das Blaettern (keyset): liefert die Zeilen, die in der Sortierung order (mit
     * dem Schluessel id, siehe withKey) nach der Zeile token folgen. Fuer [a, b desc]:
     * "(a>? or a=? and (b<? or b=? and (id>?)))". Die Werte liefert buildTokenParams.
     */
    public static String buildTokenWhere(Object token, List<String> order) {
        return buildTokenWhere(null, token, order);
    }

    public static String buildTokenWhere(String alias, Object token, List<String> order) {
        StringBuilder where = new StringBuilder();
        // Without a token the result is an empty string, meaning the first page with no extra
        // condition.
        if (token != null) {
            if (order == null || order.isEmpty()) {
                throw new IllegalArgumentException("SQLHelper.buildTokenWhere: Token ohne Sortierung.");
            }
            List<String> keyOrder = withKey(order);
            for (Iterator<String> it = keyOrder.iterator(); it.hasNext();) {
                // Each entry is validated and reduced to column and direction; a missing direction
                // counts as asc.
                String[] o = splitOrder(checkOrderColumn(it.next()));
                String column = withAlias(alias, o[0]);
                // A descending column must be smaller and an ascending one larger than the token's
                // value for the row to come later in the sort order.
                String comparator = o[1].equals("desc") ? "<" : ">";
                where.append("(").append(column).append(comparator).append("?");
                // Every column except the last adds a tie branch "or column=? and", which leads
                // into the comparison on the next column.
                if (it.hasNext()) {
                    where.append(" or ").append(column).append("=? and ");
                }
            }
            // One closing parenthesis per column balances the one opened per column; [a] becomes
            // [a, id] and yields "(a>? or a=? and (id>?))".
            keyOrder.forEach(o -> where.append(")"));
        }
        return where.toString();
    }

    /**
     * Die Werte zu buildTokenWhere: jede Spalte ausser der letzten zweimal. Spalten werden ueber
     * ihren DB-Namen oder den Feldnamen im Pojo gefunden.
     */
    public static List<Object> buildTokenParams(Object token, List<String> order) {
        // Yields 2n-1 values for n columns after withKey: [a, b desc] plus id gives a, a, b, b,
        // id, matching the five placeholders of buildTokenWhere.
        List<Object> result = new ArrayList<>();
        if (token != null) {
            if (order == null || order.isEmpty()) {
                throw new IllegalArgumentException("SQLHelper.buildTokenParams: Token ohne Sortierung.");
            }
            // The map is keyed by lower-cased database names with Locale.ROOT, so order entries
            // match regardless of case and independently of the default locale.
            Map<String, DBFieldInfo> byDbName = new HashMap<>();
            for (DBFieldInfo fi : AnnotationHelper.getDBAnnotations(token.getClass())) {
                byDbName.put(fi.getDbName().toLowerCase(Locale.ROOT), fi);
            }
            for (Iterator<String> it = withKey(order).iterator(); it.hasNext();) {
                // Only the column part is used; the direction does not change the values, and a
                // prefix such as "k." is stripped in the next step.
                String name = splitOrder(it.next())[0];
                int idx = name.indexOf('.');
                if (idx >= 0) {
                    name = name.substring(idx + 1);
                }
                Object value;
                DBFieldInfo fi = byDbName.get(name.toLowerCase(Locale.ROOT));
                // A known database column whose field exists is read and converted with toJdbc;
                // otherwise the name is taken as a Java field name and read raw, and getFieldValue
                // throws if it does not exist either.
                if (fi != null && hasField(token.getClass(), fi.getPojoFieldName())) {
                    value = toJdbc(fi, getFieldValue(token, fi.getPojoFieldName()));
                } else {
                    value = getFieldValue(token, name);
                }
                result.add(value);
                // The value is added a second time for the "column=?" tie branch, which
                // buildTokenWhere emits for every column except the last.
                if (it.hasNext()) {
                    result.add(value);
                }
            }
        }
        return result;
    }

    /**
     * Die Sortierung mit dem Schluessel der Tabelle (id) als letzter Spalte, damit sie eindeutig ist
     * und beim Blaettern keine gleichen Zeilen verloren gehen. Spalten mit eigenem Alias (join ohne
     * einheitlichen Alias) nennen keine einzelne Tabelle: dann bleibt order, wie sie ist.
     */
    private static List<String> withKey(List<String> order) {
        // If any entry carries an alias the same list is returned unchanged, so no "id" is
        // appended and the pagination order may not be unique.
        if (order.stream().anyMatch(o -> o != null && o.indexOf('.') >= 0)) {
            return order;
        }
        // Works on a copy so the caller's list is not modified.
        List<String> result = new ArrayList<>(order);
        result.add("id");
        return result;
    }

    private static String checkOrderColumn(String s) {
        // matches() requires the whole string to fit the pattern, and null is rejected as well.
        if (s == null || !ORDER_COLUMN.matcher(s).matches()) {
            throw new IllegalArgumentException("Ungültige Sortierung: " + s);
        }
        return s;
    }

    /**
     * Zerlegt "spalte desc" in {spalte, "desc"} bzw. {spalte, "asc"}.
     */
    private static String[] splitOrder(String s) {
        // "  b  DESC " becomes {"b", "desc"} and "b" becomes {"b", "asc"}; any second word other
        // than desc counts as asc.
        String[] parts = s.trim().split("\\s+");
        String direction = parts.length > 1 && parts[1].equalsIgnoreCase("desc") ? "desc" : "asc";
        return new String[] { parts[0], direction };
    }

    private static String withAlias(String alias, String column) {
        // A column that already has its own alias keeps it, so an explicit "x.col" is never
        // prefixed a second time.
        if (alias == null || alias.isEmpty() || column.indexOf('.') >= 0) {
            return column;
        }
        return alias + "." + column;
    }

    // --- Lesen ------------------------------------------------------------------------------

    /**
     * Liest das Pojo ueber seinen Primaerschluessel; null, wenn nicht vorhanden.
     */
    public static <T> T select(AbstractSql sql, T pojo) {
        // The passed object only supplies the key values; the result is a new instance filled from
        // the row, and the passed object is not changed.
        List<DBFieldInfo> keys = pKeyFields(pojo.getClass());
        // A limit of 1 makes query stop after the first row even if the key is not unique.
        List<T> result = query(sql, selectFrom(pojo.getClass()) + " where " + keyWhere(null, keys, "="),
                Arrays.asList(keyValues(pojo, keys)), pojo.getClass(), 1);
        return result.isEmpty() ? null : result.get(0);
    }

    /**
     * Liest das erste Pojo zum Suchschluessel; null, wenn keines vorhanden ist.
     */
    public static <T> T selectSearchKey(AbstractSql sql, T pojo, String sKey) {
        // Same as select, but with the search key; with several matching rows the first one
        // delivered is returned.
        List<T> result = querySearchKey(sql, pojo, sKey, 1);
        return result.isEmpty() ? null : result.get(0);
    }

    /**
     * Liest alle Pojos zum Suchschluessel.
     */
    public static <T> List<T> selectAllSearchKey(AbstractSql sql, T pojo, String sKey) {
        // -1 means no row limit in query.
        return querySearchKey(sql, pojo, sKey, -1);
    }

    /**
     * Liest alle Zeilen zum Suchschluessel als ResultSet (mit sql.close(rs) schliessen).
     */
    public static ResultSet selectAllSearchKeyResultSet(AbstractSql sql, Object pojo, String sKey) {
        // The caller takes over the open ResultSet and must close it; nothing here closes it.
        List<DBFieldInfo> keys = sKeyFields(pojo.getClass(), sKey);
        return selectAll(sql, selectFrom(pojo.getClass()) + " where " + keyWhere(null, keys, "="),
                Arrays.asList(keyValues(pojo, keys)));
    }

    /**
     * Liest alle Pojos der Tabelle.
     */
    public static <T> List<T> selectAll(AbstractSql sql, Class<T> clazz) {
        // Without a where or order by clause, every row is read in the order the database delivers
        // it.
        return query(sql, selectFrom(clazz), null, clazz, -1);
    }

    /**
     * Fuehrt das select mit den Parametern aus und liefert die Pojos; Spalten der Ergebnismenge
     * werden den DB-Feldern ueber ihren Namen zugeordnet.
     */
    public static <T> List<T> selectAll(AbstractSql sql, String select, List<Object> params, Class<T> clazz) {
        return query(sql, select, params, clazz, -1);
    }

    /**
     * Fuehrt das select mit den Parametern aus (ResultSet mit sql.close(rs) schliessen).
     */
    public static ResultSet selectAll(AbstractSql sql, String select, List<Object> params) {
        try {
            // A null parameter list is passed as a null array, which means a statement without
            // parameters.
            return sql.executeQuery(select, params == null ? null : params.toArray());
        } catch (SQLException | ParseException e) {
            throw new SQLRuntimeException(e);
        }
    }

    private static String selectFrom(Class<?> clazz) {
        // createSelectString pads with blanks, giving e.g. "select a, b from tab".
        return "select" + createSelectString(clazz) + "from " + getTableName(clazz);
    }

    private static <T> List<T> querySearchKey(AbstractSql sql, T pojo, String sKey, int max) {
        List<DBFieldInfo> keys = sKeyFields(pojo.getClass(), sKey);
        return query(sql, selectFrom(pojo.getClass()) + " where " + keyWhere(null, keys, "="),
                Arrays.asList(keyValues(pojo, keys)), pojo.getClass(), max);
    }

    @SuppressWarnings("unchecked")
    private static <T> List<T> query(AbstractSql sql, String select, List<Object> params, Class<?> clazz, int max) {
        List<T> result = new ArrayList<>();
        // The ResultSet is closed in the finally block even if reading or creating an instance
        // fails.
        ResultSet rs = selectAll(sql, select, params);
        try {
            // The limit is checked before rs.next(), so with max 1 no second row is fetched.
            while ((max < 0 || result.size() < max) && rs.next()) {
                // Needs an accessible no-argument constructor; if it is missing or inaccessible,
                // the ReflectiveOperationException is wrapped in a RuntimeException below.
                T pojo = (T) clazz.getDeclaredConstructor().newInstance();
                setContent(rs, pojo);
                result.add(pojo);
            }
        } catch (SQLException e) {
            throw new SQLRuntimeException(e);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(clazz.getName() + ": " + e, e);
        } finally {
            sql.close(rs);
        }
        return result;
    }

    /**
     * Uebernimmt die Spalten der aktuellen Zeile in die DB-Felder des Pojos; Felder ohne Spalte in
     * der Ergebnismenge bleiben unveraendert.
     */
    public static void setContent(ResultSet rs, Object pojo) throws SQLException {
        // Column labels are used, so a column renamed with "as" in a custom select fills the field
        // of that name; lower-casing makes the match ignore case.
        ResultSetMetaData md = rs.getMetaData();
        Set<String> columns = new HashSet<>();
        for (int i = 1; i <= md.getColumnCount(); i++) {
            columns.add(md.getColumnLabel(i).toLowerCase(Locale.ROOT));
        }
        for (DBFieldInfo fi : AnnotationHelper.getDBAnnotations(pojo.getClass())) {
            // Fields whose column is missing from the result keep the value their constructor gave
            // them.
            if (columns.contains(fi.getDbName().toLowerCase(Locale.ROOT))) {
                setFieldValue(pojo, fi.getPojoFieldName(), fromJdbc(fi, rs, fi.getDbName()));
            }
        }
    }

    // --- Zaehlen ----------------------------------------------------------------------------

    /**
     * Anzahl der Zeilen zum Suchschluessel.
     */
    public static int countSearchKey(AbstractSql sql, Object pojo, String sKey) {
        List<DBFieldInfo> keys = sKeyFields(pojo.getClass(), sKey);
        // Counting uses the reading table name, while deleteSearchKey with the same key uses the
        // writing table name.
        return count(sql, "select count(*) from " + getTableName(pojo.getClass()) + " where " + keyWhere(null, keys, "="),
                keyValues(pojo, keys));
    }

    /**
     * Anzahl der Zeilen der Tabelle.
     */
    public static int count(AbstractSql sql, Class<?> clazz) {
        return count(sql, "select count(*) from " + getTableName(clazz), null);
    }

    private static int count(AbstractSql sql, String select, Object[] params) {
        ResultSet rs = selectAll(sql, select, params == null ? null : Arrays.asList(params));
        try {
            // An empty result counts as 0.
            return rs.next() ? rs.getInt(1) : 0;
        } catch (SQLException e) {
            throw new SQLRuntimeException(e);
        } finally {
            sql.close(rs);
        }
    }

    // --- Schreiben ----------------------------------------------------------------------------

    /**
     * Fuegt das Pojo ein; ein technischer Schluessel wird von der Datenbank vergeben und in das
     * Pojo zurueckgeschrieben. Liefert die Anzahl der eingefuegten Zeilen.
     */
    public static int insert(AbstractSql sql, Object pojo) {
        Class<?> clazz = pojo.getClass();
        List<DBFieldInfo> fields = insertFields(clazz, false);
        DBFieldInfo identity = null;
        // If several fields are marked identity, the last one found receives the generated key.
        for (DBFieldInfo fi : AnnotationHelper.getDBAnnotations(clazz)) {
            if (fi.isIdentity()) {
                identity = fi;
            }
        }
        // The identity column is left out of the insert, so the database assigns it.
        String stmt = "insert into " + getUpdateTableName(clazz) + " " + getInsertString(clazz, false);
        Object[] params = fieldValues(pojo, fields);
        try {
            Connection con = sql.getConnection();
            try {
                // Generated keys are requested only when an identity field exists; otherwise
                // getGeneratedKeys is never called.
                PreparedStatement ps = identity != null ? con.prepareStatement(stmt, Statement.RETURN_GENERATED_KEYS)
                        : con.prepareStatement(stmt);
                try {
                    sql.setInParm(ps, params);
                    int result = ps.executeUpdate();
                    if (identity != null) {
                        ResultSet keys = ps.getGeneratedKeys();
                        try {
                            // The first generated key is read as a long and converted to the
                            // field's type, e.g. Integer through convertValue; if the driver
                            // returns no key, the field is left unchanged.
                            if (keys.next()) {
                                setFieldValue(pojo, identity.getPojoFieldName(), convertValue(keys.getLong(1), identity.getJavaType()));
                            }
                        } finally {
                            keys.close();
                        }
                    }
                    return result;
                } finally {
                    ps.close();
                }
            } finally {
                // The steps unwind in reverse: generated keys closed, then the statement, then the
                // connection handed back, so the connection is released even if the insert fails.
                sql.releaseConnection(con);
            }
        } catch (SQLException | ParseException e) {
            throw new SQLRuntimeException(e);
        }
    }

    /**
     * Fuegt alle Pojos ein. Liefert null, wenn alle eingefuegt wurden, sonst die Pojos, deren
     * Einfuegen fehlschlug.
     */
    public static <T> List<T> batchInsert(AbstractSql sql, List<T> pojoList) {
        // Each object is inserted by its own insert call, and a failure does not stop the loop;
        // this method opens no common transaction.
        List<T> errors = new ArrayList<>();
        for (T pojo : pojoList) {
            try {
                // An update count other than 1 also counts as failure.
                if (insert(sql, pojo) != 1) {
                    errors.add(pojo);
                }
            } catch (SQLRuntimeException e) {
                // Only SQLRuntimeException is caught, so an IllegalArgumentException (for example
                // a missing @Table) ends the loop, and objects inserted before it stay inserted.
                de.ixnovo.Basics.B2Protocol.getInstance().severe("batchInsert: " + pojo + " -> " + e.getCause());
                errors.add(pojo);
            }
        }
        // Returns null instead of an empty list when nothing failed.
        return errors.isEmpty() ? null : errors;
    }

    /**
     * Loescht alle Pojos ueber ihren Primaerschluessel. Liefert null, wenn alle geloescht wurden,
     * sonst die Pojos, die nicht geloescht werden konnten.
     */
    public static <T> List<T> batchDelete(AbstractSql sql, List<T> pojoList) {
        List<T> errors = new ArrayList<>();
        for (T pojo : pojoList) {
            try {
                // A count other than 1, e.g. 0 when no row had that key, puts the object in the
                // error list.
                if (deletePrimaryKey(sql, pojo) != 1) {
                    errors.add(pojo);
                }
            } catch (SQLRuntimeException e) {
                de.ixnovo.Basics.B2Protocol.getInstance().severe("batchDelete: " + pojo + " -> " + e.getCause());
                errors.add(pojo);
            }
        }
        return errors.isEmpty() ? null : errors;
    }

    /**
     * Aendert alle schreibbaren Spalten der Zeile mit dem Primaerschluessel des Pojos.
     */
    public static int updatePrimaryKey(AbstractSql sql, Object pojo) {
        return update(sql, pojo, pKeyFields(pojo.getClass()));
    }

    /**
     * Aendert alle schreibbaren Spalten der Zeilen mit dem Suchschluessel des Pojos.
     */
    public static int updateSearchKey(AbstractSql sql, Object pojo, String sKey) {
        return update(sql, pojo, sKeyFields(pojo.getClass(), sKey));
    }

    private static int update(AbstractSql sql, Object pojo, List<DBFieldInfo> keys) {
        Class<?> clazz = pojo.getClass();
        List<DBFieldInfo> fields = new ArrayList<>();
        // The set list is the writable non-identity fields minus the key fields (checked with
        // List.contains), so key columns appear only in the where clause.
        for (DBFieldInfo fi : insertFields(clazz, false)) {
            if (!keys.contains(fi)) {
                fields.add(fi);
            }
        }
        StringBuilder stmt = new StringBuilder("update ").append(getUpdateTableName(clazz)).append(" set ");
        for (Iterator<DBFieldInfo> it = fields.iterator(); it.hasNext();) {
            stmt.append(it.next().getDbName()).append("=?");
            if (it.hasNext()) {
                stmt.append(", ");
            }
        }
        stmt.append(" where ").append(keyWhere(null, keys, "="));
        // Set values come first and key values after them, in the same order as the placeholders
        // in "set ... where ...".
        List<Object> params = new ArrayList<>(Arrays.asList(fieldValues(pojo, fields)));
        params.addAll(Arrays.asList(keyValues(pojo, keys)));
        return executeUpdate(sql, stmt.toString(), params.toArray());
    }

    /**
     * Loescht die Zeile mit dem Primaerschluessel des Pojos.
     */
    public static int deletePrimaryKey(AbstractSql sql, Object pojo) {
        List<DBFieldInfo> keys = pKeyFields(pojo.getClass());
        // Deleting uses the writing table name and the key values converted by toJdbc, as in
        // select.
        return executeUpdate(sql, "delete from " + getUpdateTableName(pojo.getClass()) + " where " + keyWhere(null, keys, "="),
                keyValues(pojo, keys));
    }

    /**
     * Loescht die Zeilen mit dem Suchschluessel des Pojos.
     */
    public static int deleteSearchKey(AbstractSql sql, Object pojo, String sKey) {
        List<DBFieldInfo> keys = sKeyFields(pojo.getClass(), sKey);
        return executeUpdate(sql, "delete from " + getUpdateTableName(pojo.getClass()) + " where " + keyWhere(null, keys, "="),
                keyValues(pojo, keys));
    }

    /**
     * Fuehrt eine Anweisung mit Parametern aus; liefert die Anzahl der betroffenen Zeilen.
     */
    public static int executeUpdate(AbstractSql sql, String stmt, Object... params) {
        try {
            // Parameters are passed unchanged to AbstractSql, and its checked exceptions become
            // SQLRuntimeException.
            return sql.executeUpdate(stmt, params);
        } catch (SQLException | ParseException e) {
            throw new SQLRuntimeException(e);
        }
    }

    // --- Werte ------------------------------------------------------------------------------

    private static Object[] fieldValues(Object pojo, List<DBFieldInfo> fields) {
        // Same conversion as keyValues; the result order follows the field list and so its
        // placeholders.
        Object[] result = new Object[fields.size()];
        for (int i = 0; i < result.length; i++) {
            DBFieldInfo fi = fields.get(i);
            result[i] = toJdbc(fi, getFieldValue(pojo, fi.getPojoFieldName()));
        }
        return result;
    }

    private static DBDataConverter getConverter(DBFieldInfo fi) {
        Class<? extends DBDataConverter> c = fi.getConverter();
        // Both null and the interface class DBDataConverter itself mean that the field has no
        // converter.
        if (c == null || c == DBDataConverter.class) {
            return null;
        }
        // If creation fails, the exception is wrapped in a RuntimeException and nothing is cached,
        // so the next call tries again.
        return converters.computeIfAbsent(c, k -> {
            try {
                return (DBDataConverter) k.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * Java-Wert eines Feldes als Parameter fuer die Datenbank.
     */
    private static Object toJdbc(DBFieldInfo fi, Object value) {
        DBDataConverter converter = getConverter(fi);
        if (converter != null) {
            // The converter also receives null, and its result is used unchanged; the null
            // handling and the type conversions below are skipped.
            return converter.convert2Jdbc(value);
        }
        if (value == null) {
            // Schluesselfelder sind nie NULL: das Old-Kai schreibt leere Schluessel als ' ', und
            // NULL wuerde weder gefunden noch von UNIQUE-Schluesseln erfasst
            if ((!fi.isNullValues() || fi.isPKey() || fi.isSKey()) && fi.getJavaType() == String.class) {
                return "";
            }
            return null;
        }
        if (value instanceof Boolean) {
            // Integer column types get 1/0 and CHAR/VARCHAR get "X"/""; convertValue maps "X" back
            // to true and "" to false. Any other type receives the Boolean unchanged.
            switch (fi.getJdbcType()) {
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
            case Types.BIGINT:
                return ((Boolean) value) ? 1 : 0;
            case Types.CHAR:
            case Types.VARCHAR:
                return ((Boolean) value) ? "X" : "";
            default:
                return value;
            }
        }
        // A plain java.util.Date becomes a Timestamp with the same milliseconds; java.sql.Date and
        // Timestamp are passed unchanged.
        if (value instanceof java.util.Date && !(value instanceof Timestamp) && !(value instanceof java.sql.Date)) {
            return new Timestamp(((java.util.Date) value).getTime());
        }
        return value;
    }

    /**
     * Wert einer Spalte der aktuellen Zeile im Typ des Feldes.
     */
    private static Object fromJdbc(DBFieldInfo fi, ResultSet rs, String column) throws SQLException {
        DBDataConverter converter = getConverter(fi);
        Object value;
        // Long text and binary columns are read with typed getters; any other type is read with
        // getObject, and a Clob or Blob returned there is read fully into a String or byte array.
        switch (fi.getJdbcType()) {
        case Types.CLOB:
        case Types.LONGVARCHAR:
            value = rs.getString(column);
            break;
        case Types.BLOB:
        case Types.BINARY:
        case Types.VARBINARY:
        case Types.LONGVARBINARY:
            value = rs.getBytes(column);
            break;
        default:
            value = rs.getObject(column);
            if (value instanceof Clob) {
                Clob clob = (Clob) value;
                value = clob.getSubString(1, (int) clob.length());
            } else if (value instanceof Blob) {
                Blob blob = (Blob) value;
                value = blob.getBytes(1, (int) blob.length());
            }
        }
        // The converter runs after the read and also receives null values; its result bypasses
        // convertValue.
        if (converter != null) {
            return converter.convert2Java(value);
        }
        if (value == null) {
            return null;
        }
        return convertValue(value, fi.getJavaType());
    }

    /**
     * Setzt einen Datenbankwert in den Java-Typ um.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static Object convertValue(Object value, Class<?> type) {
        if (value == null) {
            return null;
        }
        // Only trailing blanks are removed, so CHAR padding "abc  " becomes "abc" and a key stored
        // as " " reads back as "".
        if (type == String.class) {
            return trimRight(value.toString());
        }
        // A value already of the target type is returned unchanged; strings go through the parsing
        // branches below.
        if (type.isInstance(value) && !(value instanceof String)) {
            return value;
        }
        if (type == Integer.class || type == int.class) {
            // Numbers are narrowed with the Number methods, e.g. BigDecimal 12.7 becomes 12; text
            // is trimmed and parsed, and unparsable text throws NumberFormatException.
            return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString().trim());
        }
        if (type == Long.class || type == long.class) {
            return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
        }
        if (type == Short.class || type == short.class) {
            return value instanceof Number ? ((Number) value).shortValue() : Short.valueOf(value.toString().trim());
        }
        if (type == Double.class || type == double.class) {
            return value instanceof Number ? ((Number) value).doubleValue() : Double.valueOf(value.toString().trim());
        }
        if (type == Float.class || type == float.class) {
            return value instanceof Number ? ((Number) value).floatValue() : Float.valueOf(value.toString().trim());
        }
        if (type == BigDecimal.class) {
            return value instanceof BigDecimal ? value : new BigDecimal(value.toString().trim());
        }
        if (type == Boolean.class || type == boolean.class) {
            if (value instanceof Boolean) {
                return value;
            }
            if (value instanceof Number) {
                return ((Number) value).intValue() != 0;
            }
            String s = value.toString().trim();
            // "X", "true" and "J" ignoring case and "1" give true; any other text, including "",
            // gives false.
            return s.equalsIgnoreCase("X") || s.equals("1") || s.equalsIgnoreCase("true") || s.equalsIgnoreCase("J");
        }
        if (type == Timestamp.class) {
            if (value instanceof java.util.Date) {
                return new Timestamp(((java.util.Date) value).getTime());
            }
            // Text must be in the Timestamp.valueOf form "yyyy-mm-dd hh:mm:ss[.f...]", otherwise
            // IllegalArgumentException.
            return Timestamp.valueOf(value.toString().trim());
        }
        if (type == java.util.Date.class && value instanceof java.util.Date) {
            return new java.util.Date(((java.util.Date) value).getTime());
        }
        if (type == Character.class || type == char.class) {
            String s = value.toString();
            // Takes the first character without trimming; an empty string gives null, which
            // setFieldValue does not write into a char field.
            return s.isEmpty() ? null : s.charAt(0);
        }
        if (type.isEnum()) {
            String s = value.toString().trim();
            // The trimmed text must be the exact constant name, otherwise Enum.valueOf throws
            // IllegalArgumentException; an empty string gives null.
            return s.isEmpty() ? null : Enum.valueOf((Class<Enum>) type, s);
        }
        // Any other type is returned unchanged, and Field.set in setFieldValue throws
        // IllegalArgumentException if it does not fit the field.
        return value;
    }

    private static String trimRight(String s) {
        int len = s.length();
        // Only the blank character is removed, not tabs or other whitespace, and leading blanks
        // stay.
        while (len > 0 && s.charAt(len - 1) == ' ') {
            len--;
        }
        return s.substring(0, len);
    }

    // --- Felder per Reflection --------------------------------------------------------------

    private static Field findField(Class<?> clazz, String name) {
        // Searches from the class itself up to Object, so a field in a subclass hides one of the
        // same name in a superclass; setAccessible lets private fields be read and written.
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // in der Oberklasse weitersuchen
            }
        }
        return null;
    }

    /**
     * Lets buildTokenParams check for the field first instead of catching the exception from
     * getFieldValue.
     */
    private static boolean hasField(Class<?> clazz, String name) {
        return findField(clazz, name) != null;
    }

    private static Object getFieldValue(Object pojo, String name) {
        Field f = findField(pojo.getClass(), name);
        if (f == null) {
            throw new IllegalArgumentException(pojo.getClass().getName() + ": Feld " + name + " unbekannt.");
        }
        try {
            return f.get(pojo);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static void setFieldValue(Object pojo, String name, Object value) {
        Field f = findField(pojo.getClass(), name);
        if (f == null) {
            throw new IllegalArgumentException(pojo.getClass().getName() + ": Feld " + name + " unbekannt.");
        }
        try {
            // Null is not written into a primitive field, where Field.set would throw, so the
            // field keeps its previous value.
            if (value == null && f.getType().isPrimitive()) {
                return;
            }
            f.set(pojo, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

}
