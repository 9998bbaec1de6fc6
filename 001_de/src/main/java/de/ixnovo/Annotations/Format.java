/*
 * Declares a runtime-retained field annotation with three output-format settings; every element
 * has a default, so a bare @Format is allowed.
 */
package de.ixnovo.Annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Ausgabeformat eines Feldes (Laenge, Nachkommastellen, Formatmuster).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Format {
    int len() default 0;
    int scale() default 0;
    String format() default "";
}
