package de.ixnovo.dia3.web.SessionService;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request wrapper; element order follows propOrder, with fieldsToSave sent as fields_to_save.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "data",
    "flags",
    "fieldsToSave",
    "aTransferAppSettings"
})
@XmlRootElement(name = "CreateGuiSessionId")
public class CreateGuiSessionId {

    protected Session data;
    // Primitive, so 0 is sent when flags are never set.
    protected int flags;
    // The XML name uses underscores, which the Java field name does not.
    @XmlElement(name = "fields_to_save")
    protected SessionUsedFields fieldsToSave;
    // JAXB maps a byte array to base64Binary, so the settings travel base64-encoded.
    protected byte[] aTransferAppSettings;

    /**
     * Gets the value of the data property.
     * 
     * @return
     *     possible object is
     *     {@link Session }
     *     
     */
    public Session getData() {
        return data;
    }

    /**
     * Sets the value of the data property.
     * 
     * @param value
     *     allowed object is
     *     {@link Session }
     *     
     */
    public void setData(Session value) {
        this.data = value;
    }

    /**
     * Gets the value of the flags property.
     * 
     */
    public int getFlags() {
        return flags;
    }

    /**
     * Sets the value of the flags property.
     * 
     */
    public void setFlags(int value) {
        this.flags = value;
    }

    /**
     * Gets the value of the fieldsToSave property.
     * 
     * @return
     *     possible object is
     *     {@link SessionUsedFields }
     *     
     */
    public SessionUsedFields getFieldsToSave() {
        return fieldsToSave;
    }

    /**
     * Sets the value of the fieldsToSave property.
     * 
     * @param value
     *     allowed object is
     *     {@link SessionUsedFields }
     *     
     */
    public void setFieldsToSave(SessionUsedFields value) {
        this.fieldsToSave = value;
    }

    /**
     * Gets the value of the aTransferAppSettings property.
     * 
     * @return
     *     possible object is
     *     byte[]
     */
    public byte[] getATransferAppSettings() {
        return aTransferAppSettings;
    }

    /**
     * Sets the value of the aTransferAppSettings property.
     * 
     * @param value
     *     allowed object is
     *     byte[]
     */
    public void setATransferAppSettings(byte[] value) {
        this.aTransferAppSettings = value;
    }

}
