/*
 * Response wrapper for Read. The runtime unwraps it into the Anlagenstatistik that
 * AnlagenstatistikPort.read returns.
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
@XmlRootElement(name = "Read_Result")
public class ReadResult {

    // Stays null when the response carries no Anlagenstatistik element.
    @XmlElement(name = "Anlagenstatistik")
    protected Anlagenstatistik anlagenstatistik;

    public Anlagenstatistik getAnlagenstatistik() {
        return anlagenstatistik;
    }

    public void setAnlagenstatistik(Anlagenstatistik value) {
        this.anlagenstatistik = value;
    }

}
