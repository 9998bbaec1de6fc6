package de.ixnovo.Annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Methode laeuft in einer Transaktion auf der Verbindung des Threads: Beginn vor dem Aufruf,
 * Commit nach Erfolg, Rollback bei einer Exception.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Transactional {
}
