/*
 * Response wrapper for ReadMultiple. It holds the page of records that
 * AnlagenstatistikPort.readMultiple returns as an AnlagenstatistikList.
 */
package de.ixnovo.info.web19.Anlagenstatistik;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "readMultipleResult"
})
@XmlRootElement(name = "ReadMultiple_Result")
public class ReadMultipleResult {

    // The inner element uses the same name as the root element, ReadMultiple_Result, nested inside
    // it. If the element is missing, the getter returns null.
    @XmlElement(name = "ReadMultiple_Result")
    protected AnlagenstatistikList readMultipleResult;

    public AnlagenstatistikList getReadMultipleResult() {
        return readMultipleResult;
    }

    public void setReadMultipleResult(AnlagenstatistikList value) {
        this.readMultipleResult = value;
    }

}
