/*
 * JAXB registry for the session service types. A JAXBContext built from this package finds the
 * classes through the create methods, and each plain create method just returns a new empty
 * instance for the caller to fill. The two methods marked @XmlElementDecl declare global elements
 * named string and boolean in the service namespace and wrap a value in a JAXBElement, which is
 * what allows a bare String or Boolean, lacking any root-element annotation of its own, to be
 * marshalled.
 */
package de.ixnovo.dia3.web.SessionService;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {

    private static final QName _String_QNAME = new QName("http://diamant-software/webservices/", "string");
    private static final QName _Boolean_QNAME = new QName("http://diamant-software/webservices/", "boolean");

    /**
     * Holds no state, so any number of instances behave the same.
     */
    public ObjectFactory() {
    }

    public SaveBySpecificClientResponse createSaveBySpecificClientResponse() {
        return new SaveBySpecificClientResponse();
    }

    public ArrayOfMessage createArrayOfMessage() {
        return new ArrayOfMessage();
    }

    public CloneSession createCloneSession() {
        return new CloneSession();
    }

    public LoadResponse createLoadResponse() {
        return new LoadResponse();
    }

    public Session createSession() {
        return new Session();
    }

    public Delete createDelete() {
        return new Delete();
    }

    public SaveTestResponse createSaveTestResponse() {
        return new SaveTestResponse();
    }

    public Load createLoad() {
        return new Load();
    }

    public SessionUsedFields createSessionUsedFields() {
        return new SessionUsedFields();
    }

    public GetTransferPathResponse createGetTransferPathResponse() {
        return new GetTransferPathResponse();
    }

    public CloneSessionResponse createCloneSessionResponse() {
        return new CloneSessionResponse();
    }

    public AllowOnlyWindowsUserLoginResponse createAllowOnlyWindowsUserLoginResponse() {
        return new AllowOnlyWindowsUserLoginResponse();
    }

    public SaveBySpecificClient createSaveBySpecificClient() {
        return new SaveBySpecificClient();
    }

    public TryWindowsLogin createTryWindowsLogin() {
        return new TryWindowsLogin();
    }

    public TryWindowsLoginResponse createTryWindowsLoginResponse() {
        return new TryWindowsLoginResponse();
    }

    public DeleteResponse createDeleteResponse() {
        return new DeleteResponse();
    }

    public SaveResponse createSaveResponse() {
        return new SaveResponse();
    }

    public CreateGuiSessionId createCreateGuiSessionId() {
        return new CreateGuiSessionId();
    }

    public GetTransferPath createGetTransferPath() {
        return new GetTransferPath();
    }

    public Save createSave() {
        return new Save();
    }

    public AllowOnlyWindowsUserLogin createAllowOnlyWindowsUserLogin() {
        return new AllowOnlyWindowsUserLogin();
    }

    public CreateGuiSessionIdResponse createCreateGuiSessionIdResponse() {
        return new CreateGuiSessionIdResponse();
    }

    public SaveTest createSaveTest() {
        return new SaveTest();
    }

    public Message createMessage() {
        return new Message();
    }

    public AddedField createAddedField() {
        return new AddedField();
    }

    public ArrayOfAddedField createArrayOfAddedField() {
        return new ArrayOfAddedField();
    }

    /**
     * Unqualified, so this returns the ServiceDataUsedFields class of this package, a different
     * class from the cost-center type of the same name.
     */
    public ServiceDataUsedFields createServiceDataUsedFields() {
        return new ServiceDataUsedFields();
    }

    @XmlElementDecl(namespace = "http://diamant-software/webservices/", name = "string")
    public JAXBElement<String> createString(String value) {
        // The null scope makes this a global element; a null value still produces the wrapper,
        // whose isNil() then reports true.
        return new JAXBElement<String>(_String_QNAME, String.class, null, value);
    }

    @XmlElementDecl(namespace = "http://diamant-software/webservices/", name = "boolean")
    public JAXBElement<Boolean> createBoolean(Boolean value) {
        // Same wrapping for Boolean; taking a Boolean rather than a boolean lets a null value
        // through.
        return new JAXBElement<Boolean>(_Boolean_QNAME, Boolean.class, null, value);
    }

}
