/*
 * Response wrapper for IsUpdated. The JAX-WS runtime unmarshals it and returns the inner flag from
 * AnlagenstatistikPort.isUpdated.
 */
package de.ixnovo.info.web19.Anlagenstatistik;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "isUpdatedResult"
})
@XmlRootElement(name = "IsUpdated_Result")
public class IsUpdatedResult {

    // This is a primitive boolean, so when the element is missing from a response the value stays
    // false and is not null.
    @XmlElement(name = "IsUpdated_Result")
    protected boolean isUpdatedResult;

    public boolean isIsUpdatedResult() {
        return isUpdatedResult;
    }

    public void setIsUpdatedResult(boolean value) {
        this.isUpdatedResult = value;
    }

}
