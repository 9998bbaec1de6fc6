/*
 * Serves as the JAXB registry for this package, and the port interface reaches it through
 * @XmlSeeAlso. This lets the JAXB context discover the request wrappers, response wrappers and
 * data types used by the SOAP operations. Each create method simply returns a new instance with no
 * fields set. A type that has no method here is not registered this way.
 */
package de.ixnovo.info.web19.Anlagenstatistik;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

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

    public AnlagenstatistikList createAnlagenstatistikList() {
        return new AnlagenstatistikList();
    }

    public ReadMultiple createReadMultiple() {
        return new ReadMultiple();
    }

    public AnlagenstatistikFilter createAnlagenstatistikFilter() {
        return new AnlagenstatistikFilter();
    }

    public GetRecIdFromKey createGetRecIdFromKey() {
        return new GetRecIdFromKey();
    }

    public ReadResult createReadResult() {
        return new ReadResult();
    }

    public Anlagenstatistik createAnlagenstatistik() {
        return new Anlagenstatistik();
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
