/**
 * Puts this package's JAXB classes in the system namespace, qualifying local elements too.
 */
@XmlSchema(namespace = "urn:microsoft-dynamics-schemas/nav/system/", elementFormDefault = XmlNsForm.QUALIFIED)
package de.ixnovo.info.web19.SystemService;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
