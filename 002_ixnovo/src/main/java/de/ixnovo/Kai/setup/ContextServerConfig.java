/*
 * Carries the state of a server configuration dialog as public fields: key store and alias, port,
 * context path, service name, photo settings, database and password Config, and a saved and an
 * edited Properties set. The constructor passes the DialogController instance and serverConfig.xml
 * to B2XmlContext.
 */
package de.ixnovo.Kai.setup;

import de.ixnovo.jGoodies.B2XmlContext;
import de.ixnovo.setup.Config;

import java.io.File;
import java.util.List;
import java.util.Properties;

public class ContextServerConfig extends B2XmlContext {
	public File configFile;
	public File startExeFile;
	public boolean sslEnabled;
	public String keyStoreType;
	public String keyStorePath;
	public String keyStorePwd;
	public String keyStorePwd2;
	public String keyAlias;
	public boolean fotosEnabled;
	public String fotoMaxSize;
	public String port;
	public String contextPath;
	public String serviceName;
	public List<Config> dbConfigList;
	public Config dbConfig;
	public Config pwdConfig;
	public boolean isDienst;
	public boolean isWin32;
	public Properties savedProperties;
	public Properties editedProperties;
	/**
	 * CTOR
	 */
	public ContextServerConfig() {
		super(DialogController.getInstance(), "serverConfig.xml");
	}
}
