/*
 * Holds the state of the laptop configuration dialog, described by "laptopConfig.xml". This covers
 * connection, window title, database configs, proxy, SSL and saved versus edited properties, all
 * as public fields.
 */
package de.ixnovo.Kai.setup;

import de.ixnovo.jGoodies.B2XmlContext;
import de.ixnovo.setup.Config;

import java.io.File;
import java.util.List;
import java.util.Properties;

public class ContextLaptopConfig extends B2XmlContext
{
	public File configFile;
	public String resourceID;
	public String address;
	public Integer port;
	public boolean hidePwds;
	public String windowTitle;
	public boolean isWindowTitleEnabled;
	public String contextPath;
	public List<Config> dbConfigList;
	public Config dbConfig;
	public ProxyConfig proxyConfig;
	public SSLConfig sslConfig;
	public Properties savedProperties;
	public Properties editedProperties;

	public ContextLaptopConfig()
	{
		super(DialogController.getInstance(), "laptopConfig.xml");
	}
}
