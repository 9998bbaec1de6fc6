/*
 * Builds JAX-WS client proxies for the port interface in this package. Loading the class looks up
 * the bundled WSDL on the classpath once and keeps either its URL or a ready-made exception.
 * Constructors without a URL go through __getWsdlLocation, so they fail only when that lookup
 * failed. Constructors that take a URL never read the stored values. Both getter methods then ask
 * the base Service for a proxy bound to the fixed port name.
 */
package de.ixnovo.info.web19.Sachkontenuebersicht;

import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.WebServiceFeature;

@WebServiceClient(name = "Sachkontenuebersicht_Service",
                  wsdlLocation = "/de/ixnovo/info/wsdl19/xml/Sachkontenuebersicht.xml",
                  targetNamespace = "urn:microsoft-dynamics-schemas/page/sachkontenuebersicht")
public class SachkontenuebersichtService extends Service {

    private final static URL SACHKONTENUEBERSICHTSERVICE_WSDL_LOCATION;
    /**
     * Holds the lookup failure instead of throwing from the static block, so class loading itself
     * succeeds even when the resource is missing.
     */
    private final static WebServiceException SACHKONTENUEBERSICHTSERVICE_EXCEPTION;

    /**
     * Default service name. It must match the service entry in the WSDL exactly, or the base
     * constructor rejects it.
     */
    private final static QName SACHKONTENUEBERSICHTSERVICE_QNAME = new QName("urn:microsoft-dynamics-schemas/page/sachkontenuebersicht", "Sachkontenuebersicht_Service");
    static {
        // The leading slash makes the path absolute from the classpath root rather than relative
        // to this package.
        SACHKONTENUEBERSICHTSERVICE_WSDL_LOCATION = SachkontenuebersichtService.class.getResource("/de/ixnovo/info/wsdl19/xml/Sachkontenuebersicht.xml");
        WebServiceException e = null;
        if (SACHKONTENUEBERSICHTSERVICE_WSDL_LOCATION == null) {
            e = new WebServiceException("Cannot find '/de/ixnovo/info/wsdl19/xml/Sachkontenuebersicht.xml' wsdl. Place the resource correctly in the classpath.");
        }
        SACHKONTENUEBERSICHTSERVICE_EXCEPTION = e;
    }

    public SachkontenuebersichtService(URL wsdlLocation) {
        super(wsdlLocation, SACHKONTENUEBERSICHTSERVICE_QNAME);
    }

    public SachkontenuebersichtService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public SachkontenuebersichtService() {
        super(__getWsdlLocation(), SACHKONTENUEBERSICHTSERVICE_QNAME);
    }

    public SachkontenuebersichtService(WebServiceFeature ... features) {
        super(__getWsdlLocation(), SACHKONTENUEBERSICHTSERVICE_QNAME, features);
    }

    public SachkontenuebersichtService(URL wsdlLocation, WebServiceFeature ... features) {
        super(wsdlLocation, SACHKONTENUEBERSICHTSERVICE_QNAME, features);
    }

    public SachkontenuebersichtService(URL wsdlLocation, QName serviceName, WebServiceFeature ... features) {
        super(wsdlLocation, serviceName, features);
    }

    /**
     *
     * @return
     *     returns SachkontenuebersichtPort
     */
    @WebEndpoint(name = "Sachkontenuebersicht_Port")
    public SachkontenuebersichtPort getSachkontenuebersichtPort() {
        // The port QName must name a port in the loaded WSDL; the base class answers with a
        // WebServiceException if it does not.
        return super.getPort(new QName("urn:microsoft-dynamics-schemas/page/sachkontenuebersicht", "Sachkontenuebersicht_Port"), SachkontenuebersichtPort.class);
    }

    /**
     *
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns SachkontenuebersichtPort
     */
    @WebEndpoint(name = "Sachkontenuebersicht_Port")
    public SachkontenuebersichtPort getSachkontenuebersichtPort(WebServiceFeature... features) {
        return super.getPort(new QName("urn:microsoft-dynamics-schemas/page/sachkontenuebersicht", "Sachkontenuebersicht_Port"), SachkontenuebersichtPort.class, features);
    }

    // Fails if the bundled WSDL resource could not be found on the classpath
    private static URL __getWsdlLocation() {
        // The same exception object is thrown on every call, so each no-URL construction after a
        // failed lookup fails the same way.
        if (SACHKONTENUEBERSICHTSERVICE_EXCEPTION != null) {
            throw SACHKONTENUEBERSICHTSERVICE_EXCEPTION;
        }
        return SACHKONTENUEBERSICHTSERVICE_WSDL_LOCATION;
    }

}
