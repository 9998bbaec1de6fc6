package de.ixnovo.Annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An der Klasse: Name des Datenblatts (value, leer = einfacher Klassenname).
 * Am Feld: Excel-Spalte mit Ueberschrift caption (leer = Feldname), Sortierschluessel sort,
 * Grossschreibung beim Import, leere Zelle als null, Ein-/Ausgabeformat und Konverter.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.FIELD})
public @interface Excel {
    // Only meaningful on the class; on a field, caption names the column.
    String value() default "";
    String caption() default "";
    String sort() default "";
    boolean upperCase() default false;
    // Import only: an empty cell gives null instead of an empty string.
    boolean nullIfEmpty() default false;
    String inputFormatString() default "";
    String outputFormatString() default "";
    // The abstract class itself is the default and must not be instantiated.
    Class<? extends ExcelDataConverter> converter() default ExcelDataConverter.class;
}
