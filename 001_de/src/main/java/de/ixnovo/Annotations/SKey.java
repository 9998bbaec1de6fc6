/*
 * Declares a runtime-retained field annotation; namen has no default and must be given on every
 * use, while keyPos defaults to 0.
 */
package de.ixnovo.Annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Feld gehoert zu den benannten Suchschluesseln (namen).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface SKey {
    String[] namen();
    int keyPos() default 0;
}
