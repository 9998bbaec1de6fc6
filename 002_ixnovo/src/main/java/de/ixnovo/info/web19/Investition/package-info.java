/**
 * Puts every JAXB element of this package into the investition namespace, qualified.
 */
@XmlSchema(namespace = "urn:microsoft-dynamics-schemas/page/investition", elementFormDefault = XmlNsForm.QUALIFIED)
package de.ixnovo.info.web19.Investition;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
