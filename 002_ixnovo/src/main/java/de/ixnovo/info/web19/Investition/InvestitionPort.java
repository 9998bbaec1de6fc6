/*
 * Declares the typed SOAP client contract for an investment-record page service. Each method is
 * one operation in the urn:microsoft-dynamics-schemas/page/investition namespace, with its own
 * SOAPAction string and its own request and response wrapper elements. A proxy comes from
 * InvestitionService.getInvestitionPort. JAX-WS marshals the parameters into the class named in
 * @RequestWrapper and returns the single child of the @ResponseWrapper class. Read and ReadByRecId
 * return one Investition, ReadMultiple returns an InvestitionList, and IsUpdated and
 * GetRecIdFromKey take a Key string of the kind an Investition holds in its Key field.
 */
package de.ixnovo.info.web19.Investition;

import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

@WebService(targetNamespace = "urn:microsoft-dynamics-schemas/page/investition", name = "Investition_Port")
@XmlSeeAlso({ ObjectFactory.class })
public interface InvestitionPort {

	/**
	 * 
	 * @param nr
	 * @return returns de.ixnovo.info.web19.Investition.Investition
	 */
	@WebMethod(operationName = "Read", action = "urn:microsoft-dynamics-schemas/page/investition:Read")
	@WebResult(name = "Investition", targetNamespace = "urn:microsoft-dynamics-schemas/page/investition")
	@RequestWrapper(localName = "Read", targetNamespace = "urn:microsoft-dynamics-schemas/page/investition", className = "de.ixnovo.info.web19.Investition.Read")
	@ResponseWrapper(localName = "Read_Result", targetNamespace = "urn:microsoft-dynamics-schemas/page/investition", className = "de.ixnovo.info.web19.Investition.ReadResult")
	public Investition read(@WebParam(name = "Nr", targetNamespace = "urn:microsoft-dynamics-schemas/page/investition") String nr);

	/**
	 * 
	 * @param recId
	 * @return returns de.ixnovo.info.web19.Investition.Investition
	 */
	@WebMethod(operationName = "ReadByRecId", action = "urn:microsoft-dynamics-schemas/page/investition:ReadByRecId")
	@WebResult(name = "Investition", targetNamespace = "urn:microsoft-dynamics-schemas/page/investition")
	@RequestWrapper(localName = "ReadByRecId", targetNamespace = "urn:microsoft-dynamics-schemas/page/investition", className = "de.ixnovo.info.web19.Investition.ReadByRecId")
	@ResponseWrapper(localName = "ReadByRecId_Result", targetNamespace = "urn:microsoft-dynamics-schemas/page/investition", className = "de.ixnovo.info.web19.Investition.ReadByRecIdResult")
	public Investition readByRecId(@WebParam(name = "recId", targetNamespace = "urn:microsoft-dynamics-schemas/page/investition") String recId);

	/**
	 * 
	 * @param filter
	 * @param bookmarkKey
	 * @param setSize
	 * @return returns de.ixnovo.info.web19.Investition.InvestitionList
	 */
	@WebMethod(operationName = "ReadMultiple", action = "urn:microsoft-dynamics-schemas/page/investition:ReadMultiple")
	@WebResult(name = "ReadMultiple_Result", targetNamespace = "urn:microsoft-dynamics-schemas/page/investition")
	@RequestWrapper(localName = "ReadMultiple", targetNamespace = "urn:microsoft-dynamics-schemas/page/investition", className = "de.ixnovo.info.web19.Investition.ReadMultiple")
	@ResponseWrapper(localName = "ReadMultiple_Result", targetNamespace = "urn:microsoft-dynamics-schemas/page/investition", className = "de.ixnovo.info.web19.Investition.ReadMultipleResult")
	public de.ixnovo.info.web19.Investition.InvestitionList readMultiple(
			@WebParam(name = "filter", targetNamespace = "urn:microsoft-dynamics-schemas/page/investition") List<InvestitionFilter> filter,
			@WebParam(name = "bookmarkKey", targetNamespace = "urn:microsoft-dynamics-schemas/page/investition") String bookmarkKey,
			@WebParam(name = "setSize", targetNamespace = "urn:microsoft-dynamics-schemas/page/investition") int setSize);

	/**
	 * 
	 * @param key
	 * @return returns boolean
	 */
	@WebMethod(operationName = "IsUpdated", action = "urn:microsoft-dynamics-schemas/page/investition:IsUpdated")
	@WebResult(name = "IsUpdated_Result", targetNamespace = "urn:microsoft-dynamics-schemas/page/investition")
	@RequestWrapper(localName = "IsUpdated", targetNamespace = "urn:microsoft-dynamics-schemas/page/investition", className = "de.ixnovo.info.web19.Investition.IsUpdated")
	@ResponseWrapper(localName = "IsUpdated_Result", targetNamespace = "urn:microsoft-dynamics-schemas/page/investition", className = "de.ixnovo.info.web19.Investition.IsUpdatedResult")
	public boolean isUpdated(@WebParam(name = "Key", targetNamespace = "urn:microsoft-dynamics-schemas/page/investition") String key);

	/**
	 * 
	 * @param key
	 * @return returns java.lang.String
	 */
	@WebMethod(operationName = "GetRecIdFromKey", action = "urn:microsoft-dynamics-schemas/page/investition:GetRecIdFromKey")
	@WebResult(name = "GetRecIdFromKey_Result", targetNamespace = "urn:microsoft-dynamics-schemas/page/investition")
	@RequestWrapper(localName = "GetRecIdFromKey", targetNamespace = "urn:microsoft-dynamics-schemas/page/investition", className = "de.ixnovo.info.web19.Investition.GetRecIdFromKey")
	@ResponseWrapper(localName = "GetRecIdFromKey_Result", targetNamespace = "urn:microsoft-dynamics-schemas/page/investition", className = "de.ixnovo.info.web19.Investition.GetRecIdFromKeyResult")
	public String getRecIdFromKey(@WebParam(name = "Key", targetNamespace = "urn:microsoft-dynamics-schemas/page/investition") String key);
}
