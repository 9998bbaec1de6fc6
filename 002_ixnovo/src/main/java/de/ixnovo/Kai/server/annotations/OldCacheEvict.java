package de.ixnovo.Kai.server.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Kennzeichnet Service-Methoden, nach deren erfolgreicher Ausführung auch die Caches des
 * Old-Kai geleert werden: die Caches, die die Methode mit {@link org.springframework.cache.annotation.CacheEvict}
 * leert (sonst die der {@link org.springframework.cache.annotation.CacheConfig} der Klasse), für den
 * Mandanten des Ergebnisses bzw. der Parameter (siehe ServerInfoService.clearOldCache).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OldCacheEvict {
}
