/*
 * Response wrapper for ReadByRecId. The runtime unwraps it into the Anlagenstatistik that
 * readByRecId returns.
 */
package de.ixnovo.info.web19.Anlagenstatistik;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "anlagenstatistik"
})
@XmlRootElement(name = "ReadByRecId_Result")
public class ReadByRecIdResult {

    // Stays null when the response has no Anlagenstatistik element, and that null is what
    // readByRecId then returns.
    @XmlElement(name = "Anlagenstatistik")
    protected Anlagenstatistik anlagenstatistik;

    public Anlagenstatistik getAnlagenstatistik() {
        return anlagenstatistik;
    }

    public void setAnlagenstatistik(Anlagenstatistik value) {
        this.anlagenstatistik = value;
    }

}
