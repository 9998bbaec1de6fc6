package de.ixnovo.Annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.sql.Types;

/**
 * Datenbankspalte eines Pojo-Feldes.
 * name: Spaltenname, wenn er vom Feldnamen abweicht.
 * readOnly: Spalte wird nur gelesen (View), nie geschrieben.
 * converter: Umsetzung zwischen Java- und JDBC-Wert (DBDataConverter selbst = keine).
 * nullValues: false = null wird als leerer Wert geschrieben.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface DB {
    int jdbcType() default Types.VARCHAR;
    /**
     * 0 means no length is given; the shown pojos omit it for BIGINT, INTEGER and BOOLEAN columns.
     */
    int len() default 0;
    int scale() default 0;
    /**
     * Empty means the field name is the column name; buckr reaches column haushalt only through
     * this.
     */
    String name() default "";
    boolean readOnly() default false;
    boolean nullValues() default true;
    /**
     * The abstract class itself is the default, so it must never be instantiated as a converter.
     */
    Class<? extends DBDataConverter> converter() default DBDataConverter.class;
}
