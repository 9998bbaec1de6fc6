/*
 * Declares the SOAP operations for reading location records as a JAX-WS endpoint interface, whose
 * proxy comes from AnlagenstandortService.getAnlagenstandortPort. Each call is wrapped: the
 * runtime copies the parameters into the request bean named in @RequestWrapper (for example Read
 * with its Code), sends it, and unwraps the single element of the response bean named in
 * @ResponseWrapper. read and readByRecId return one Anlagenstandort, which can be null because
 * ReadResult and ReadByRecIdResult declare that element with minOccurs 0. readMultiple sends a
 * list of AnlagenstandortFilter, each pairing a Code or Name field with a criteria string, plus
 * bookmarkKey and setSize, and returns an AnlagenstandortList. isUpdated and getRecIdFromKey each
 * take a key string and return a boolean or a string.
 */
package de.ixnovo.info.web19.Anlagenstandort;

import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

/**
 * The name and targetNamespace must match the port type in the WSDL that AnlagenstandortService
 * loads. Every operation below uses this same namespace for its elements, and each SOAP action is
 * this namespace followed by a colon and the operation name, so the namespace here, the action
 * strings and the WSDL have to be changed together.
 */
@WebService(name = "Anlagenstandort_Port", targetNamespace = "urn:microsoft-dynamics-schemas/page/anlagenstandort")
@XmlSeeAlso({
    // Pulls every class that ObjectFactory creates into the JAXB context built for this proxy, so
    // the wrapper beans, AnlagenstandortFilter and AnlagenstandortList can be marshalled and
    // unmarshalled even though the method signatures name only some of them.
    ObjectFactory.class
})
public interface AnlagenstandortPort {


    /**
     * Anlagenstandort Standorte lesen
     * 
     * @param code
     * @return
     *     returns de.ixnovo.info.web19.Anlagenstandort.Anlagenstandort
     */
    @WebMethod(operationName = "Read", action = "urn:microsoft-dynamics-schemas/page/anlagenstandort:Read")
    @WebResult(name = "Anlagenstandort", targetNamespace = "urn:microsoft-dynamics-schemas/page/anlagenstandort")
    @RequestWrapper(localName = "Read", targetNamespace = "urn:microsoft-dynamics-schemas/page/anlagenstandort", className = "de.ixnovo.info.web19.Anlagenstandort.Read")
    @ResponseWrapper(localName = "Read_Result", targetNamespace = "urn:microsoft-dynamics-schemas/page/anlagenstandort", className = "de.ixnovo.info.web19.Anlagenstandort.ReadResult")
    public Anlagenstandort read(
        @WebParam(name = "Code", targetNamespace = "urn:microsoft-dynamics-schemas/page/anlagenstandort")
        String code);

    /**
     * Anlagenstandort Standorte lesen
     * 
     * @param recId
     * @return
     *     returns de.ixnovo.info.web19.Anlagenstandort.Anlagenstandort
     */
    @WebMethod(operationName = "ReadByRecId", action = "urn:microsoft-dynamics-schemas/page/anlagenstandort:ReadByRecId")
    @WebResult(name = "Anlagenstandort", targetNamespace = "urn:microsoft-dynamics-schemas/page/anlagenstandort")
    @RequestWrapper(localName = "ReadByRecId", targetNamespace = "urn:microsoft-dynamics-schemas/page/anlagenstandort", className = "de.ixnovo.info.web19.Anlagenstandort.ReadByRecId")
    @ResponseWrapper(localName = "ReadByRecId_Result", targetNamespace = "urn:microsoft-dynamics-schemas/page/anlagenstandort", className = "de.ixnovo.info.web19.Anlagenstandort.ReadByRecIdResult")
    public Anlagenstandort readByRecId(
        @WebParam(name = "recId", targetNamespace = "urn:microsoft-dynamics-schemas/page/anlagenstandort")
        String recId);

    /**
     * Anlagenstandort Standorte lesen
     * 
     * @param setSize
     * @param bookmarkKey
     * @param filter
     * @return
     *     returns de.ixnovo.info.web19.Anlagenstandort.AnlagenstandortList
     */
    @WebMethod(operationName = "ReadMultiple", action = "urn:microsoft-dynamics-schemas/page/anlagenstandort:ReadMultiple")
    @WebResult(name = "ReadMultiple_Result", targetNamespace = "urn:microsoft-dynamics-schemas/page/anlagenstandort")
    @RequestWrapper(localName = "ReadMultiple", targetNamespace = "urn:microsoft-dynamics-schemas/page/anlagenstandort", className = "de.ixnovo.info.web19.Anlagenstandort.ReadMultiple")
    @ResponseWrapper(localName = "ReadMultiple_Result", targetNamespace = "urn:microsoft-dynamics-schemas/page/anlagenstandort", className = "de.ixnovo.info.web19.Anlagenstandort.ReadMultipleResult")
    public AnlagenstandortList readMultiple(
        @WebParam(name = "filter", targetNamespace = "urn:microsoft-dynamics-schemas/page/anlagenstandort")
        List<AnlagenstandortFilter> filter,
        @WebParam(name = "bookmarkKey", targetNamespace = "urn:microsoft-dynamics-schemas/page/anlagenstandort")
        String bookmarkKey,
        @WebParam(name = "setSize", targetNamespace = "urn:microsoft-dynamics-schemas/page/anlagenstandort")
        int setSize);

    /**
     * 
     * @param key
     * @return
     *     returns boolean
     */
    @WebMethod(operationName = "IsUpdated", action = "urn:microsoft-dynamics-schemas/page/anlagenstandort:IsUpdated")
    @WebResult(name = "IsUpdated_Result", targetNamespace = "urn:microsoft-dynamics-schemas/page/anlagenstandort")
    @RequestWrapper(localName = "IsUpdated", targetNamespace = "urn:microsoft-dynamics-schemas/page/anlagenstandort", className = "de.ixnovo.info.web19.Anlagenstandort.IsUpdated")
    @ResponseWrapper(localName = "IsUpdated_Result", targetNamespace = "urn:microsoft-dynamics-schemas/page/anlagenstandort", className = "de.ixnovo.info.web19.Anlagenstandort.IsUpdatedResult")
    public boolean isUpdated(
        @WebParam(name = "Key", targetNamespace = "urn:microsoft-dynamics-schemas/page/anlagenstandort")
        String key);

    /**
     * 
     * @param key
     * @return
     *     returns java.lang.String
     */
    @WebMethod(operationName = "GetRecIdFromKey", action = "urn:microsoft-dynamics-schemas/page/anlagenstandort:GetRecIdFromKey")
    @WebResult(name = "GetRecIdFromKey_Result", targetNamespace = "urn:microsoft-dynamics-schemas/page/anlagenstandort")
    @RequestWrapper(localName = "GetRecIdFromKey", targetNamespace = "urn:microsoft-dynamics-schemas/page/anlagenstandort", className = "de.ixnovo.info.web19.Anlagenstandort.GetRecIdFromKey")
    @ResponseWrapper(localName = "GetRecIdFromKey_Result", targetNamespace = "urn:microsoft-dynamics-schemas/page/anlagenstandort", className = "de.ixnovo.info.web19.Anlagenstandort.GetRecIdFromKeyResult")
    public String getRecIdFromKey(
        @WebParam(name = "Key", targetNamespace = "urn:microsoft-dynamics-schemas/page/anlagenstandort")
        String key);

}
