/*
 * A JAXB registry for the Anlagenklasse service with one no-argument factory method for each
 * request wrapper, response wrapper, filter, list and record type. The port interface's XmlSeeAlso
 * refers to it, which brings those classes into the JAXB context used by the proxy. Each factory
 * method returns a new instance with nothing set, for the caller to fill.
 */
package de.ixnovo.info.web19.Anlagenklasse;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {


    /**
     * JAXB can instantiate the registry by reflection through this public no-argument constructor.
     */
    public ObjectFactory() {
    }

    public Read createRead() {
        return new Read();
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

    public AnlagenklasseList createAnlagenklasseList() {
        return new AnlagenklasseList();
    }

    public ReadMultiple createReadMultiple() {
        return new ReadMultiple();
    }

    /**
     * The returned filter has neither field nor criteria set, although both are required elements
     * in the schema.
     */
    public AnlagenklasseFilter createAnlagenklasseFilter() {
        return new AnlagenklasseFilter();
    }

    public GetRecIdFromKey createGetRecIdFromKey() {
        return new GetRecIdFromKey();
    }

    public ReadResult createReadResult() {
        return new ReadResult();
    }

    public Anlagenklasse createAnlagenklasse() {
        return new Anlagenklasse();
    }

    public ReadByRecIdResult createReadByRecIdResult() {
        return new ReadByRecIdResult();
    }

    public ReadByRecId createReadByRecId() {
        return new ReadByRecId();
    }

    public IsUpdated createIsUpdated() {
        return new IsUpdated();
    }

}
