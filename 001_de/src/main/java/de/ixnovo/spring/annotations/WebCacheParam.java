package de.ixnovo.spring.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Kennzeichnet den Parameter einer @WebCacheMethod, der den Cache-Schluessel bestimmt (z.B. den
 * Buchungskreis, aus dem Mandant und Buchungskreis des Schluessels gelesen werden).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface WebCacheParam {
}
