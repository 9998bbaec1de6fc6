/*
 * Response wrapper for the IsUpdated operation, holding the single boolean that
 * BewirtschaftungsstellePort.isUpdated returns.
 */
package de.ixnovo.info.web19.Bewirtschaftungsstelle;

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

    // Primitive field, so an absent IsUpdated_Result element leaves it false rather than null;
    // callers cannot tell absence from false.
    @XmlElement(name = "IsUpdated_Result")
    protected boolean isUpdatedResult;

    /**
     * Ruft den Wert der isUpdatedResult-Eigenschaft ab.
     * 
     */
    public boolean isIsUpdatedResult() {
        return isUpdatedResult;
    }

    /**
     * Legt den Wert der isUpdatedResult-Eigenschaft fest.
     * 
     */
    public void setIsUpdatedResult(boolean value) {
        this.isUpdatedResult = value;
    }

}
