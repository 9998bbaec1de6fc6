package de.ixnovo.spring.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Kennzeichnet eine Service-Methode, deren Ergebnis fuer Web-Clients gecacht wird. Der Cache-Schluessel
 * wird aus den mit @WebCacheParam gekennzeichneten Parametern gebildet.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface WebCacheMethod {
}
