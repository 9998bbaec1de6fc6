package de.ixnovo.Annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Tabelle wird archiviert/exportiert: in den Exportgruppen exportGroup, in der Reihenfolge order.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Archiv {
    /**
     * Empty by default, so the table belongs to no export group.
     */
    String[] exportGroup() default {};
    /**
     * Tables that leave order unset all share 0.
     */
    int order() default 0;
}
