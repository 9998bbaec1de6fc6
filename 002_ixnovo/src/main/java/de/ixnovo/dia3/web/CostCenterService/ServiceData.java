/*
 * Abstract JAXB base for cost-center records, carrying a key and an added-field list that every
 * subclass inherits and serializes ahead of its own elements.
 */
package de.ixnovo.dia3.web.CostCenterService;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ServiceData", propOrder = {
    "key",
    "addedFieldTab"
})
@XmlSeeAlso({
    // Listing the subclasses here lets a JAXB context built from this type also know them, so
    // instances can be written and read polymorphically through xsi:type.
    CaQuantity.class,
    RefValueProportion.class,
    RefSize.class,
    BaseAssign.class,
    CaDimension.class,
    CostRate.class,
    CCeCObAssociatedSBU.class
})
public abstract class ServiceData {

    @XmlElement(name = "Key")
    protected String key;
    @XmlElement(name = "AddedFieldTab")
    protected ArrayOfAddedField addedFieldTab;

    
    public String getKey() {
        return key;
    }

    
    public void setKey(String value) {
        this.key = value;
    }

    
    public ArrayOfAddedField getAddedFieldTab() {
        return addedFieldTab;
    }

    
    public void setAddedFieldTab(ArrayOfAddedField value) {
        this.addedFieldTab = value;
    }

}
