package de.ixnovo.info.web19.SystemService;

import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

/**
 * System-Dienst: liefert die Namen der Mandanten (Companies).
 */
@WebService(targetNamespace = "urn:microsoft-dynamics-schemas/nav/system/", name = "SystemService_Port")
@XmlSeeAlso({ ObjectFactory.class })
public interface SystemServicePort {

	/**
	 * 
	 * @return returns java.util.List<java.lang.String>
	 */
	@WebMethod(operationName = "Companies", action = "urn:microsoft-dynamics-schemas/nav/system/:Companies")
	@WebResult(name = "return_value", targetNamespace = "urn:microsoft-dynamics-schemas/nav/system/")
	@RequestWrapper(localName = "Companies", targetNamespace = "urn:microsoft-dynamics-schemas/nav/system/", className = "de.ixnovo.info.web19.SystemService.Companies")
	@ResponseWrapper(localName = "Companies_Result", targetNamespace = "urn:microsoft-dynamics-schemas/nav/system/", className = "de.ixnovo.info.web19.SystemService.CompaniesResult")
	public List<String> companies();
}
