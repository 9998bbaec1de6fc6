/*
 * Holds the state of the license version dialog bound to lizenzVersion.xml; unlike the feature
 * context, gueltigBis and isLicensed are maps keyed by a string rather than single values.
 */
package de.ixnovo.Kai.client.lizenz;

import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.pojo.LizenzVersion;
import de.ixnovo.jGoodies.B2XmlInternalFrameContext;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class ContextLizenzVersion extends B2XmlInternalFrameContext {

	public LizenzVersion version;
	public List<LizenzVersion> versionList;
	public Map<String, Date> gueltigBis;
	public Map<String, Boolean> isLicensed;
	public boolean isLicensedEnabled;
	public Integer maxAnzahlInventare;
	public boolean darfLizenzErstellen;
	public boolean alleVersionenAendern;
	
	public ContextLizenzVersion() {
		super(DialogController.getInstance(), "lizenzVersion.xml");
	}
}
