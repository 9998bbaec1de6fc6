/*
 * Stand-in for org.springframework.remoting.support.RemoteExporter, which Spring 6 dropped.
 * Small replacement written for the Kai code base: holds the exported service object and the
 * interface under which it is exported (used by de.ixnovo.Kai.server.services.ServiceExporter).
 */
package org.springframework.remoting.support;

public abstract class RemoteExporter {

    private Object service;

    private Class<?> serviceInterface;

    public void setService(Object service) {
        this.service = service;
    }

    public Object getService() {
        return service;
    }

    public void setServiceInterface(Class<?> serviceInterface) {
        // Null is accepted here and is only reported by checkService. Spring's RemoteExporter
        // rejects null at once.
        if (serviceInterface != null && !serviceInterface.isInterface())
            throw new IllegalArgumentException("'serviceInterface' must be an interface");
        this.serviceInterface = serviceInterface;
    }

    public Class<?> getServiceInterface() {
        return serviceInterface;
    }

    /**
     * Checks that service and interface are set and that the service implements the interface.
     */
    protected void checkService() {
        if (service == null)
            throw new IllegalArgumentException("Property 'service' is required");
        if (serviceInterface == null)
            throw new IllegalArgumentException("Property 'serviceInterface' is required");
        if (!serviceInterface.isInstance(service))
            throw new IllegalArgumentException("Service interface [" + serviceInterface.getName()
                    + "] needs to be implemented by service [" + service + "] of class ["
                    + service.getClass().getName() + "]");
    }
}
