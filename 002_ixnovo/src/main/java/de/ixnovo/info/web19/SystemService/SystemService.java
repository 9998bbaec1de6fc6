/*
 * Builds JAX-WS client proxies for SystemServicePort in the same way as the other service class.
 * The static block resolves the bundled WSDL once and stores either its URL or a deferred
 * exception. The no-URL constructors surface that exception through __getWsdlLocation, and
 * constructors given a URL pass it straight to the base Service.
 */
package de.ixnovo.info.web19.SystemService;

import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.WebServiceFeature;

@WebServiceClient(name = "SystemService",
                  wsdlLocation = "/de/ixnovo/info/wsdl19/xml/SystemService.xml",
                  targetNamespace = "urn:microsoft-dynamics-schemas/nav/system/")
public class SystemService extends Service {

    private final static URL SYSTEMSERVICE_WSDL_LOCATION;
    private final static WebServiceException SYSTEMSERVICE_EXCEPTION;

    /**
     * The namespace ends in a slash, and QName compares the URI as an exact string, so the slash
     * must stay for this name to match the WSDL service entry.
     */
    private final static QName SYSTEMSERVICE_QNAME = new QName("urn:microsoft-dynamics-schemas/nav/system/", "SystemService");
    static {
        SYSTEMSERVICE_WSDL_LOCATION = SystemService.class.getResource("/de/ixnovo/info/wsdl19/xml/SystemService.xml");
        WebServiceException e = null;
        if (SYSTEMSERVICE_WSDL_LOCATION == null) {
            e = new WebServiceException("Cannot find '/de/ixnovo/info/wsdl19/xml/SystemService.xml' wsdl. Place the resource correctly in the classpath.");
        }
        // Assigned exactly once whether or not the lookup failed, as a final static field
        // requires; null here means the URL was found.
        SYSTEMSERVICE_EXCEPTION = e;
    }

    public SystemService(URL wsdlLocation) {
        super(wsdlLocation, SYSTEMSERVICE_QNAME);
    }

    public SystemService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    /**
     * Throws the stored WebServiceException before the base constructor runs if the resource was
     * missing.
     */
    public SystemService() {
        super(__getWsdlLocation(), SYSTEMSERVICE_QNAME);
    }

    public SystemService(WebServiceFeature ... features) {
        super(__getWsdlLocation(), SYSTEMSERVICE_QNAME, features);
    }

    public SystemService(URL wsdlLocation, WebServiceFeature ... features) {
        super(wsdlLocation, SYSTEMSERVICE_QNAME, features);
    }

    public SystemService(URL wsdlLocation, QName serviceName, WebServiceFeature ... features) {
        super(wsdlLocation, serviceName, features);
    }

    /**
     *
     * @return
     *     returns SystemServicePort
     */
    @WebEndpoint(name = "SystemService_Port")
    public SystemServicePort getSystemServicePort() {
        // Uses the same namespace as the service name together with the fixed port name
        // SystemService_Port. A port absent from the WSDL makes the base class throw.
        return super.getPort(new QName("urn:microsoft-dynamics-schemas/nav/system/", "SystemService_Port"), SystemServicePort.class);
    }

    /**
     *
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns SystemServicePort
     */
    @WebEndpoint(name = "SystemService_Port")
    public SystemServicePort getSystemServicePort(WebServiceFeature... features) {
        return super.getPort(new QName("urn:microsoft-dynamics-schemas/nav/system/", "SystemService_Port"), SystemServicePort.class, features);
    }

    // Fails if the bundled WSDL resource could not be found on the classpath
    private static URL __getWsdlLocation() {
        if (SYSTEMSERVICE_EXCEPTION != null) {
            throw SYSTEMSERVICE_EXCEPTION;
        }
        return SYSTEMSERVICE_WSDL_LOCATION;
    }

}
