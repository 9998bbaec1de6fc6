/*
 * Carries the client configuration dialog's state as public fields. CtrlClientConfig fills these
 * fields from editedProperties and writes them back; savedProperties is the snapshot compared
 * against before saving. The constructor hands the DialogController instance and the name
 * clientConfig.xml to B2XmlContext.
 */
package de.ixnovo.Kai.setup;

import de.ixnovo.jGoodies.B2XmlContext;
import de.ixnovo.setup.Config;

import java.io.File;
import java.util.List;
import java.util.Properties;

public class ContextClientConfig extends B2XmlContext {
	public File configFile;
	public String clientMode;
	public List<String> clientModeList;
	public boolean sslEnabled;
	public String address;
	public Integer port;
	public String trustStoreType;
	public String trustStorePath;
	public String trustStorePwd;
	/**
	 * Set to the loaded trust store password when the context is initialised.
	 */
	public String trustStorePwd2;
	public boolean fotosEnabled;
	public String fotoMaxSize;
	public boolean proxyEnabled;
	public String proxyAddress;
	public Integer proxyPort;
	public String contextPath;
	public List<Config> dbConfigList;
	public Config dbConfig;
	public Config pwdConfig;
	public Properties savedProperties;
	public Properties editedProperties;
	/**
	 * CTOR
	 */
	public ContextClientConfig() {
		super(DialogController.getInstance(), "clientConfig.xml");
	}
}
