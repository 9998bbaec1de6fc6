/**
 * Puts every JAXB element of this package into the page namespace. QUALIFIED makes nested elements
 * carry that namespace as well.
 */
@XmlSchema(namespace = "urn:microsoft-dynamics-schemas/page/anlagenstatistik", elementFormDefault = XmlNsForm.QUALIFIED)
package de.ixnovo.info.web19.Anlagenstatistik;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
