/**
 * Qualified form places every element, not just root ones, in the service namespace.
 */
@XmlSchema(namespace = "http://diamant-software/webservices/", elementFormDefault = XmlNsForm.QUALIFIED)
package de.ixnovo.dia3.web.CostCenterService;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
