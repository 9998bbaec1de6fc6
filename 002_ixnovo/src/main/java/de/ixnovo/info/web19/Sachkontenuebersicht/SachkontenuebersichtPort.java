/*
 * Declares the client-side SOAP contract for one record service. Each method is bound to a named
 * operation and a SOAPAction in a single namespace. Its parameters travel inside a request wrapper
 * element mapped to a generated class, and the answer is read from a matching "_Result" wrapper.
 * Callers get a proxy for this interface from
 * SachkontenuebersichtService.getSachkontenuebersichtPort, so they only see plain Java calls. Read
 * and ReadByRecId each yield one Sachkontenuebersicht, ReadMultiple yields a list object, and
 * IsUpdated and GetRecIdFromKey each take a key string.
 */
package de.ixnovo.info.web19.Sachkontenuebersicht;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

@WebService(targetNamespace = "urn:microsoft-dynamics-schemas/page/sachkontenuebersicht", name = "Sachkontenuebersicht_Port")
@XmlSeeAlso({ObjectFactory.class})
public interface SachkontenuebersichtPort {

    // The request and response wrapper classes named here must exist and use the local names
    // given, or the runtime cannot marshal the call. The lookup value goes out as the "No"
    // element.
    @WebMethod(operationName = "Read", action = "urn:microsoft-dynamics-schemas/page/sachkontenuebersicht:Read")
    @RequestWrapper(localName = "Read", targetNamespace = "urn:microsoft-dynamics-schemas/page/sachkontenuebersicht", className = "de.ixnovo.info.web19.Sachkontenuebersicht.Read")
    @ResponseWrapper(localName = "Read_Result", targetNamespace = "urn:microsoft-dynamics-schemas/page/sachkontenuebersicht", className = "de.ixnovo.info.web19.Sachkontenuebersicht.ReadResult")
    @WebResult(name = "Sachkontenuebersicht", targetNamespace = "urn:microsoft-dynamics-schemas/page/sachkontenuebersicht")
    public de.ixnovo.info.web19.Sachkontenuebersicht.Sachkontenuebersicht read(

        @WebParam(name = "No", targetNamespace = "urn:microsoft-dynamics-schemas/page/sachkontenuebersicht")
        java.lang.String no
    );

    // Same shape as read, but the record is picked by the string sent as the "recId" element
    // instead of "No".
    @WebMethod(operationName = "ReadByRecId", action = "urn:microsoft-dynamics-schemas/page/sachkontenuebersicht:ReadByRecId")
    @RequestWrapper(localName = "ReadByRecId", targetNamespace = "urn:microsoft-dynamics-schemas/page/sachkontenuebersicht", className = "de.ixnovo.info.web19.Sachkontenuebersicht.ReadByRecId")
    @ResponseWrapper(localName = "ReadByRecId_Result", targetNamespace = "urn:microsoft-dynamics-schemas/page/sachkontenuebersicht", className = "de.ixnovo.info.web19.Sachkontenuebersicht.ReadByRecIdResult")
    @WebResult(name = "Sachkontenuebersicht", targetNamespace = "urn:microsoft-dynamics-schemas/page/sachkontenuebersicht")
    public de.ixnovo.info.web19.Sachkontenuebersicht.Sachkontenuebersicht readByRecId(

        @WebParam(name = "recId", targetNamespace = "urn:microsoft-dynamics-schemas/page/sachkontenuebersicht")
        java.lang.String recId
    );

    // The three arguments are sent as elements named filter, bookmarkKey and setSize inside one
    // ReadMultiple wrapper. filter is a list, so one call may carry several
    // SachkontenuebersichtFilter entries. setSize is a primitive int, so the caller cannot leave
    // it null.
    @WebMethod(operationName = "ReadMultiple", action = "urn:microsoft-dynamics-schemas/page/sachkontenuebersicht:ReadMultiple")
    @RequestWrapper(localName = "ReadMultiple", targetNamespace = "urn:microsoft-dynamics-schemas/page/sachkontenuebersicht", className = "de.ixnovo.info.web19.Sachkontenuebersicht.ReadMultiple")
    @ResponseWrapper(localName = "ReadMultiple_Result", targetNamespace = "urn:microsoft-dynamics-schemas/page/sachkontenuebersicht", className = "de.ixnovo.info.web19.Sachkontenuebersicht.ReadMultipleResult")
    @WebResult(name = "ReadMultiple_Result", targetNamespace = "urn:microsoft-dynamics-schemas/page/sachkontenuebersicht")
    public SachkontenuebersichtList readMultiple(

        @WebParam(name = "filter", targetNamespace = "urn:microsoft-dynamics-schemas/page/sachkontenuebersicht")
        java.util.List<SachkontenuebersichtFilter> filter,
        @WebParam(name = "bookmarkKey", targetNamespace = "urn:microsoft-dynamics-schemas/page/sachkontenuebersicht")
        java.lang.String bookmarkKey,
        @WebParam(name = "setSize", targetNamespace = "urn:microsoft-dynamics-schemas/page/sachkontenuebersicht")
        int setSize
    );

    // Returns a primitive boolean read from the IsUpdated_Result wrapper, and the argument goes
    // out as the "Key" element.
    @WebMethod(operationName = "IsUpdated", action = "urn:microsoft-dynamics-schemas/page/sachkontenuebersicht:IsUpdated")
    @RequestWrapper(localName = "IsUpdated", targetNamespace = "urn:microsoft-dynamics-schemas/page/sachkontenuebersicht", className = "de.ixnovo.info.web19.Sachkontenuebersicht.IsUpdated")
    @ResponseWrapper(localName = "IsUpdated_Result", targetNamespace = "urn:microsoft-dynamics-schemas/page/sachkontenuebersicht", className = "de.ixnovo.info.web19.Sachkontenuebersicht.IsUpdatedResult")
    @WebResult(name = "IsUpdated_Result", targetNamespace = "urn:microsoft-dynamics-schemas/page/sachkontenuebersicht")
    public boolean isUpdated(

        @WebParam(name = "Key", targetNamespace = "urn:microsoft-dynamics-schemas/page/sachkontenuebersicht")
        java.lang.String key
    );

    // Also sends the "Key" element and hands back the string held in the GetRecIdFromKey_Result
    // wrapper.
    @WebMethod(operationName = "GetRecIdFromKey", action = "urn:microsoft-dynamics-schemas/page/sachkontenuebersicht:GetRecIdFromKey")
    @RequestWrapper(localName = "GetRecIdFromKey", targetNamespace = "urn:microsoft-dynamics-schemas/page/sachkontenuebersicht", className = "de.ixnovo.info.web19.Sachkontenuebersicht.GetRecIdFromKey")
    @ResponseWrapper(localName = "GetRecIdFromKey_Result", targetNamespace = "urn:microsoft-dynamics-schemas/page/sachkontenuebersicht", className = "de.ixnovo.info.web19.Sachkontenuebersicht.GetRecIdFromKeyResult")
    @WebResult(name = "GetRecIdFromKey_Result", targetNamespace = "urn:microsoft-dynamics-schemas/page/sachkontenuebersicht")
    public java.lang.String getRecIdFromKey(

        @WebParam(name = "Key", targetNamespace = "urn:microsoft-dynamics-schemas/page/sachkontenuebersicht")
        java.lang.String key
    );
}
