/**
 * Puts every element of this package in the port's namespace, qualified.
 */
@XmlSchema(namespace = "urn:microsoft-dynamics-schemas/page/bewirtschaftungsstelle", elementFormDefault = XmlNsForm.QUALIFIED)
package de.ixnovo.info.web19.Bewirtschaftungsstelle;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
