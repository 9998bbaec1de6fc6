package de.ixnovo.Kai.server;

import de.ixnovo.Kai.pojo.MaBu;
import de.ixnovo.spring.annotations.WebCacheMethod;
import de.ixnovo.spring.annotations.WebCacheParam;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.springframework.cache.interceptor.KeyGenerator;
import org.springframework.stereotype.Component;

/**
 * Schlüssel der Kai-Caches: Methode und alle Parameter als Text.
 * Bei Methoden mit {@link WebCacheMethod} beginnt der Schlüssel mit "[et=REMOVED]" und dem
 * Mandanten des mit {@link WebCacheParam} gekennzeichneten Parameters "[m=mandant|buckr]",
 * damit das Entfernen des Eintrags als SSE-Ereignis an die Web-Clients des Mandanten geht
 * (siehe {@link KaiSSEPublisher}).
 */
@Component("kaiCacheKeyGenerator")
public class KaiCacheKeyGenerator implements KeyGenerator {

	@Override
	public Object generate(Object target, Method method, Object... params) {
		StringBuilder key = new StringBuilder();
		if (method.isAnnotationPresent(WebCacheMethod.class)) {
			// The prefix is added even when no parameter carries WebCacheParam or that parameter
			// is not a MaBu. In that case only the [m=...] part is missing.
			key.append("[et=REMOVED]");
			Annotation[][] paramAnnotations = method.getParameterAnnotations();
			for (int i = 0; i < params.length && i < paramAnnotations.length; i++) {
				// Only the first parameter annotated with WebCacheParam is used.
				if (Arrays.stream(paramAnnotations[i]).anyMatch(a -> a instanceof WebCacheParam)) {
					Object param = params[i];
					if (param instanceof MaBu maBu)
						key.append("[m=").append(maBu.getMandant()).append('|').append(maBu.getBuckr()).append(']');
					break;
				}
			}
		}
		key.append(method.getDeclaringClass().getName()).append('.').append(method.getName());
		// deepToString also expands nested arrays, so the key depends on the parameters'
		// toString() output. Equal text means the same cache entry.
		key.append(Arrays.deepToString(params));
		return key.toString();
	}
}
