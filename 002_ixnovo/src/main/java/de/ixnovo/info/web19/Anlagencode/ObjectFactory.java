/*
 * A JAXB registry with one no-argument factory method for each request, response and data type of
 * the Anlagencode service. Being annotated with XmlRegistry lets JAXB find these classes when it
 * builds a context for this package. Each method returns a new instance with nothing set, which
 * the caller fills in before marshalling.
 */
package de.ixnovo.info.web19.Anlagencode;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {


    /**
     * JAXB can create the registry by reflection through this public no-argument constructor.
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

    public AnlagencodeList createAnlagencodeList() {
        return new AnlagencodeList();
    }

    public ReadMultiple createReadMultiple() {
        return new ReadMultiple();
    }

    public AnlagencodeFilter createAnlagencodeFilter() {
        return new AnlagencodeFilter();
    }

    public GetRecIdFromKey createGetRecIdFromKey() {
        return new GetRecIdFromKey();
    }

    public ReadResult createReadResult() {
        return new ReadResult();
    }

    public Anlagencode createAnlagencode() {
        return new Anlagencode();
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
