/**
 * Puts every element of this package in the service namespace, with element names qualified.
 */
@XmlSchema(namespace = "urn:microsoft-dynamics-schemas/page/anlagenstandort", elementFormDefault = XmlNsForm.QUALIFIED)
package de.ixnovo.info.web19.Anlagenstandort;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
