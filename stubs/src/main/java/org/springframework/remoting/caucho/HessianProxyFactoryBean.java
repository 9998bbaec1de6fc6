/*
 * Stand-in for org.springframework.remoting.caucho.HessianProxyFactoryBean, which Spring 6
 * dropped. Small replacement written for the Kai code base on top of com.caucho hessian: a
 * FactoryBean that creates a client proxy for a service interface served by a
 * HessianServiceExporter at serviceUrl. Failures to reach the server are thrown as
 * RemoteAccessException (as the client's DialogController expects); exceptions of the remote
 * service itself pass through unchanged.
 */
package org.springframework.remoting.caucho;

import com.caucho.hessian.client.HessianConnectionException;
import com.caucho.hessian.client.HessianConnectionFactory;
import com.caucho.hessian.client.HessianProxyFactory;
import com.caucho.hessian.client.HessianRuntimeException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.ConnectException;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.remoting.RemoteAccessException;

public class HessianProxyFactoryBean implements FactoryBean<Object>, InitializingBean {

    private final HessianProxyFactory proxyFactory = new HessianProxyFactory();

    {
        proxyFactory.setSerializerFactory(HessianServiceExporter.createSerializerFactory(getClass().getClassLoader()));
    }

    private Class<?> serviceInterface;

    private String serviceUrl;

    private Object serviceProxy;

    public void setServiceInterface(Class<?> serviceInterface) {
        this.serviceInterface = serviceInterface;
    }

    public Class<?> getServiceInterface() {
        return serviceInterface;
    }

    public void setServiceUrl(String serviceUrl) {
        this.serviceUrl = serviceUrl;
    }

    public String getServiceUrl() {
        return serviceUrl;
    }

    public void setConnectionFactory(HessianConnectionFactory connectionFactory) {
        proxyFactory.setConnectionFactory(connectionFactory);
    }

    public void setOverloadEnabled(boolean overloadEnabled) {
        proxyFactory.setOverloadEnabled(overloadEnabled);
    }

    public void setReadTimeout(long timeout) {
        proxyFactory.setReadTimeout(timeout);
    }

    public void setConnectTimeout(long timeout) {
        proxyFactory.setConnectTimeout(timeout);
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        if (serviceInterface == null || !serviceInterface.isInterface())
            throw new IllegalArgumentException("'serviceInterface' must be an interface");
        if (serviceUrl == null)
            throw new IllegalArgumentException("Property 'serviceUrl' is required");

        Object hessianProxy = proxyFactory.create(serviceInterface, serviceUrl, serviceInterface.getClassLoader());
        InvocationHandler handler = (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                switch (method.getName()) {
                    case "equals": return proxy == args[0];
                    case "hashCode": return System.identityHashCode(proxy);
                    case "toString": return "Hessian proxy for [" + serviceUrl + "]";
                    default: break;
                }
            }
            try {
                return method.invoke(hessianProxy, args);
            } catch (InvocationTargetException e) {
                // Spring's HessianClientInterceptor also unwraps HessianException and wraps any
                // other invocation failure in a RemoteProxyFailureException; here only the cases
                // in convert are mapped and everything else reaches the caller as thrown.
                throw convert(e.getTargetException());
            }
        };
        serviceProxy = Proxy.newProxyInstance(serviceInterface.getClassLoader(), new Class<?>[]{serviceInterface}, handler);
    }

    private Throwable convert(Throwable t) {
        if (t instanceof UndeclaredThrowableException && t.getCause() != null)
            t = t.getCause();
        // HessianProxy wraps I/O failures (a refused connection too) in a HessianRuntimeException
        if (t instanceof HessianRuntimeException && t.getCause() instanceof ConnectException)
            t = t.getCause();
        // A connection failure comes out as a plain RemoteAccessException; Spring raises its
        // subclass RemoteConnectFailureException for this case.
        if (t instanceof HessianConnectionException || t instanceof ConnectException)
            return new RemoteAccessException("Cannot connect to Hessian remote service at [" + serviceUrl + "]", t);
        if (t instanceof HessianRuntimeException)
            return new RemoteAccessException("Cannot access Hessian remote service at [" + serviceUrl + "]",
                    t.getCause() != null ? t.getCause() : t);
        return t;
    }

    @Override
    public Object getObject() {
        return serviceProxy;
    }

    @Override
    public Class<?> getObjectType() {
        return serviceInterface;
    }

    @Override
    public boolean isSingleton() {
        return true;
    }
}
