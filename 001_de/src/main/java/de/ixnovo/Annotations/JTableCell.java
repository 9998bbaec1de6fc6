/*
 * Declares a runtime-retained field annotation with six string elements, all defaulting to empty,
 * so any subset of them may be given.
 */
package de.ixnovo.Annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Darstellung eines Pojo-Feldes als Spalte einer JTable.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface JTableCell {
    /**
     * Same name as the spaltenKey property of JTablePojoFieldInfo, which is the first key
     * JTablePojoFieldInfoComparator orders by.
     */
    String spaltenKey() default "";
    String caption() default "";
    String font() default "";
    String format() default "";
    String foregroundColor() default "";
    String horizontalAlignment() default "";
}
