/*
 * Builds JAX-WS client proxies for the Bewirtschaftungsstelle port, by default from a WSDL
 * packaged on the classpath. A static initializer resolves that resource once and records any
 * failure instead of throwing. Constructors without a URL call __getWsdlLocation, which rethrows
 * the recorded failure. Constructors that take a URL skip the lookup entirely.
 */
package de.ixnovo.info.web19.Bewirtschaftungsstelle;

import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.WebServiceFeature;

@WebServiceClient(name = "Bewirtschaftungsstelle_Service", targetNamespace = "urn:microsoft-dynamics-schemas/page/bewirtschaftungsstelle", wsdlLocation = "/de/ixnovo/info/wsdl19/xml/Bewirtschaftungsstelle.xml")
public class BewirtschaftungsstelleService
        extends Service
{

    /**
     * Null when the classpath resource is missing; in that case the exception field below is set.
     */
    private final static URL BEWIRTSCHAFTUNGSSTELLESERVICE_WSDL_LOCATION;
    /**
     * Holds the lookup failure so class loading succeeds and only the default constructors fail.
     */
    private final static WebServiceException BEWIRTSCHAFTUNGSSTELLESERVICE_EXCEPTION;
    /**
     * Service name that the WSDL must declare; all constructors except those taking a QName use
     * it.
     */
    private final static QName BEWIRTSCHAFTUNGSSTELLESERVICE_QNAME = new QName("urn:microsoft-dynamics-schemas/page/bewirtschaftungsstelle", "Bewirtschaftungsstelle_Service");

    static {
        BEWIRTSCHAFTUNGSSTELLESERVICE_WSDL_LOCATION = BewirtschaftungsstelleService.class.getResource("/de/ixnovo/info/wsdl19/xml/Bewirtschaftungsstelle.xml");
        // The exception is created but not thrown here, since a throw in a static initializer
        // would make the class unusable even with an explicit URL.
        WebServiceException e = null;
        if (BEWIRTSCHAFTUNGSSTELLESERVICE_WSDL_LOCATION == null) {
            e = new WebServiceException("Cannot find \'/de/ixnovo/info/wsdl19/xml/Bewirtschaftungsstelle.xml\' wsdl. Place the resource correctly in the classpath.");
        }
        BEWIRTSCHAFTUNGSSTELLESERVICE_EXCEPTION = e;
    }

    /**
     * Throws the stored WebServiceException from __getWsdlLocation if the packaged WSDL was not
     * found.
     */
    public BewirtschaftungsstelleService() {
        super(__getWsdlLocation(), BEWIRTSCHAFTUNGSSTELLESERVICE_QNAME);
    }

    public BewirtschaftungsstelleService(WebServiceFeature... features) {
        super(__getWsdlLocation(), BEWIRTSCHAFTUNGSSTELLESERVICE_QNAME, features);
    }

    /**
     * Uses the caller's WSDL URL, so this works even when the bundled resource is absent.
     */
    public BewirtschaftungsstelleService(URL wsdlLocation) {
        super(wsdlLocation, BEWIRTSCHAFTUNGSSTELLESERVICE_QNAME);
    }

    public BewirtschaftungsstelleService(URL wsdlLocation, WebServiceFeature... features) {
        super(wsdlLocation, BEWIRTSCHAFTUNGSSTELLESERVICE_QNAME, features);
    }

    /**
     * Lets callers override both the WSDL and the service name, for a WSDL that names the service
     * differently.
     */
    public BewirtschaftungsstelleService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public BewirtschaftungsstelleService(URL wsdlLocation, QName serviceName, WebServiceFeature... features) {
        super(wsdlLocation, serviceName, features);
    }

    /**
     * 
     * @return
     *     returns BewirtschaftungsstellePort
     */
    @WebEndpoint(name = "Bewirtschaftungsstelle_Port")
    public BewirtschaftungsstellePort getBewirtschaftungsstellePort() {
        // The port QName must match a port in the loaded WSDL; the returned proxy implements
        // BewirtschaftungsstellePort.
        return super.getPort(new QName("urn:microsoft-dynamics-schemas/page/bewirtschaftungsstelle", "Bewirtschaftungsstelle_Port"), BewirtschaftungsstellePort.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns BewirtschaftungsstellePort
     */
    @WebEndpoint(name = "Bewirtschaftungsstelle_Port")
    public BewirtschaftungsstellePort getBewirtschaftungsstellePort(WebServiceFeature... features) {
        return super.getPort(new QName("urn:microsoft-dynamics-schemas/page/bewirtschaftungsstelle", "Bewirtschaftungsstelle_Port"), BewirtschaftungsstellePort.class, features);
    }

    /**
     * Shared guard for the default constructors: throws the static-init failure, otherwise returns
     * the resolved resource URL.
     */
    private static URL __getWsdlLocation() {
        if (BEWIRTSCHAFTUNGSSTELLESERVICE_EXCEPTION!= null) {
            throw BEWIRTSCHAFTUNGSSTELLESERVICE_EXCEPTION;
        }
        return BEWIRTSCHAFTUNGSSTELLESERVICE_WSDL_LOCATION;
    }

}
