/*
 * Declares the SOAP operations of the Anlagenklasse page service as a Java interface, which JAX-WS
 * implements at runtime as a proxy returned by AnlagenklasseService. Each method names its
 * operation, SOAPAction and request and response wrapper classes. A call is marshalled into the
 * request wrapper element, sent, and the single result element is unwrapped into the return value.
 * Read and ReadByRecId return one record, by code or by record id. ReadMultiple takes a list of
 * field filters, a bookmark key and a set size and returns a list type. IsUpdated returns a
 * boolean, and GetRecIdFromKey returns a string.
 */
package de.ixnovo.info.web19.Anlagenklasse;

import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

/**
 * This name and namespace are matched against the WSDL when the proxy is built, and they equal the
 * port QName that AnlagenklasseService.getAnlagenklassePort passes to getPort.
 */
@WebService(name = "Anlagenklasse_Port", targetNamespace = "urn:microsoft-dynamics-schemas/page/anlagenklasse")
@XmlSeeAlso({
    // Brings the ObjectFactory, and through it the wrapper and data classes, into the JAXB context
    // the proxy uses, because the wrapper annotations refer to those classes only by name strings.
    ObjectFactory.class
})
public interface AnlagenklassePort {


    /**
     * 
     * @param code
     * @return
     *     returns Anlagenklasse
     */
    @WebMethod(operationName = "Read", action = "urn:microsoft-dynamics-schemas/page/anlagenklasse:Read")
    @WebResult(name = "Anlagenklasse", targetNamespace = "urn:microsoft-dynamics-schemas/page/anlagenklasse")
    @RequestWrapper(localName = "Read", targetNamespace = "urn:microsoft-dynamics-schemas/page/anlagenklasse", className = "de.ixnovo.info.web19.Anlagenklasse.Read")
    @ResponseWrapper(localName = "Read_Result", targetNamespace = "urn:microsoft-dynamics-schemas/page/anlagenklasse", className = "de.ixnovo.info.web19.Anlagenklasse.ReadResult")
    public Anlagenklasse read(
        @WebParam(name = "Code", targetNamespace = "urn:microsoft-dynamics-schemas/page/anlagenklasse")
        String code);

    /**
     * 
     * @param recId
     * @return
     *     returns Anlagenklasse
     */
    @WebMethod(operationName = "ReadByRecId", action = "urn:microsoft-dynamics-schemas/page/anlagenklasse:ReadByRecId")
    @WebResult(name = "Anlagenklasse", targetNamespace = "urn:microsoft-dynamics-schemas/page/anlagenklasse")
    @RequestWrapper(localName = "ReadByRecId", targetNamespace = "urn:microsoft-dynamics-schemas/page/anlagenklasse", className = "de.ixnovo.info.web19.Anlagenklasse.ReadByRecId")
    @ResponseWrapper(localName = "ReadByRecId_Result", targetNamespace = "urn:microsoft-dynamics-schemas/page/anlagenklasse", className = "de.ixnovo.info.web19.Anlagenklasse.ReadByRecIdResult")
    public Anlagenklasse readByRecId(
        @WebParam(name = "recId", targetNamespace = "urn:microsoft-dynamics-schemas/page/anlagenklasse")
        String recId);

    /**
     * 
     * @param bookmarkKey
     * @param setSize
     * @param filter
     * @return
     *     returns AnlagenklasseList
     */
    @WebMethod(operationName = "ReadMultiple", action = "urn:microsoft-dynamics-schemas/page/anlagenklasse:ReadMultiple")
    @WebResult(name = "ReadMultiple_Result", targetNamespace = "urn:microsoft-dynamics-schemas/page/anlagenklasse")
    @RequestWrapper(localName = "ReadMultiple", targetNamespace = "urn:microsoft-dynamics-schemas/page/anlagenklasse", className = "de.ixnovo.info.web19.Anlagenklasse.ReadMultiple")
    @ResponseWrapper(localName = "ReadMultiple_Result", targetNamespace = "urn:microsoft-dynamics-schemas/page/anlagenklasse", className = "de.ixnovo.info.web19.Anlagenklasse.ReadMultipleResult")
    public AnlagenklasseList readMultiple(
        @WebParam(name = "filter", targetNamespace = "urn:microsoft-dynamics-schemas/page/anlagenklasse")
        List<AnlagenklasseFilter> filter,
        @WebParam(name = "bookmarkKey", targetNamespace = "urn:microsoft-dynamics-schemas/page/anlagenklasse")
        String bookmarkKey,
        @WebParam(name = "setSize", targetNamespace = "urn:microsoft-dynamics-schemas/page/anlagenklasse")
        int setSize);

    /**
     * 
     * @param key
     * @return
     *     returns boolean
     */
    @WebMethod(operationName = "IsUpdated", action = "urn:microsoft-dynamics-schemas/page/anlagenklasse:IsUpdated")
    @WebResult(name = "IsUpdated_Result", targetNamespace = "urn:microsoft-dynamics-schemas/page/anlagenklasse")
    @RequestWrapper(localName = "IsUpdated", targetNamespace = "urn:microsoft-dynamics-schemas/page/anlagenklasse", className = "de.ixnovo.info.web19.Anlagenklasse.IsUpdated")
    @ResponseWrapper(localName = "IsUpdated_Result", targetNamespace = "urn:microsoft-dynamics-schemas/page/anlagenklasse", className = "de.ixnovo.info.web19.Anlagenklasse.IsUpdatedResult")
    public boolean isUpdated(
        @WebParam(name = "Key", targetNamespace = "urn:microsoft-dynamics-schemas/page/anlagenklasse")
        String key);

    /**
     * 
     * @param key
     * @return
     *     returns java.lang.String
     */
    @WebMethod(operationName = "GetRecIdFromKey", action = "urn:microsoft-dynamics-schemas/page/anlagenklasse:GetRecIdFromKey")
    @WebResult(name = "GetRecIdFromKey_Result", targetNamespace = "urn:microsoft-dynamics-schemas/page/anlagenklasse")
    @RequestWrapper(localName = "GetRecIdFromKey", targetNamespace = "urn:microsoft-dynamics-schemas/page/anlagenklasse", className = "de.ixnovo.info.web19.Anlagenklasse.GetRecIdFromKey")
    @ResponseWrapper(localName = "GetRecIdFromKey_Result", targetNamespace = "urn:microsoft-dynamics-schemas/page/anlagenklasse", className = "de.ixnovo.info.web19.Anlagenklasse.GetRecIdFromKeyResult")
    public String getRecIdFromKey(
        @WebParam(name = "Key", targetNamespace = "urn:microsoft-dynamics-schemas/page/anlagenklasse")
        String key);

}
