/*
 * After a method in the services packages that carries OldCacheEvict returns normally, this advice
 * gathers cache names and works out the user and mandant from the result and the arguments. It
 * then asks the ServerInfoService, reached through the autowired ServiceProvider, to clear those
 * caches. The advice is AfterReturning, so a method that throws leaves the caches as they are.
 */
package de.ixnovo.Kai.server.aspects;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Kai.pojo.MaBu;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.CacheConfig;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.AnnotatedElementUtils;

/**
 * Leert nach Methoden mit {@link de.ixnovo.Kai.server.annotations.OldCacheEvict} die
 * entsprechenden Caches des Old-Kai über ServerInfoService.clearOldCache.
 */
@Aspect
@Configuration
public class OldCacheEvictAspect {

    @Autowired
    private ServiceProvider serviceProvider;

    @AfterReturning(pointcut = "execution(* de.ixnovo.Kai.server.services..*(..)) && @annotation(de.ixnovo.Kai.server.annotations.OldCacheEvict)",
            returning = "result")
    public void oldCacheEvict(JoinPoint jp, Object result) {
        Method method = ((MethodSignature) jp.getSignature()).getMethod();

        // Caches der Methode, sonst die der Klasse
        Set<String> cacheNames = new LinkedHashSet<>();
        // findAllMergedAnnotations also finds repeated and meta-annotated CacheEvict. The
        // LinkedHashSet drops duplicate names and keeps first-seen order: annotations naming
        // "a","b" and "b","c" give a, b, c.
        for (CacheEvict cacheEvict : AnnotatedElementUtils.findAllMergedAnnotations(method, CacheEvict.class)) {
            cacheNames.addAll(Arrays.asList(cacheEvict.cacheNames()));
        }
        if (cacheNames.isEmpty()) {
            // The target class's CacheConfig is used only when the method itself names no cache.
            CacheConfig cacheConfig = AnnotatedElementUtils.findMergedAnnotation(jp.getTarget().getClass(), CacheConfig.class);
            if (cacheConfig != null)
                cacheNames.addAll(Arrays.asList(cacheConfig.cacheNames()));
        }
        // With no cache names there is nothing to clear, so the service is not called.
        if (cacheNames.isEmpty())
            return;

        // Benutzer und Mandant aus Ergebnis bzw. Parametern
        String userid = "";
        // A mandant on the result wins. An argument's mandant is used only while mandant is still
        // null, so a MaBu argument with a null mandant lets a later one supply it. Only the first
        // User argument with a non-empty userid is used.
        String mandant = result instanceof MaBu ? ((MaBu) result).getMandant() : null;
        for (Object arg : jp.getArgs()) {
            if (arg instanceof User && userid.isEmpty())
                userid = ((User) arg).getUserid();
            if (arg instanceof MaBu && mandant == null)
                mandant = ((MaBu) arg).getMandant();
        }

        try {
            // A missing user stays "" and a missing mandant is sent as "".
            serviceProvider.getServerInfoService().clearOldCache(userid, mandant == null ? "" : mandant, cacheNames.toArray(new String[0]));
        } catch (Throwable t) {
            B2Protocol.getInstance().error(t);
        }
    }
}
