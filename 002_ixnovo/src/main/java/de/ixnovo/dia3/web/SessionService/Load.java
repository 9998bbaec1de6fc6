/*
 * JAXB root element for a Load request, carrying a key string, an integer flags value and a
 * SessionUsedFields selection, serialized in that order.
 */
package de.ixnovo.dia3.web.SessionService;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "key",
    "flags",
    "fieldsToLoad"
})
@XmlRootElement(name = "Load")
public class Load {

    protected String key;
    // Primitive, so the flags element is always written, as 0 when never set.
    protected int flags;
    // Renamed so the XML element is fields_to_load; key and flags use their field names unchanged.
    @XmlElement(name = "fields_to_load")
    protected SessionUsedFields fieldsToLoad;

    
    public String getKey() {
        return key;
    }

    
    public void setKey(String value) {
        this.key = value;
    }

    
    public int getFlags() {
        return flags;
    }

    
    public void setFlags(int value) {
        this.flags = value;
    }

    
    public SessionUsedFields getFieldsToLoad() {
        return fieldsToLoad;
    }

    
    public void setFieldsToLoad(SessionUsedFields value) {
        this.fieldsToLoad = value;
    }

}
