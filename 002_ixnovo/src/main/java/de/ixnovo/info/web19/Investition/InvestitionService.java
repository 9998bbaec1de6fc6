/*
 * Builds the JAX-WS client entry point for Investition_Service and hands out InvestitionPort
 * proxies. The WSDL is looked up once, at class initialization, as a classpath resource. A missing
 * resource does not fail class loading: the error is stored and thrown only when a constructor
 * without a URL asks for the default location. Callers that pass their own WSDL URL are
 * unaffected.
 */
package de.ixnovo.info.web19.Investition;

import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.WebServiceFeature;

@WebServiceClient(name = "Investition_Service", wsdlLocation = "/de/ixnovo/info/wsdl19/xml/Investition.xml", targetNamespace = "urn:microsoft-dynamics-schemas/page/investition")
public class InvestitionService extends Service {

	private final static URL INVESTITIONSERVICE_WSDL_LOCATION;
	private final static WebServiceException INVESTITIONSERVICE_EXCEPTION;
	private final static QName INVESTITIONSERVICE_QNAME = new QName("urn:microsoft-dynamics-schemas/page/investition",
			"Investition_Service");

	static {
		// A leading slash makes getResource resolve from the classpath root rather than this
		// package; it returns null when no such resource exists.
		INVESTITIONSERVICE_WSDL_LOCATION = InvestitionService.class
				.getResource("/de/ixnovo/info/wsdl19/xml/Investition.xml");
		WebServiceException e = null;
		if (INVESTITIONSERVICE_WSDL_LOCATION == null) {
			e = new WebServiceException(
					"Cannot find '/de/ixnovo/info/wsdl19/xml/Investition.xml' wsdl. Place the resource correctly in the classpath.");
		}
		// Assigned once from a local so the final field is definitely assigned on both branches;
		// it stays null when the WSDL was found.
		INVESTITIONSERVICE_EXCEPTION = e;
	}

	/**
	 * Both default constructors go through __getWsdlLocation, so with a missing resource they
	 * throw the stored exception instead of passing null to Service.
	 */
	public InvestitionService() {
		super(__getWsdlLocation(), INVESTITIONSERVICE_QNAME);
	}

	public InvestitionService(WebServiceFeature... features) {
		super(__getWsdlLocation(), INVESTITIONSERVICE_QNAME, features);
	}

	public InvestitionService(URL wsdlLocation) {
		super(wsdlLocation, INVESTITIONSERVICE_QNAME);
	}

	public InvestitionService(URL wsdlLocation, WebServiceFeature... features) {
		super(wsdlLocation, INVESTITIONSERVICE_QNAME, features);
	}

	public InvestitionService(URL wsdlLocation, QName serviceName) {
		super(wsdlLocation, serviceName);
	}

	public InvestitionService(URL wsdlLocation, QName serviceName, WebServiceFeature... features) {
		super(wsdlLocation, serviceName, features);
	}

	/**
	 * 
	 * @return returns InvestitionPort
	 */
	@WebEndpoint(name = "Investition_Port")
	public InvestitionPort getInvestitionPort() {
		// The local part must equal the port name in the WSDL for getPort to find the binding.
		return super.getPort(new QName("urn:microsoft-dynamics-schemas/page/investition", "Investition_Port"),
				InvestitionPort.class);
	}

	/**
	 * 
	 * @param features A list of {@link javax.xml.ws.WebServiceFeature} to configure
	 *                 on the proxy. Supported features not in the
	 *                 <code>features</code> parameter will have their default
	 *                 values.
	 * @return returns InvestitionPort
	 */
	@WebEndpoint(name = "Investition_Port")
	public InvestitionPort getInvestitionPort(WebServiceFeature... features) {
		return super.getPort(new QName("urn:microsoft-dynamics-schemas/page/investition", "Investition_Port"),
				InvestitionPort.class, features);
	}

	// Throws the exception recorded during class initialization if the WSDL resource is missing.
	private static URL __getWsdlLocation() {
		if (INVESTITIONSERVICE_EXCEPTION != null) {
			throw INVESTITIONSERVICE_EXCEPTION;
		}
		return INVESTITIONSERVICE_WSDL_LOCATION;
	}

}
