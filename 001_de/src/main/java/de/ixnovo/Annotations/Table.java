package de.ixnovo.Annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Tabelle (oder View) eines Pojos. value und name sind gleichwertig; updateName ist die Tabelle,
 * in die geschrieben wird, wenn name eine nur lesbare View ist.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Table {
    String value() default "";
    String name() default "";
    /**
     * Empty when writes go to name itself.
     */
    String updateName() default "";
}
