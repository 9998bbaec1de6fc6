/*
 * Request wrapper for the Read operation. It carries the single Anlagennr key that
 * AnlagenstatistikPort.read receives.
 */
package de.ixnovo.info.web19.Anlagenstatistik;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "anlagennr"
})
@XmlRootElement(name = "Read")
public class Read {

    // The required flag only affects the generated schema. The setter accepts null without any
    // check.
    @XmlElement(name = "Anlagennr", required = true)
    protected String anlagennr;

    public String getAnlagennr() {
        return anlagennr;
    }

    public void setAnlagennr(String value) {
        this.anlagennr = value;
    }

}
