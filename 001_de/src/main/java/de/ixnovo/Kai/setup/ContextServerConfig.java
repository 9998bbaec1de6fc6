/*
 * Holds the state of the server configuration dialog, described by "serverConfig.xml". This covers
 * port, context path, start executable, service name, database configs, SSL and saved versus
 * edited properties, all as public fields.
 */
package de.ixnovo.Kai.setup;

import de.ixnovo.jGoodies.B2XmlContext;
import de.ixnovo.setup.Config;

import java.io.File;
import java.util.List;
import java.util.Properties;

public class ContextServerConfig extends B2XmlContext
{
	public File configFile;
	public File startExeFile;
	public boolean hidePwds;
	public Integer port;
	public String contextPath;
	/* --- Windows dienst --- */
	public String serviceName;
	public List<Config> dbConfigList;
	public Config dbConfig;
	public SSLConfig sslConfig;
	public boolean isDienst;
	public boolean isWin32;
	public Properties savedProperties;
	public Properties editedProperties;

	public ContextServerConfig()
	{
		super(DialogController.getInstance(), "serverConfig.xml");
	}
}
