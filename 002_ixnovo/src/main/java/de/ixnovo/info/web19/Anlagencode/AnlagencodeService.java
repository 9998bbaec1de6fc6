/*
 * A JAX-WS client entry point for the Anlagencode SOAP page service. When the class loads, the
 * static block looks up the bundled WSDL on the classpath and stores either its URL or a
 * WebServiceException that is created but not thrown. Only the two constructors without a URL
 * argument read that stored state, through __getWsdlLocation. The constructors that take a URL
 * skip the lookup completely. Callers build a service and then call getAnlagencodePort to get a
 * proxy that sends the port's operations to the endpoint.
 */
package de.ixnovo.info.web19.Anlagencode;

import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.WebServiceFeature;

/**
 * The wsdlLocation here is the same classpath path that the static block loads, so the two must
 * change together if the WSDL moves.
 */
@WebServiceClient(name = "Anlagencode_Service",
    targetNamespace = "urn:microsoft-dynamics-schemas/page/anlagencode",
    wsdlLocation = "/de/ixnovo/info/wsdl19/xml/Anlagencode.xml")
public class AnlagencodeService
    extends Service
{

    /**
     * This is null when the resource was missing; exactly one of it and the exception below is
     * non-null after class loading.
     */
    private final static URL ANLAGENCODESERVICE_WSDL_LOCATION;
    private final static WebServiceException ANLAGENCODESERVICE_EXCEPTION;
    /**
     * This service name is used by every constructor that does not take its own QName.
     */
    private final static QName ANLAGENCODESERVICE_QNAME = new QName("urn:microsoft-dynamics-schemas/page/anlagencode", "Anlagencode_Service");

    static {
        // The leading slash makes the lookup start at the classpath root instead of at this
        // class's package.
        URL url = AnlagencodeService.class.getResource("/de/ixnovo/info/wsdl19/xml/Anlagencode.xml");
        WebServiceException e = null;
        if (url == null) {
            // The exception is only created here, so class loading still succeeds; it is thrown
            // later, and only when a constructor needs the bundled WSDL.
            e = new WebServiceException("Cannot find '/de/ixnovo/info/wsdl19/xml/Anlagencode.xml' wsdl. Place the resource correctly in the classpath.");
        }
        ANLAGENCODESERVICE_WSDL_LOCATION = url;
        ANLAGENCODESERVICE_EXCEPTION = e;
    }

    public AnlagencodeService() {
        super(__getWsdlLocation(), ANLAGENCODESERVICE_QNAME);
    }

    public AnlagencodeService(WebServiceFeature... features) {
        super(__getWsdlLocation(), ANLAGENCODESERVICE_QNAME, features);
    }

    /**
     * This constructor takes a caller-supplied WSDL URL, so a missing bundled resource never
     * affects it.
     */
    public AnlagencodeService(URL wsdlLocation) {
        super(wsdlLocation, ANLAGENCODESERVICE_QNAME);
    }

    public AnlagencodeService(URL wsdlLocation, WebServiceFeature... features) {
        super(wsdlLocation, ANLAGENCODESERVICE_QNAME, features);
    }

    public AnlagencodeService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public AnlagencodeService(URL wsdlLocation, QName serviceName, WebServiceFeature... features) {
        super(wsdlLocation, serviceName, features);
    }

    /**
     * 
     * @return
     *     returns AnlagencodePort
     */
    @WebEndpoint(name = "Anlagencode_Port")
    public AnlagencodePort getAnlagencodePort() {
        // The port QName must match the port name in the WSDL, and every call asks the Service for
        // a proxy bound to that port.
        return super.getPort(new QName("urn:microsoft-dynamics-schemas/page/anlagencode", "Anlagencode_Port"), AnlagencodePort.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns AnlagencodePort
     */
    @WebEndpoint(name = "Anlagencode_Port")
    public AnlagencodePort getAnlagencodePort(WebServiceFeature... features) {
        return super.getPort(new QName("urn:microsoft-dynamics-schemas/page/anlagencode", "Anlagencode_Port"), AnlagencodePort.class, features);
    }

    /**
     * This method is static because it runs inside the super(...) argument list, before any
     * instance exists.
     */
    private static URL __getWsdlLocation() {
        // The same stored exception instance is thrown again on every attempt to use the bundled
        // WSDL.
        if (ANLAGENCODESERVICE_EXCEPTION!= null) {
            throw ANLAGENCODESERVICE_EXCEPTION;
        }
        return ANLAGENCODESERVICE_WSDL_LOCATION;
    }

}
