/*
 * Builds JAX-WS client proxies for the Anlagenstatistik port. The static initializer looks up the
 * bundled WSDL on the classpath once, when the class loads. It keeps a missing file as a pending
 * exception instead of failing right away. Constructors without a URL take the location through
 * __getWsdlLocation, which throws that stored exception. Constructors with an explicit URL skip
 * the classpath lookup, so they keep working when the resource is absent.
 */
package de.ixnovo.info.web19.Anlagenstatistik;

import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.WebServiceFeature;

/**
 * The wsdlLocation path has to match the classpath resource looked up in the static block, or the
 * generated metadata and the actual lookup point at different files.
 */
@WebServiceClient(name = "Anlagenstatistik_Service", targetNamespace = "urn:microsoft-dynamics-schemas/page/anlagenstatistik", wsdlLocation = "/de/ixnovo/info/wsdl19/xml/Anlagenstatistik.xml")
public class AnlagenstatistikService
    extends Service
{

    private final static URL ANLAGENSTATISTIKSERVICE_WSDL_LOCATION;
    /**
     * Set once in the static block: null when the WSDL resource was found, otherwise the exception
     * that the no-URL constructors throw later.
     */
    private final static WebServiceException ANLAGENSTATISTIKSERVICE_EXCEPTION;
    private final static QName ANLAGENSTATISTIKSERVICE_QNAME = new QName("urn:microsoft-dynamics-schemas/page/anlagenstatistik", "Anlagenstatistik_Service");

    static {
        ANLAGENSTATISTIKSERVICE_WSDL_LOCATION = AnlagenstatistikService.class.getResource("/de/ixnovo/info/wsdl19/xml/Anlagenstatistik.xml");
        // The error is stored, not thrown, because an exception thrown from a static initializer
        // would make the whole class fail to load, including the URL-taking constructors.
        WebServiceException e = null;
        if (ANLAGENSTATISTIKSERVICE_WSDL_LOCATION == null) {
            e = new WebServiceException("Cannot find '/de/ixnovo/info/wsdl19/xml/Anlagenstatistik.xml' wsdl. Place the resource correctly in the classpath.");
        }
        ANLAGENSTATISTIKSERVICE_EXCEPTION = e;
    }

    /**
     * Needs the bundled WSDL on the classpath. Without it, __getWsdlLocation throws before Service
     * is constructed.
     */
    public AnlagenstatistikService() {
        super(__getWsdlLocation(), ANLAGENSTATISTIKSERVICE_QNAME);
    }

    public AnlagenstatistikService(WebServiceFeature... features) {
        super(__getWsdlLocation(), ANLAGENSTATISTIKSERVICE_QNAME, features);
    }

    /**
     * The caller's URL is used as given, so this works even when the classpath resource is
     * missing.
     */
    public AnlagenstatistikService(URL wsdlLocation) {
        super(wsdlLocation, ANLAGENSTATISTIKSERVICE_QNAME);
    }

    public AnlagenstatistikService(URL wsdlLocation, WebServiceFeature... features) {
        super(wsdlLocation, ANLAGENSTATISTIKSERVICE_QNAME, features);
    }

    /**
     * The serviceName must name a service that exists in the given WSDL.
     */
    public AnlagenstatistikService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public AnlagenstatistikService(URL wsdlLocation, QName serviceName, WebServiceFeature... features) {
        super(wsdlLocation, serviceName, features);
    }

    /**
     * 
     * @return
     *     returns AnlagenstatistikPort
     */
    @WebEndpoint(name = "Anlagenstatistik_Port")
    public AnlagenstatistikPort getAnlagenstatistikPort() {
        // Each call creates a new proxy. The endpoint address comes from the WSDL unless it is
        // overridden through the proxy's BindingProvider request context.
        return super.getPort(new QName("urn:microsoft-dynamics-schemas/page/anlagenstatistik", "Anlagenstatistik_Port"), AnlagenstatistikPort.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns AnlagenstatistikPort
     */
    @WebEndpoint(name = "Anlagenstatistik_Port")
    public AnlagenstatistikPort getAnlagenstatistikPort(WebServiceFeature... features) {
        return super.getPort(new QName("urn:microsoft-dynamics-schemas/page/anlagenstatistik", "Anlagenstatistik_Port"), AnlagenstatistikPort.class, features);
    }

    /**
     * Throws the same stored exception instance on every call, so each later failure reports the
     * original missing-resource message.
     */
    private static URL __getWsdlLocation() {
        if (ANLAGENSTATISTIKSERVICE_EXCEPTION!= null) {
            throw ANLAGENSTATISTIKSERVICE_EXCEPTION;
        }
        return ANLAGENSTATISTIKSERVICE_WSDL_LOCATION;
    }

}
