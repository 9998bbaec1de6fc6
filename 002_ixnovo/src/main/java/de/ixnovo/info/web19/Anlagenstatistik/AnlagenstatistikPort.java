/*
 * Declares the SOAP operations a client can call on the Anlagenstatistik page service, as a JAX-WS
 * endpoint interface whose proxies come from AnlagenstatistikService.getAnlagenstatistikPort. Read
 * fetches one record by Anlagennr and ReadByRecId fetches one by a record id string. ReadMultiple
 * pages through records using a filter list, a bookmark key and a set size. IsUpdated and
 * GetRecIdFromKey take a Key string and return a boolean or a record id. For each call the JAX-WS
 * runtime packs the arguments into the named request wrapper class, such as Read, and unpacks the
 * single element of the matching *_Result wrapper into the return value.
 */
package de.ixnovo.info.web19.Anlagenstatistik;

import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

/**
 * The name and targetNamespace here must stay equal to the port QName built in
 * AnlagenstatistikService.getAnlagenstatistikPort and to the portType in the bundled WSDL. If they
 * drift apart, getPort can no longer match this interface to a port in the WSDL and creating the
 * proxy fails. Every operation below repeats the same namespace in its action, result, wrapper and
 * parameter annotations, so a namespace change has to be made in all of them together.
 */
@WebService(name = "Anlagenstatistik_Port", targetNamespace = "urn:microsoft-dynamics-schemas/page/anlagenstatistik")
@XmlSeeAlso({
    // Pulling in ObjectFactory makes the JAXB context built for this port also know every class
    // that the factory creates. That includes wrapper and data types this interface never names
    // directly, such as AnlagenstatistikFilter, whose instances travel inside the readMultiple
    // filter list. If a new wrapper class is added without a create method in ObjectFactory,
    // marshalling that class can fail at run time.
    ObjectFactory.class
})
public interface AnlagenstatistikPort {


    /**
     * 
     * @param anlagennr
     * @return
     *     returns de.ixnovo.info.web19.Anlagenstatistik.Anlagenstatistik
     */
    @WebMethod(operationName = "Read", action = "urn:microsoft-dynamics-schemas/page/anlagenstatistik:Read")
    @WebResult(name = "Anlagenstatistik", targetNamespace = "urn:microsoft-dynamics-schemas/page/anlagenstatistik")
    @RequestWrapper(localName = "Read", targetNamespace = "urn:microsoft-dynamics-schemas/page/anlagenstatistik", className = "de.ixnovo.info.web19.Anlagenstatistik.Read")
    @ResponseWrapper(localName = "Read_Result", targetNamespace = "urn:microsoft-dynamics-schemas/page/anlagenstatistik", className = "de.ixnovo.info.web19.Anlagenstatistik.ReadResult")
    public Anlagenstatistik read(
        @WebParam(name = "Anlagennr", targetNamespace = "urn:microsoft-dynamics-schemas/page/anlagenstatistik")
        String anlagennr);

    /**
     * 
     * @param recId
     * @return
     *     returns de.ixnovo.info.web19.Anlagenstatistik.Anlagenstatistik
     */
    @WebMethod(operationName = "ReadByRecId", action = "urn:microsoft-dynamics-schemas/page/anlagenstatistik:ReadByRecId")
    @WebResult(name = "Anlagenstatistik", targetNamespace = "urn:microsoft-dynamics-schemas/page/anlagenstatistik")
    @RequestWrapper(localName = "ReadByRecId", targetNamespace = "urn:microsoft-dynamics-schemas/page/anlagenstatistik", className = "de.ixnovo.info.web19.Anlagenstatistik.ReadByRecId")
    @ResponseWrapper(localName = "ReadByRecId_Result", targetNamespace = "urn:microsoft-dynamics-schemas/page/anlagenstatistik", className = "de.ixnovo.info.web19.Anlagenstatistik.ReadByRecIdResult")
    public Anlagenstatistik readByRecId(
        @WebParam(name = "recId", targetNamespace = "urn:microsoft-dynamics-schemas/page/anlagenstatistik")
        String recId);

    /**
     * 
     * @param setSize
     * @param filter
     * @param bookmarkKey
     * @return
     *     returns de.ixnovo.info.web19.Anlagenstatistik.AnlagenstatistikList
     */
    @WebMethod(operationName = "ReadMultiple", action = "urn:microsoft-dynamics-schemas/page/anlagenstatistik:ReadMultiple")
    @WebResult(name = "ReadMultiple_Result", targetNamespace = "urn:microsoft-dynamics-schemas/page/anlagenstatistik")
    @RequestWrapper(localName = "ReadMultiple", targetNamespace = "urn:microsoft-dynamics-schemas/page/anlagenstatistik", className = "de.ixnovo.info.web19.Anlagenstatistik.ReadMultiple")
    @ResponseWrapper(localName = "ReadMultiple_Result", targetNamespace = "urn:microsoft-dynamics-schemas/page/anlagenstatistik", className = "de.ixnovo.info.web19.Anlagenstatistik.ReadMultipleResult")
    public AnlagenstatistikList readMultiple(
        @WebParam(name = "filter", targetNamespace = "urn:microsoft-dynamics-schemas/page/anlagenstatistik")
        List<AnlagenstatistikFilter> filter,
        @WebParam(name = "bookmarkKey", targetNamespace = "urn:microsoft-dynamics-schemas/page/anlagenstatistik")
        String bookmarkKey,
        @WebParam(name = "setSize", targetNamespace = "urn:microsoft-dynamics-schemas/page/anlagenstatistik")
        int setSize);

    /**
     * 
     * @param key
     * @return
     *     returns boolean
     */
    @WebMethod(operationName = "IsUpdated", action = "urn:microsoft-dynamics-schemas/page/anlagenstatistik:IsUpdated")
    @WebResult(name = "IsUpdated_Result", targetNamespace = "urn:microsoft-dynamics-schemas/page/anlagenstatistik")
    @RequestWrapper(localName = "IsUpdated", targetNamespace = "urn:microsoft-dynamics-schemas/page/anlagenstatistik", className = "de.ixnovo.info.web19.Anlagenstatistik.IsUpdated")
    @ResponseWrapper(localName = "IsUpdated_Result", targetNamespace = "urn:microsoft-dynamics-schemas/page/anlagenstatistik", className = "de.ixnovo.info.web19.Anlagenstatistik.IsUpdatedResult")
    public boolean isUpdated(
        @WebParam(name = "Key", targetNamespace = "urn:microsoft-dynamics-schemas/page/anlagenstatistik")
        String key);

    /**
     * 
     * @param key
     * @return
     *     returns java.lang.String
     */
    @WebMethod(operationName = "GetRecIdFromKey", action = "urn:microsoft-dynamics-schemas/page/anlagenstatistik:GetRecIdFromKey")
    @WebResult(name = "GetRecIdFromKey_Result", targetNamespace = "urn:microsoft-dynamics-schemas/page/anlagenstatistik")
    @RequestWrapper(localName = "GetRecIdFromKey", targetNamespace = "urn:microsoft-dynamics-schemas/page/anlagenstatistik", className = "de.ixnovo.info.web19.Anlagenstatistik.GetRecIdFromKey")
    @ResponseWrapper(localName = "GetRecIdFromKey_Result", targetNamespace = "urn:microsoft-dynamics-schemas/page/anlagenstatistik", className = "de.ixnovo.info.web19.Anlagenstatistik.GetRecIdFromKeyResult")
    public String getRecIdFromKey(
        @WebParam(name = "Key", targetNamespace = "urn:microsoft-dynamics-schemas/page/anlagenstatistik")
        String key);

}
