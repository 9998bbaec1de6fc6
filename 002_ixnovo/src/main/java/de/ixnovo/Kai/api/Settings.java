package de.ixnovo.Kai.api;

import java.util.Properties;

/**
 * Verbindungseinstellungen der Api: die Adresse des Kai-Servers, an die die Dienste angehaengt
 * werden (z.B. http://localhost:8080/kai). Sie kommt aus ServletUrl oder, wie beim Client, aus
 * Connection (http/https/IpLen10) mit Ip-Adresse bzw. server.address, server.port und
 * server.servlet.contextPath.
 */
public class Settings {

	private static Settings instance;

	private String remoteConnectionString;

	public static synchronized Settings getInstance() {
		if (instance == null)
			instance = new Settings();
		return instance;
	}

	private Settings() {
	}

	public synchronized void loadSettings(Properties conProps) {
		String connection = conProps.getProperty("Connection", "http").trim();
		String url = conProps.getProperty("ServletUrl", "").trim();
		if (url.isEmpty()) {
			if ("IpLen10".equalsIgnoreCase(connection)) {
				url = "https://" + conProps.getProperty("Ip-Adresse", "localhost:8443").trim();
			} else {
				boolean ssl = "https".equalsIgnoreCase(connection) || "true".equalsIgnoreCase(conProps.getProperty("client.ssl.enabled", "false").trim());
				url = (ssl ? "https" : "http") + "://" + conProps.getProperty("server.address", "localhost").trim() + ":"
						+ conProps.getProperty("server.port", ssl ? "8443" : "8080").trim() + conProps.getProperty("server.servlet.contextPath", "").trim();
			}
		}
		while (url.endsWith("/"))
			url = url.substring(0, url.length() - 1);
		remoteConnectionString = url;
	}

	/**
	 * Stays null until loadSettings has run.
	 */
	public synchronized String getRemoteConnectionString() {
		return remoteConnectionString;
	}
}
