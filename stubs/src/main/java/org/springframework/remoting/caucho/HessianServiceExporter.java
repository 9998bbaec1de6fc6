/*
 * Stand-in for org.springframework.remoting.caucho.HessianServiceExporter, which Spring 6 dropped.
 * Small replacement written for the Kai code base on top of com.caucho hessian: an
 * HttpRequestHandler that serves the exported service interface over the Hessian protocol
 * (HTTP POST). Registered under its bean name ("/xxxService") by Spring MVC's
 * BeanNameUrlHandlerMapping.
 */
package org.springframework.remoting.caucho;

import com.caucho.hessian.io.AbstractSerializerFactory;
import com.caucho.hessian.io.CollectionSerializer;
import com.caucho.hessian.io.Deserializer;
import com.caucho.hessian.io.MapSerializer;
import com.caucho.hessian.io.Serializer;
import com.caucho.hessian.io.SerializerFactory;
import com.caucho.hessian.server.HessianSkeleton;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.remoting.support.RemoteExporter;
import org.springframework.web.HttpRequestHandler;
import org.springframework.web.HttpRequestMethodNotSupportedException;

public class HessianServiceExporter extends RemoteExporter implements HttpRequestHandler, InitializingBean {

    public static final String CONTENT_TYPE_HESSIAN = "application/x-hessian";

    /**
     * This has no setter, unlike Spring's exporter, which lets the serializer factory be replaced.
     * Here it is always the factory below.
     */
    private SerializerFactory serializerFactory = createSerializerFactory(getClass().getClassLoader());

    /**
     * Hessian serializes the JDK's immutable collections (List.of, Stream.toList, Map.of) through
     * their writeReplace and then reflects on JDK-internal fields, which the module system refuses
     * since Java 17; they are sent as plain lists and maps instead (read back as ArrayList/HashMap).
     * Used by the exporter and by {@link HessianProxyFactoryBean}.
     */
    static SerializerFactory createSerializerFactory(ClassLoader loader) {
        SerializerFactory result = new SerializerFactory(loader);
        result.addFactory(new AbstractSerializerFactory() {
            @Override
            public Serializer getSerializer(Class cl) {
                if (!cl.getName().startsWith("java.util.ImmutableCollections"))
                    return null;
                if (Map.class.isAssignableFrom(cl)) {
                    MapSerializer serializer = new MapSerializer();
                    serializer.setSendJavaType(false);
                    return serializer;
                }
                if (Collection.class.isAssignableFrom(cl)) {
                    CollectionSerializer serializer = new CollectionSerializer();
                    serializer.setSendJavaType(false);
                    return serializer;
                }
                return null;
            }

            @Override
            public Deserializer getDeserializer(Class cl) {
                return null;
            }
        });
        return result;
    }

    private HessianSkeleton skeleton;

    @Override
    public void afterPropertiesSet() {
        prepare();
    }

    public synchronized void prepare() {
        checkService();
        // The skeleton gets the service object itself. Spring's exporter passes a proxy from
        // getProxyForService instead.
        skeleton = new HessianSkeleton(getService(), getServiceInterface());
    }

    @Override
    public void handleRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        if (!"POST".equals(request.getMethod()))
            throw new HttpRequestMethodNotSupportedException(request.getMethod(), List.of("POST"));

        response.setContentType(CONTENT_TYPE_HESSIAN);
        try {
            if (skeleton == null)
                prepare();
            skeleton.invoke(request.getInputStream(), response.getOutputStream(), serializerFactory);
        } catch (IOException | RuntimeException e) {
            throw e;
        } catch (Throwable t) {
            throw new ServletException("Hessian skeleton invocation failed", t);
        }
    }
}
