/*
 * Request wrapper for ReadByRecId. It carries the record id string passed to
 * AnlagenstatistikPort.readByRecId.
 */
package de.ixnovo.info.web19.Anlagenstatistik;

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

    // No element name is given, so it defaults to the field name recId. That matches the @WebParam
    // name used on the port.
    @XmlElement(required = true)
    protected String recId;

    public String getRecId() {
        return recId;
    }

    public void setRecId(String value) {
        this.recId = value;
    }

}
