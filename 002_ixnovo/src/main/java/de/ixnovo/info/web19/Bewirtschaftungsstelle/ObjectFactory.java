/*
 * JAXB registry for this package, made reachable through the XmlSeeAlso on
 * BewirtschaftungsstellePort so the JAXB context learns every request, response and data class.
 * Each create method returns a new, unpopulated instance. Adding a wrapper class to the port
 * requires a matching factory method here, or JAXB may not recognize that element.
 */
package de.ixnovo.info.web19.Bewirtschaftungsstelle;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {


    public ObjectFactory() {
    }

    public IsUpdatedResult createIsUpdatedResult() {
        return new IsUpdatedResult();
    }

    public GetRecIdFromKeyResult createGetRecIdFromKeyResult() {
        return new GetRecIdFromKeyResult();
    }

    public ReadMultipleResult createReadMultipleResult() {
        return new ReadMultipleResult();
    }

    public BewirtschaftungsstelleList createBewirtschaftungsstelleList() {
        return new BewirtschaftungsstelleList();
    }

    public ReadMultiple createReadMultiple() {
        return new ReadMultiple();
    }

    public BewirtschaftungsstelleFilter createBewirtschaftungsstelleFilter() {
        return new BewirtschaftungsstelleFilter();
    }

    public GetRecIdFromKey createGetRecIdFromKey() {
        return new GetRecIdFromKey();
    }

    public ReadByRecIdResult createReadByRecIdResult() {
        return new ReadByRecIdResult();
    }

    public Bewirtschaftungsstelle createBewirtschaftungsstelle() {
        return new Bewirtschaftungsstelle();
    }

    public ReadByRecId createReadByRecId() {
        return new ReadByRecId();
    }

    public IsUpdated createIsUpdated() {
        return new IsUpdated();
    }

}
