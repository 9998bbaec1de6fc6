/*
 * JAXB root element wrapping the single boolean answer to the AllowOnlyWindowsUserLogin request.
 */
package de.ixnovo.dia3.web.SessionService;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "allowOnlyWindowsUserLoginResult"
})
@XmlRootElement(name = "AllowOnlyWindowsUserLoginResponse")
public class AllowOnlyWindowsUserLoginResponse {

    @XmlElement(name = "AllowOnlyWindowsUserLoginResult")
    protected boolean allowOnlyWindowsUserLoginResult;

    
    // JAXB reads the field directly; this is-prefixed getter only serves Java callers.
    public boolean isAllowOnlyWindowsUserLoginResult() {
        return allowOnlyWindowsUserLoginResult;
    }

    
    public void setAllowOnlyWindowsUserLoginResult(boolean value) {
        this.allowOnlyWindowsUserLoginResult = value;
    }

}
