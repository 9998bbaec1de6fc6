package de.ixnovo.Kai.server.annotations;

import de.ixnovo.DataItems.B3DataGroupItem;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Read at runtime by JournalAspect for service methods. tac and opc go unchanged to the default
 * journal log; msg is evaluated with SpEL only when the method returns a value.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Journal {
    /**
     * Name der Journal-Funktion im JournalService, die anstelle der Default-Funktion
     * aufgerufen wird. Leer bedeutet: Name der annotierten Methode.
     */
    String methodName() default "";

    /**
     * Der returnType der Methode oder {@link Void} wenn der returnType der Methode verwendet wird.
     */
    Class<?> returnType() default Void.class;

    String tac() default "";

    String opc() default "";

    /**
     * Die Nachricht für das Journal<br>
     * Kann direkt eine Nachricht
     * oder ein SpEL-<code>Expression</code> auf dem Ergebnis der Methode enthalten.
     */
    String msg() default "";

    Class<?extends B3DataGroupItem> keyClass() default B3DataGroupItem.class;

    Class<?extends B3DataGroupItem> dataClass() default B3DataGroupItem.class;
}
