package de.ixnovo.Annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Primaerschluesselfeld. identity = technischer, von der Datenbank vergebener Schluessel (BIGINT).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PKey {
    /**
     * The default false means the application supplies the key value itself.
     */
    boolean identity() default false;
    /**
     * Position of the field within a compound key; 0 is the default.
     */
    int keyPos() default 0;
}
