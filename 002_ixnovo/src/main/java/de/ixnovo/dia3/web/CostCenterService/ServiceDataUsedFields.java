/*
 * JAXB type with the same two element names as ServiceData, Key and AddedFieldTab, but here both
 * are held as plain strings; SearchParameters carries one as its SearchFields element.
 */
package de.ixnovo.dia3.web.CostCenterService;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ServiceDataUsedFields", propOrder = {
    "key",
    "addedFieldTab"
})
@XmlSeeAlso({
    // Registers the one subclass so it can be marshalled in place of this type.
    CaDimensionUsedFields.class
})
public class ServiceDataUsedFields {

    @XmlElement(name = "Key")
    protected String key;
    @XmlElement(name = "AddedFieldTab")
    protected String addedFieldTab;

    
    public String getKey() {
        return key;
    }

    
    public void setKey(String value) {
        this.key = value;
    }

    
    public String getAddedFieldTab() {
        return addedFieldTab;
    }

    
    public void setAddedFieldTab(String value) {
        this.addedFieldTab = value;
    }

}
