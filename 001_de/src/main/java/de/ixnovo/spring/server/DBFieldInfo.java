/*
 * Immutable description of one database column mapped to a pojo field: length, scale, JDBC type,
 * Java type, nullability, key flags and key position, read-only and identity flags, and a
 * converter class. The constructor sets every field once, and the getters only read them back.
 * Equality and hashing use just the column name and the pojo field name. Two instances that differ
 * only in type or key flags therefore count as the same entry in a set or as a map key.
 */
package de.ixnovo.spring.server;

import de.ixnovo.Annotations.DBDataConverter;

import java.util.Objects;

/**
 * Beschreibung eines DB-Feldes eines Pojos aus seinen Annotationen (@DB, @PKey, @SKey).
 */
public class DBFieldInfo {

    /**
     * Length and scale are stored as passed in; nothing checks their range.
     */
    private final int len;
    private final int scale;
    private final int jdbcType;
    private final Class<?> javaType;
    private final boolean nullValues;
    private final String dbName;
    private final String pojoFieldName;
    private final boolean pKey;
    private final boolean sKey;
    private final boolean readOnly;
    /**
     * Key position is kept apart from the pKey and sKey flags; the constructor does not tie them
     * together.
     */
    private final int keyPos;
    private final boolean identity;
    private final Class<? extends DBDataConverter> converter;

    /**
     * Nothing is checked for null, so dbName or pojoFieldName may be null; equals and hashCode go
     * through Objects and cope with that.
     */
    public DBFieldInfo(int len, int scale, int jdbcType, Class<?> javaType, boolean nullValues, String dbName,
            String pojoFieldName, boolean isPKey, boolean isSKey, boolean readOnly, int keyPos, boolean isIdentity,
            Class<? extends DBDataConverter> converter) {
        this.len = len;
        this.scale = scale;
        this.jdbcType = jdbcType;
        this.javaType = javaType;
        this.nullValues = nullValues;
        this.dbName = dbName;
        this.pojoFieldName = pojoFieldName;
        this.pKey = isPKey;
        this.sKey = isSKey;
        this.readOnly = readOnly;
        this.keyPos = keyPos;
        this.identity = isIdentity;
        this.converter = converter;
    }

    public int getLen() {
        return len;
    }

    public int getScale() {
        return scale;
    }

    public int getJdbcType() {
        return jdbcType;
    }

    public Class<?> getJavaType() {
        return javaType;
    }

    public boolean isNullValues() {
        return nullValues;
    }

    /** Spaltenname in der Datenbank */
    public String getDbName() {
        return dbName;
    }

    /** Name des Feldes im Pojo */
    public String getPojoFieldName() {
        return pojoFieldName;
    }

    public boolean isPKey() {
        return pKey;
    }

    public boolean isSKey() {
        return sKey;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public int getKeyPos() {
        return keyPos;
    }

    public boolean isIdentity() {
        return identity;
    }

    public Class<? extends DBDataConverter> getConverter() {
        return converter;
    }

    /**
     * Gleich sind die Beschreibungen desselben Feldes (Spalte und Pojo-Feld).
     */
    @Override
    public int hashCode() {
        // This must hash exactly the fields that equals compares. Adding a field to only one of
        // the two breaks lookups in hash-based sets and maps.
        return Objects.hash(dbName, pojoFieldName);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // Comparing getClass rather than using instanceof means a subclass instance never equals a
        // plain DBFieldInfo, even when both names match.
        if (obj == null || getClass() != obj.getClass())
            return false;
        DBFieldInfo other = (DBFieldInfo) obj;
        return Objects.equals(dbName, other.dbName) && Objects.equals(pojoFieldName, other.pojoFieldName);
    }

    @Override
    public String toString() {
        // Scale, Java type, nullability, read-only, identity and converter are left out of this
        // text.
        return "DBFieldInfo [dbName=" + dbName + ", pojoFieldName=" + pojoFieldName + ", jdbcType=" + jdbcType + ", len=" + len
                + ", pKey=" + pKey + ", sKey=" + sKey + ", keyPos=" + keyPos + "]";
    }

}
