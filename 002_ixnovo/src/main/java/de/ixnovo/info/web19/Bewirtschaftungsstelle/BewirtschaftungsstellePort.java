/*
 * Declares the client-side SOAP contract that JAX-WS turns into a proxy, obtained through
 * BewirtschaftungsstelleService.getBewirtschaftungsstellePort. Each method is one operation whose
 * arguments are wrapped into the request class named in its RequestWrapper. The single result
 * element is unwrapped from the response class named in its ResponseWrapper and returned as the
 * method's value. All operations and elements share one namespace, which must match the package's
 * XmlSchema namespace or the elements will not bind. XmlSeeAlso pulls ObjectFactory into the JAXB
 * context so every wrapper and data class is known when messages are built and parsed.
 */
package de.ixnovo.info.web19.Bewirtschaftungsstelle;

import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

@WebService(name = "Bewirtschaftungsstelle_Port", targetNamespace = "urn:microsoft-dynamics-schemas/page/bewirtschaftungsstelle")
@XmlSeeAlso({
    ObjectFactory.class
})
public interface BewirtschaftungsstellePort {

    // Sends recId inside a ReadByRecId element and returns the Bewirtschaftungsstelle element from
    // ReadByRecId_Result, which may be null if the response carries none.
    @WebMethod(operationName = "ReadByRecId", action = "urn:microsoft-dynamics-schemas/page/bewirtschaftungsstelle:ReadByRecId")
    @WebResult(name = "Bewirtschaftungsstelle", targetNamespace = "urn:microsoft-dynamics-schemas/page/bewirtschaftungsstelle")
    @RequestWrapper(localName = "ReadByRecId", targetNamespace = "urn:microsoft-dynamics-schemas/page/bewirtschaftungsstelle", className = "de.ixnovo.info.web19.Bewirtschaftungsstelle.ReadByRecId")
    @ResponseWrapper(localName = "ReadByRecId_Result", targetNamespace = "urn:microsoft-dynamics-schemas/page/bewirtschaftungsstelle", className = "de.ixnovo.info.web19.Bewirtschaftungsstelle.ReadByRecIdResult")
    public Bewirtschaftungsstelle readByRecId(
        @WebParam(name = "recId", targetNamespace = "urn:microsoft-dynamics-schemas/page/bewirtschaftungsstelle")
        String recId);

    // Sends the filter list, bookmarkKey and setSize as child elements of ReadMultiple. Each
    // filter pairs a BewirtschaftungsstelleFields value with a criteria string. The returned
    // BewirtschaftungsstelleList comes from ReadMultipleResult; its getter creates an empty list
    // on first call, so callers can iterate without a null check.
    @WebMethod(operationName = "ReadMultiple", action = "urn:microsoft-dynamics-schemas/page/bewirtschaftungsstelle:ReadMultiple")
    @WebResult(name = "ReadMultiple_Result", targetNamespace = "urn:microsoft-dynamics-schemas/page/bewirtschaftungsstelle")
    @RequestWrapper(localName = "ReadMultiple", targetNamespace = "urn:microsoft-dynamics-schemas/page/bewirtschaftungsstelle", className = "de.ixnovo.info.web19.Bewirtschaftungsstelle.ReadMultiple")
    @ResponseWrapper(localName = "ReadMultiple_Result", targetNamespace = "urn:microsoft-dynamics-schemas/page/bewirtschaftungsstelle", className = "de.ixnovo.info.web19.Bewirtschaftungsstelle.ReadMultipleResult")
    public BewirtschaftungsstelleList readMultiple(
        @WebParam(name = "filter", targetNamespace = "urn:microsoft-dynamics-schemas/page/bewirtschaftungsstelle")
        List<BewirtschaftungsstelleFilter> filter,
        @WebParam(name = "bookmarkKey", targetNamespace = "urn:microsoft-dynamics-schemas/page/bewirtschaftungsstelle")
        String bookmarkKey,
        @WebParam(name = "setSize", targetNamespace = "urn:microsoft-dynamics-schemas/page/bewirtschaftungsstelle")
        int setSize);

    // The boolean is read from IsUpdatedResult, whose primitive field yields false when the
    // response omits the element.
    @WebMethod(operationName = "IsUpdated", action = "urn:microsoft-dynamics-schemas/page/bewirtschaftungsstelle:IsUpdated")
    @WebResult(name = "IsUpdated_Result", targetNamespace = "urn:microsoft-dynamics-schemas/page/bewirtschaftungsstelle")
    @RequestWrapper(localName = "IsUpdated", targetNamespace = "urn:microsoft-dynamics-schemas/page/bewirtschaftungsstelle", className = "de.ixnovo.info.web19.Bewirtschaftungsstelle.IsUpdated")
    @ResponseWrapper(localName = "IsUpdated_Result", targetNamespace = "urn:microsoft-dynamics-schemas/page/bewirtschaftungsstelle", className = "de.ixnovo.info.web19.Bewirtschaftungsstelle.IsUpdatedResult")
    public boolean isUpdated(
        @WebParam(name = "Key", targetNamespace = "urn:microsoft-dynamics-schemas/page/bewirtschaftungsstelle")
        String key);

    // Takes the same Key string as isUpdated and returns the string carried in
    // GetRecIdFromKey_Result.
    @WebMethod(operationName = "GetRecIdFromKey", action = "urn:microsoft-dynamics-schemas/page/bewirtschaftungsstelle:GetRecIdFromKey")
    @WebResult(name = "GetRecIdFromKey_Result", targetNamespace = "urn:microsoft-dynamics-schemas/page/bewirtschaftungsstelle")
    @RequestWrapper(localName = "GetRecIdFromKey", targetNamespace = "urn:microsoft-dynamics-schemas/page/bewirtschaftungsstelle", className = "de.ixnovo.info.web19.Bewirtschaftungsstelle.GetRecIdFromKey")
    @ResponseWrapper(localName = "GetRecIdFromKey_Result", targetNamespace = "urn:microsoft-dynamics-schemas/page/bewirtschaftungsstelle", className = "de.ixnovo.info.web19.Bewirtschaftungsstelle.GetRecIdFromKeyResult")
    public String getRecIdFromKey(
        @WebParam(name = "Key", targetNamespace = "urn:microsoft-dynamics-schemas/page/bewirtschaftungsstelle")
        String key);
}
