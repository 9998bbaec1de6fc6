/**
 * Places this package's JAXB-mapped elements in the service namespace, qualifying local elements
 * as well.
 */
@XmlSchema(namespace = "http://diamant-software/webservices/", elementFormDefault = XmlNsForm.QUALIFIED)
package de.ixnovo.dia3.web.AssetService;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
