/*
 * Declares a runtime-retained annotation, usable on types and fields, whose single value element
 * holds a sheet name and defaults to empty.
 */
package de.ixnovo.Annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Name des Excel-Datenblatts.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.FIELD})
public @interface ExcelSheetName {
    String value() default "";
}
