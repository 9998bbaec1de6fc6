/**
 * Binds this package's JAXB classes to the page namespace, and QUALIFIED makes local elements
 * carry it too.
 */
@XmlSchema(namespace = "urn:microsoft-dynamics-schemas/page/sachkontenuebersicht", elementFormDefault = XmlNsForm.QUALIFIED)
package de.ixnovo.info.web19.Sachkontenuebersicht;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
