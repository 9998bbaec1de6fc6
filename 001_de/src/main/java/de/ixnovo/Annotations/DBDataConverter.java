package de.ixnovo.Annotations;

/**
 * Umsetzung eines Feldwertes zwischen Java und JDBC (@DB(converter=...)).
 * DBDataConverter selbst steht in @DB fuer "keine Umsetzung".
 */
public abstract class DBDataConverter {

    /**
     * Used on read: turns the JDBC value into the field's type.
     */
    public abstract Object convert2Java(Object jdbcObject);

    /**
     * Used on write: the reverse of convert2Java.
     */
    public abstract Object convert2Jdbc(Object object);

}
