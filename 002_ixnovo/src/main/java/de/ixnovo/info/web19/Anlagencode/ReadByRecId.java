package de.ixnovo.info.web19.Anlagencode;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "recId"
})
@XmlRootElement(name = "ReadByRecId")
public class ReadByRecId {

    // No name is given, so the element is called recId, the field name. This matches the recId
    // parameter of the port.
    @XmlElement(required = true)
    protected String recId;

    /**
     * Gets the value of the recId property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getRecId() {
        return recId;
    }

    /**
     * Sets the value of the recId property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setRecId(String value) {
        this.recId = value;
    }

}
