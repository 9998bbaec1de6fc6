/*
 * Carries the state of a laptop configuration dialog as public fields: server connection, SSL
 * trust store, proxy and database settings, plus a saved and an edited Properties set.
 * isDbConfigVisible starts false. The constructor passes the DialogController instance and
 * laptopConfig.xml to B2XmlContext.
 */
package de.ixnovo.Kai.setup;

import de.ixnovo.jGoodies.B2XmlContext;
import de.ixnovo.setup.Config;

import java.io.File;
import java.util.List;
import java.util.Properties;

public class ContextLaptopConfig extends B2XmlContext {
	public File configFile;
	public String resourceID;
	public boolean sslEnabled;
	public String address;
	public Integer port;
	public String trustStoreType;
	public String trustStorePath;
	public String trustStorePwd;
	public String trustStorePwd2;
	public boolean proxyEnabled;
	public String proxyAddress;
	public Integer proxyPort;
	public String contextPath;
	public List<Config> dbConfigList;
	public Config dbConfig;
	public boolean isDbConfigVisible = false;
	public Properties savedProperties;
	public Properties editedProperties;
	/**
	 * CTOR
	 */
	public ContextLaptopConfig() {
		super(DialogController.getInstance(), "laptopConfig.xml");
	}
}
