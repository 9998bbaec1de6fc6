/*
 * Builds JAX-WS client proxies for the location port, using a WSDL bundled as a classpath resource
 * unless the caller passes its own URL. The static initializer looks the resource up once and, if
 * it is missing, keeps an exception instead of failing. Only the two constructors without a URL
 * throw that exception, through __getWsdlLocation. Call getAnlagenstandortPort on an instance to
 * get an AnlagenstandortPort.
 */
package de.ixnovo.info.web19.Anlagenstandort;

import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.WebServiceFeature;

/**
 * The wsdlLocation here repeats the resource path used in the static initializer, so both must
 * name the same file.
 */
@WebServiceClient(name = "Anlagenstandort_Service", targetNamespace = "urn:microsoft-dynamics-schemas/page/anlagenstandort", wsdlLocation = "/de/ixnovo/info/wsdl19/xml/Anlagenstandort.xml")
public class AnlagenstandortService
    extends Service
{

    private final static URL ANLAGENSTANDORTSERVICE_WSDL_LOCATION;
    private final static WebServiceException ANLAGENSTANDORTSERVICE_EXCEPTION;
    /**
     * Passed to super, which looks up this service name in the WSDL.
     */
    private final static QName ANLAGENSTANDORTSERVICE_QNAME = new QName("urn:microsoft-dynamics-schemas/page/anlagenstandort", "Anlagenstandort_Service");

    static {
        // A leading slash resolves from the classpath root, and getResource returns null when the
        // file is absent.
        ANLAGENSTANDORTSERVICE_WSDL_LOCATION = AnlagenstandortService.class.getResource("/de/ixnovo/info/wsdl19/xml/Anlagenstandort.xml");
        WebServiceException e = null;
        if (ANLAGENSTANDORTSERVICE_WSDL_LOCATION == null) {
            e = new WebServiceException("Cannot find '/de/ixnovo/info/wsdl19/xml/Anlagenstandort.xml' wsdl. Place the resource correctly in the classpath.");
        }
        // Storing the exception instead of throwing it keeps class initialization from failing, so
        // the constructors that take a URL still work.
        ANLAGENSTANDORTSERVICE_EXCEPTION = e;
    }

    /**
     * Throws the stored WebServiceException here when the bundled WSDL was not found.
     */
    public AnlagenstandortService() {
        super(__getWsdlLocation(), ANLAGENSTANDORTSERVICE_QNAME);
    }

    public AnlagenstandortService(WebServiceFeature... features) {
        super(__getWsdlLocation(), ANLAGENSTANDORTSERVICE_QNAME, features);
    }

    /**
     * Skips the classpath lookup and reads the WSDL from the given URL.
     */
    public AnlagenstandortService(URL wsdlLocation) {
        super(wsdlLocation, ANLAGENSTANDORTSERVICE_QNAME);
    }

    public AnlagenstandortService(URL wsdlLocation, WebServiceFeature... features) {
        super(wsdlLocation, ANLAGENSTANDORTSERVICE_QNAME, features);
    }

    public AnlagenstandortService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public AnlagenstandortService(URL wsdlLocation, QName serviceName, WebServiceFeature... features) {
        super(wsdlLocation, serviceName, features);
    }

    /**
     * 
     * @return
     *     returns AnlagenstandortPort
     */
    @WebEndpoint(name = "Anlagenstandort_Port")
    public AnlagenstandortPort getAnlagenstandortPort() {
        // Each call creates a new proxy, and the port QName must match a port in the WSDL.
        return super.getPort(new QName("urn:microsoft-dynamics-schemas/page/anlagenstandort", "Anlagenstandort_Port"), AnlagenstandortPort.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns AnlagenstandortPort
     */
    @WebEndpoint(name = "Anlagenstandort_Port")
    public AnlagenstandortPort getAnlagenstandortPort(WebServiceFeature... features) {
        return super.getPort(new QName("urn:microsoft-dynamics-schemas/page/anlagenstandort", "Anlagenstandort_Port"), AnlagenstandortPort.class, features);
    }

    /**
     * Evaluated as an argument to super, so the exception is raised before the Service base is
     * constructed.
     */
    private static URL __getWsdlLocation() {
        if (ANLAGENSTANDORTSERVICE_EXCEPTION!= null) {
            throw ANLAGENSTANDORTSERVICE_EXCEPTION;
        }
        return ANLAGENSTANDORTSERVICE_WSDL_LOCATION;
    }

}
