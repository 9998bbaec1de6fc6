/**
 * Puts every element in this package into the Anlagencode page namespace and requires locally
 * declared elements to be namespace-qualified in the XML.
 */
@XmlSchema(namespace = "urn:microsoft-dynamics-schemas/page/anlagencode", elementFormDefault = XmlNsForm.QUALIFIED)
package de.ixnovo.info.web19.Anlagencode;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
