/*
 * Builds a dynamic ServiceProvider whose getter methods hand out remote Hessian proxies, one per
 * service interface, created on first use and kept in a map. The base URL is read once from
 * B2Parameter, and any trust store settings are written to JVM-wide system properties before a
 * proxy exists. Every call on the provider goes through one InvocationHandler: Object methods are
 * answered locally, service getters return the stored proxy, and other methods run their default
 * body.
 */
package de.ixnovo.Kai.client;

import de.ixnovo.Basics.B2Parameter;
import de.ixnovo.Kai.server.services.ServiceProvider;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.remoting.caucho.HessianProxyFactoryBean;

/**
 * Aktiv im Profil "client" (Mehrplatz): der ServiceProvider reicht Hessian-Proxies auf die Dienste
 * des Servers heraus, je Dienst unter server.address/server.port/server.servlet.contextPath +
 * "/" + Name der Schnittstelle (z.B. /userService), mit https bei client.ssl.enabled.
 */
@Configuration
@Profile("client")
public class ClientConfig {

	/**
	 * Exposes to the Spring context the same provider that createServiceProvider builds.
	 */
	@Bean
	public ServiceProvider serviceProvider() {
		return createServiceProvider();
	}

	/** ServiceProvider mit Hessian-Proxies auf die Dienste des Servers (server.* aus den Parametern). */
	public static ServiceProvider createServiceProvider() {
		final B2Parameter params = B2Parameter.getInstance();
		final String url = (params.get("client.ssl.enabled", "false").equalsIgnoreCase("true") ? "https" : "http") + "://"
				+ params.get("server.address", "localhost") + ":" + params.get("server.port", "8080")
				+ params.get("server.servlet.contextPath", "");

		// Only a non-blank trust store sets the javax.net.ssl properties, which then apply to the
		// whole JVM; the type is PKCS12 unless configured.
		String trustStore = params.get("client.ssl.trust-store", "").trim();
		if (!trustStore.isEmpty()) {
			System.setProperty("javax.net.ssl.trustStore", trustStore);
			System.setProperty("javax.net.ssl.trustStorePassword", params.get("client.ssl.trust-store-password", ""));
			System.setProperty("javax.net.ssl.trustStoreType", params.get("client.ssl.trust-store-type", "PKCS12"));
		}

		final Map<Class<?>, Object> services = new ConcurrentHashMap<Class<?>, Object>();
		InvocationHandler handler = new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				Class<?> type = method.getReturnType();
				// Proxy routes equals, hashCode and toString here; the first two use proxy
				// identity, toString takes the default branch.
				if (method.getDeclaringClass() == Object.class) {
					switch (method.getName()) {
					case "equals":
						return proxy == args[0];
					case "hashCode":
						return System.identityHashCode(proxy);
					default:
						return "ServiceProvider " + url;
					}
				}
				// A service getter is recognised by shape alone: name get…Service, no parameters,
				// interface return type.
				if (method.getName().startsWith("get") && method.getName().endsWith("Service") && type.isInterface()
						&& method.getParameterCount() == 0) {
					Object service = services.get(type);
					if (service == null) {
						String name = type.getSimpleName();
						HessianProxyFactoryBean factory = new HessianProxyFactoryBean();
						factory.setServiceInterface(type);
						// The path is the simple name with a lowercase first letter, e.g.
						// UserService becomes url + "/userService".
						factory.setServiceUrl(url + "/" + Character.toLowerCase(name.charAt(0)) + name.substring(1));
						factory.setOverloadEnabled(true);
						factory.afterPropertiesSet();
						service = factory.getObject();
						services.put(type, service);
					}
					return service;
				}
				// Everything else runs its default body from ServiceProvider.
				return InvocationHandler.invokeDefault(proxy, method, args);
			}
		};
		return (ServiceProvider) Proxy.newProxyInstance(ServiceProvider.class.getClassLoader(), new Class<?>[] { ServiceProvider.class }, handler);
	}
}
