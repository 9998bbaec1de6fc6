/*
 * Holds the values that the client configuration dialog edits and binds, using the
 * DialogController instance and "clientConfig.xml".
 */
package de.ixnovo.Kai.setup;

import de.ixnovo.jGoodies.B2XmlContext;

import java.io.File;
import java.util.Properties;

public class ContextClientConfig extends B2XmlContext
{
	/* --- Editing fields --- */

	public File configFile;
	public String address;
	public Integer port;
	public boolean hidePwds;
	public String windowTitle;
	public boolean isWindowTitleEnabled;
	public String contextPath;
	public ProxyConfig proxyConfig;
	public SSLConfig sslConfig;
	/* ---- Application flow control --- */
	public Properties savedProperties;
	/**
	 * CtrlClientConfig fills this from the loaded file plus the form values. It compares this copy
	 * against savedProperties to detect unsaved changes.
	 */
	public Properties editedProperties;

	public ContextClientConfig()
	{
		super(DialogController.getInstance(), "clientConfig.xml");
	}
}
