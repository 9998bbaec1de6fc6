/*
 * A JAX-WS client entry point for the Anlagenklasse SOAP page service. The static block runs once
 * when the class loads: it resolves the bundled WSDL from the classpath and stores either the URL
 * or an unthrown WebServiceException. The no-URL constructors get the location through
 * __getWsdlLocation, which throws that stored exception, while the constructors with a URL
 * argument never touch it. Callers create a service and then call getAnlagenklassePort to get a
 * proxy that implements AnlagenklassePort.
 */
package de.ixnovo.info.web19.Anlagenklasse;

import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.WebServiceFeature;

/**
 * This wsdlLocation repeats the resource path loaded in the static block, so the two must be kept
 * identical.
 */
@WebServiceClient(name = "Anlagenklasse_Service",
    targetNamespace = "urn:microsoft-dynamics-schemas/page/anlagenklasse",
    wsdlLocation = "/de/ixnovo/info/wsdl19/xml/Anlagenklasse.xml")
public class AnlagenklasseService
    extends Service
{

    /**
     * This is null exactly when the exception below is non-null, because both are set from the
     * same lookup result.
     */
    private final static URL ANLAGENKLASSESERVICE_WSDL_LOCATION;
    private final static WebServiceException ANLAGENKLASSESERVICE_EXCEPTION;
    /**
     * This service QName is the default for every constructor that does not receive its own QName.
     */
    private final static QName ANLAGENKLASSESERVICE_QNAME = new QName("urn:microsoft-dynamics-schemas/page/anlagenklasse", "Anlagenklasse_Service");

    static {
        // The path is absolute from the classpath root, so it does not depend on this class's
        // package.
        URL url = AnlagenklasseService.class.getResource("/de/ixnovo/info/wsdl19/xml/Anlagenklasse.xml");
        WebServiceException e = null;
        if (url == null) {
            // The exception is deferred instead of thrown here, so a missing WSDL does not break
            // class initialisation and fails only the constructors that depend on it.
            e = new WebServiceException("Cannot find '/de/ixnovo/info/wsdl19/xml/Anlagenklasse.xml' wsdl. Place the resource correctly in the classpath.");
        }
        ANLAGENKLASSESERVICE_WSDL_LOCATION = url;
        ANLAGENKLASSESERVICE_EXCEPTION = e;
    }

    public AnlagenklasseService() {
        super(__getWsdlLocation(), ANLAGENKLASSESERVICE_QNAME);
    }

    public AnlagenklasseService(WebServiceFeature... features) {
        super(__getWsdlLocation(), ANLAGENKLASSESERVICE_QNAME, features);
    }

    /**
     * A caller-supplied WSDL URL lets this constructor work even when the bundled resource is
     * absent.
     */
    public AnlagenklasseService(URL wsdlLocation) {
        super(wsdlLocation, ANLAGENKLASSESERVICE_QNAME);
    }

    public AnlagenklasseService(URL wsdlLocation, WebServiceFeature... features) {
        super(wsdlLocation, ANLAGENKLASSESERVICE_QNAME, features);
    }

    public AnlagenklasseService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public AnlagenklasseService(URL wsdlLocation, QName serviceName, WebServiceFeature... features) {
        super(wsdlLocation, serviceName, features);
    }

    /**
     * 
     * @return
     *     returns AnlagenklassePort
     */
    @WebEndpoint(name = "Anlagenklasse_Port")
    public AnlagenklassePort getAnlagenklassePort() {
        // The QName has to equal the port name in the WSDL; getPort uses it with the interface to
        // build the proxy.
        return super.getPort(new QName("urn:microsoft-dynamics-schemas/page/anlagenklasse", "Anlagenklasse_Port"), AnlagenklassePort.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns AnlagenklassePort
     */
    @WebEndpoint(name = "Anlagenklasse_Port")
    public AnlagenklassePort getAnlagenklassePort(WebServiceFeature... features) {
        return super.getPort(new QName("urn:microsoft-dynamics-schemas/page/anlagenklasse", "Anlagenklasse_Port"), AnlagenklassePort.class, features);
    }

    /**
     * This method must be static because the constructors call it while building their super(...)
     * arguments.
     */
    private static URL __getWsdlLocation() {
        // Every use of the bundled WSDL rethrows the same stored exception instance.
        if (ANLAGENKLASSESERVICE_EXCEPTION!= null) {
            throw ANLAGENKLASSESERVICE_EXCEPTION;
        }
        return ANLAGENKLASSESERVICE_WSDL_LOCATION;
    }

}
