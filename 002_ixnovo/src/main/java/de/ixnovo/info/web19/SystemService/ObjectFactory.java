package de.ixnovo.info.web19.SystemService;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each 
 * Java content interface and Java element interface 
 * generated in the de.ixnovo.info.web19.SystemService package. 
 * <p>An ObjectFactory allows you to programatically 
 * construct new instances of the Java representation 
 * for XML content. The Java representation of XML 
 * content can consist of schema derived interfaces 
 * and classes representing the binding of schema 
 * type definitions, element declarations and model 
 * groups.  Factory methods for each of these are 
 * provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {


    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: de.ixnovo.info.web19.SystemService
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link Companies }
     * 
     */
    public Companies createCompanies() {
        // Companies carries no fields, so its request element is always empty.
        return new Companies();
    }

    /**
     * Create an instance of {@link CompaniesResult }
     * 
     */
    public CompaniesResult createCompaniesResult() {
        // The returned instance's list starts out null and is created on first getReturnValue
        // call.
        return new CompaniesResult();
    }

}
