/*
 * Drives the client configuration dialog. onInitContext first moves keys of an older format onto
 * spring.profiles.active and the server, proxy and ssl keys. It then reads the loaded properties
 * into the ContextClientConfig fields and copies them as savedProperties. On save, or when the
 * context is left with action UP, commitChanges writes the fields back according to the mode and
 * hasConfigChanged compares the result with the copy. doSave then validates, stores the properties
 * and passes their bytes through B2Utils.cryptStream into configFile. The other public methods
 * react to form events.
 */
package de.ixnovo.Kai.setup;

import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Basics.FileDialog;
import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.ScreenItems2.B2DialogContext;
import de.ixnovo.ScreenItems2.B2SubCtrl;
import de.ixnovo.setup.Config;
import de.ixnovo.setup.DerbyDBConfig;
import de.ixnovo.setup.MariaDBConfig;
import de.ixnovo.setup.MsSqlDBConfig;
import de.ixnovo.setup.MySqlDBConfig;
import de.ixnovo.setup.OracleDBConfig;
import de.ixnovo.setup.PwdConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import javax.swing.JOptionPane;

public class CtrlClientConfig extends B2SubCtrl {
	/**
	 * CTOR
	 */
	public CtrlClientConfig() {
		// Registers ContextClientConfig as the context class this controller works with.
		super(new Class[] { ContextClientConfig.class });
	}

    @Override
	public void onInitContext(String p_opecod, B2DialogContext p_old, B2DialogContext p_new) {
		// editedProperties must already be filled when this runs; it is only read and amended
		// here, never loaded.
		ContextClientConfig myNew = (ContextClientConfig) p_new;
		// These two literals are the only values clientMode gets below, and commitChanges and
		// isEinzelplatz compare against them.
		myNew.clientModeList = new ArrayList<>();
		myNew.clientModeList.add("Einzelplatz");
		myNew.clientModeList.add("Mehrplatz");
		String profile = myNew.editedProperties.getProperty("spring.profiles.active");
		// old kai?
		if(profile == null) {
			// Without a profile key, the older Connection key decides: IpLen10 and http or https
			// map to client, local maps to fat, and any other value leaves the profile unset.
			String connection = myNew.editedProperties.getProperty("Connection");
			if("IpLen10".equals(connection)) {
				profile = "client";
				// A value without a colon yields one element and sets only the address.
				String[] ipport = myNew.editedProperties.getProperty("Ip-Adresse", "localhost:8443").split(":", 2);
				// Example: an Ip-Adresse of host:9000 splits into host and 9000; the limit of 2
				// keeps any further colons in the port part.
				myNew.editedProperties.setProperty("server.address", ipport[0]);
				if(ipport.length == 2) {
					myNew.editedProperties.setProperty("server.port", ipport[1]);
				}
			} else if("local".equals(connection)) {
				profile = "fat";
			} else if("http".equals(connection) || "https".equals(connection)) {
				profile = "client";
				// Example: if the part after the first colon is //host:8443/kai/servlet,
				// substring(2) drops the slashes. host:8443 then gives address and port, and only
				// the first path segment becomes the contextPath /kai. The default http: leaves an
				// empty remainder, which the length check skips.
				String[] urls = myNew.editedProperties.getProperty("ServletUrl", "http:").split(":", 2);
				if(urls.length == 2 && urls[1].length() >= 2) {
					String[] ipportcontext = urls[1].substring(2).split("/", 2);
					String[] ipport = ipportcontext[0].split(":", 2);
					myNew.editedProperties.setProperty("server.address", ipport[0]);
					if(ipport.length == 2) {
						myNew.editedProperties.setProperty("server.port", ipport[1]);
					}
					if(ipportcontext.length == 2) {
						String[] s = ipportcontext[1].split("/", 2);
						myNew.editedProperties.setProperty("server.servlet.contextPath", "/" + s[0]);
					}
				}
				// proxy
				myNew.editedProperties.setProperty("proxy.enabled", myNew.editedProperties.getProperty("proxy", "false"));
				// Properties.setProperty rejects null, so a missing proxyHost or proxyPort is not
				// copied and the defaults below apply.
				if(myNew.editedProperties.getProperty("proxyHost") != null) {
					myNew.editedProperties.setProperty("proxy.address", myNew.editedProperties.getProperty("proxyHost"));
				}
				if(myNew.editedProperties.getProperty("proxyPort") != null) {
					myNew.editedProperties.setProperty("proxy.port", myNew.editedProperties.getProperty("proxyPort"));
				}
				// ssl
				myNew.editedProperties.setProperty("client.ssl.enabled", "https".equals(connection) ? "true" : "false");
			}
			// The profile is written only for a recognised Connection value; otherwise the key
			// stays missing and the client default below applies.
			if(profile != null) {
				myNew.editedProperties.setProperty("spring.profiles.active", profile);
			}
		}
		// gui values
		if(myNew.editedProperties.getProperty("spring.profiles.active", "client").equals("client")) {
			myNew.clientMode = "Mehrplatz";
		} else {
			myNew.clientMode = "Einzelplatz";
		}
		myNew.address = myNew.editedProperties.getProperty("server.address", "localhost");
		// SSL defaults to on, and its value picks the default port below: 8443 with SSL, 8080
		// without.
		myNew.sslEnabled = myNew.editedProperties.getProperty("client.ssl.enabled", "true").equalsIgnoreCase("true");
		// A non-numeric port becomes 0, which validate later rejects as missing; an empty stored
		// port takes the same path.
		try {
			myNew.port = Integer.valueOf(myNew.editedProperties.getProperty("server.port", myNew.sslEnabled ? "8443" : "8080"));
		} catch(NumberFormatException nfe) {
			myNew.port = 0;
		}
		myNew.contextPath = myNew.editedProperties.getProperty("server.servlet.contextPath", "");
		myNew.trustStoreType = myNew.editedProperties.getProperty("client.ssl.trust-store-type");
		myNew.trustStorePath = myNew.editedProperties.getProperty("client.ssl.trust-store");
		myNew.trustStorePwd = myNew.editedProperties.getProperty("client.ssl.trust-store-password");
		myNew.trustStorePwd2 = myNew.trustStorePwd;
		myNew.proxyEnabled = myNew.editedProperties.getProperty("proxy.enabled", "false").equalsIgnoreCase("true");
		myNew.proxyAddress = myNew.editedProperties.getProperty("proxy.address", "");
		// A non-numeric proxy port also becomes 0, but validate rejects that only while the proxy
		// is enabled.
		try {
			myNew.proxyPort = Integer.valueOf(myNew.editedProperties.getProperty("proxy.port", "3128"));
		} catch(NumberFormatException nfe) {
			myNew.proxyPort = 0;
		}
		myNew.fotosEnabled = myNew.editedProperties.getProperty("fotos.enabled", "true").equalsIgnoreCase("true");
		myNew.fotoMaxSize = myNew.editedProperties.getProperty("fotos.max-size", "100");
		// Each database type gets a Config. The one whose getName equals Kai_dbClass (default
		// Derby) is initialised from the loaded properties and becomes dbConfig; the others start
		// from empty properties.
		myNew.dbConfigList = new ArrayList<>();
		myNew.dbConfigList.add(new DerbyDBConfig("Kai_dbName", "Kai_dbClass", "Kai_dbSchema", "Kai_dbUser", "Kai_dbPassword", "../database/Kai"));
		myNew.dbConfigList.add(new MySqlDBConfig("Kai_dbName", "Kai_dbClass", "Kai_dbUser", "Kai_dbPassword"));
		myNew.dbConfigList.add(new MariaDBConfig("Kai_dbName", "Kai_dbClass", "Kai_dbUser", "Kai_dbPassword"));
		myNew.dbConfigList.add(new MsSqlDBConfig("Kai_dbName", "Kai_dbClass", "Kai_dbUser", "Kai_dbPassword"));
		myNew.dbConfigList.add(new OracleDBConfig("Kai_dbName", "Kai_dbClass", "Kai_dbSchema", "Kai_dbUser", "Kai_dbPassword"));
		for(Config c : myNew.dbConfigList) {
			if(c.getName().equals(myNew.editedProperties.getProperty("Kai_dbClass", "Derby"))){
				c.init(myNew.editedProperties);
				myNew.dbConfig = c;
			} else {
				c.init(new Properties());
			}
		}
		// When no name matched, the first entry is used, the Derby config, which was initialised
		// from empty properties.
		if(myNew.dbConfig == null) {
			myNew.dbConfig = myNew.dbConfigList.get(0);
		}
		// PwdConfig reads from the same properties here and writes its values back in
		// commitChanges.
		myNew.pwdConfig = new PwdConfig();
		myNew.pwdConfig.init(myNew.editedProperties);

		// The copy is taken after the migration above, so migrated keys alone do not count as a
		// change in hasConfigChanged.
		myNew.savedProperties = new Properties();
		myNew.savedProperties.putAll(myNew.editedProperties);
		// editedProperties keeps the loaded keys, so keys the form does not show are written back;
		// commitChanges overwrites the fields and hasConfigChanged compares against
		// savedProperties.
	}

	@Override
	public boolean beforeRemoveContext(B2DialogContext p_old) throws Throwable {
		if(p_old.getAction().getActionCode().equals("UP") && p_old instanceof ContextClientConfig) {
			ContextClientConfig oldOld = (ContextClientConfig) p_old;
			commitChanges(oldOld);
			if(hasConfigChanged(oldOld)) {
				int rc = JOptionPane.showConfirmDialog(p_old.getWindow().getDesktopPane(), "Sollen die \u00c4nderungen gespeichert werden?",
						"Konfiguration speichern?",
						JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
				if(rc == JOptionPane.CANCEL_OPTION || rc == JOptionPane.CLOSED_OPTION) {
					return false;
				} else if(rc == JOptionPane.YES_OPTION) {
					doSave(oldOld);
				}
			}
		}
		return true;
	}

	/**
	 * Writes the fields into editedProperties; keys not relevant to the chosen mode are removed
	 * so they do not linger in the file.
	 */
	private void commitChanges(ContextClientConfig ctx) throws ServiceValidationException {
		// setProperty rejects null, so address and, with the proxy on, proxyAddress must be
		// non-null here; the two port fields are mapped to an empty string instead.
		if(ctx.clientMode.equals("Mehrplatz")) {
			ctx.editedProperties.setProperty("spring.profiles.active", "client");
			ctx.editedProperties.setProperty("server.address", ctx.address);
			// A null port is stored as an empty string, which reloads as port 0 through the
			// NumberFormatException branch.
			ctx.editedProperties.setProperty("server.port", Optional.ofNullable(ctx.port).map(String::valueOf).orElse(""));
			ctx.editedProperties.setProperty("server.servlet.contextPath", Optional.ofNullable(ctx.contextPath).orElse("").trim());
			ctx.editedProperties.setProperty("client.ssl.enabled", ctx.sslEnabled ? "true" : "false");
			// ssl truststore
			if(ctx.sslEnabled
					&& !Optional.ofNullable(ctx.trustStorePath).orElse("").isEmpty()
			) {
				ctx.editedProperties.setProperty("client.ssl.trust-store-type", "PKCS12");
				ctx.editedProperties.setProperty("client.ssl.trust-store", ctx.trustStorePath);
				if(ctx.trustStorePwd != null) {
					ctx.editedProperties.setProperty("client.ssl.trust-store-password", ctx.trustStorePwd);
				} else {
					ctx.editedProperties.remove("client.ssl.trust-store-password");
				}
			} else {
				ctx.editedProperties.remove("client.ssl.trust-store-type");
				ctx.editedProperties.remove("client.ssl.trust-store");
				ctx.editedProperties.remove("client.ssl.trust-store-password");
			}
			// proxy
			ctx.editedProperties.setProperty("proxy.enabled", ctx.proxyEnabled ? "true" : "false");
			if(ctx.proxyEnabled) {
				ctx.editedProperties.setProperty("proxy.address", ctx.proxyAddress);
				ctx.editedProperties.setProperty("proxy.port", Optional.ofNullable(ctx.proxyPort).map(String::valueOf).orElse(""));
			} else {
				ctx.editedProperties.remove("proxy.address");
				ctx.editedProperties.remove("proxy.port");
			}
			// fotos
			ctx.editedProperties.remove("fotos.enabled");
			ctx.editedProperties.remove("fotos.path");
		} else { // einzelplatz
			// Einzelplatz writes fixed local values and ignores the form's address, port, SSL and
			// proxy fields.
			ctx.editedProperties.setProperty("spring.profiles.active", "fat");
			ctx.editedProperties.setProperty("server.address", "localhost");
			ctx.editedProperties.setProperty("server.port", "8080"); // fat only
			ctx.editedProperties.setProperty("server.servlet.contextPath", "");
			ctx.editedProperties.setProperty("client.ssl.enabled", "false");
			ctx.editedProperties.remove("client.ssl.trust-store-type");
			ctx.editedProperties.remove("client.ssl.trust-store");
			ctx.editedProperties.remove("client.ssl.trust-store-password");
			// proxy
			ctx.editedProperties.setProperty("proxy.enabled", "false");
			ctx.editedProperties.remove("proxy.address");
			ctx.editedProperties.remove("proxy.port");
			// fotos
			ctx.editedProperties.setProperty("fotos.enabled", ctx.fotosEnabled ? "true" : "false");
			ctx.editedProperties.setProperty("fotos.max-size", ctx.fotoMaxSize);
		}
		// database
		ctx.dbConfig.setValuesToProperties(ctx.editedProperties);
		// passwords
		ctx.pwdConfig.setValuesToProperties(ctx.editedProperties);
	}

	/**
	 * Equal sizes and every saved key mapping to an equal edited value mean the sets match.
	 * Example: saved {a=1,b=2} against edited {a=1,c=3} has equal sizes, but b looks up null, so
	 * this returns true. Values are cast to String, so both sets must hold only strings.
	 */
	private boolean hasConfigChanged(ContextClientConfig oldOld) {
		if(oldOld.savedProperties.size() != oldOld.editedProperties.size()) {
			return true;
		} else {
			for(Map.Entry<Object, Object> e : oldOld.savedProperties.entrySet()) {
				final String oldValue = (String) e.getValue();
				final String newValue = oldOld.editedProperties.getProperty((String) e.getKey());
				if(newValue == null || !newValue.equals(oldValue)) return true;
			}
		}
		return false;
	}
	
	/**
	 * validate runs first, so an invalid form writes nothing. The properties are stored to memory
	 * before configFile is opened, and their bytes then pass through B2Utils.cryptStream into it.
	 */
	private void doSave(final ContextClientConfig ctx) throws Exception {
		validate(ctx);
		try(ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
			ctx.editedProperties.store(bos, "");
			try(FileOutputStream fos = new FileOutputStream(ctx.configFile);
				ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray())
			) {
				B2Utils.cryptStream(bis, fos);
			}
		}
	}

	/**
	 * Checks stop at the first failure, and the array names the field at fault. They read the form
	 * fields, not editedProperties, so in Einzelplatz a blank address or a port of 0 still fails
	 * even though localhost and 8080 are written.
	 */
	private void validate(ContextClientConfig ctx) throws ServiceValidationException {
		if(ctx.address == null || ctx.address.trim().isEmpty()) {
			throw new ServiceValidationException("Server erforderlich.", new String[] { "serverAddress" });
		} else if(ctx.port == null || ctx.port == 0) {
			throw new ServiceValidationException("Port erforderlich.", new String[] { "serverPort" });
		} else if(ctx.proxyEnabled) {
			if(ctx.proxyAddress == null || ctx.proxyAddress.trim().isEmpty()) {
				throw new ServiceValidationException("Server erforderlich.", new String[] { "proxyAddress" });
			} else if(ctx.proxyPort == null || ctx.proxyPort == 0) {
				throw new ServiceValidationException("Port erforderlich.", new String[] { "proxyPort" });
			}
		}
		// The photo size is checked in both modes: 0 gives the greater-than-zero message, while
		// abc or null gives the invalid message. The ServiceValidationException thrown inside the
		// try is not caught by the NumberFormatException handler.
		try {
			if(Integer.valueOf(ctx.fotoMaxSize) < 1) {
				throw new ServiceValidationException("Maximale Gr\u00f6\u00dfe f\u00fcr Fotos muss gr\u00f6\u00dfer 0 sein.", new String[] { "fotoMaxSize" });
			}
		} catch(NumberFormatException nfe) {
			throw new ServiceValidationException("Maximale Gr\u00f6\u00dfe f\u00fcr Fotos ung\u00fcltig.", new String[] { "fotoMaxSize" });
		}
	}

	public void dbChanged(ContextClientConfig ctx) {
	}

    /**
     * Saves without asking and only when something differs. popContext runs even when nothing was
     * written, but a validation failure throws before it.
     */
    public void save(ContextClientConfig ctx) throws Exception {
		commitChanges(ctx);
		if(hasConfigChanged(ctx)) {
			doSave(ctx);
		}
		ctx.getWindow().popContext();

	}

	/**
	 * Comparing through Integer.equals keeps a null port from being unboxed and throwing.
	 */
	public void sslChanged(ContextClientConfig ctx) {
    	// Only the default ports are swapped; a custom or missing port is left alone.
    	if(ctx.sslEnabled && Integer.valueOf(8080).equals(ctx.port)) {
			ctx.port = 8443;
		} else if(!ctx.sslEnabled && Integer.valueOf(8443).equals(ctx.port)) {
			ctx.port = 8080;
		}
	}

	public void searchCertificate(ContextClientConfig ctx) {
		// Offers .p12 files, which load as PKCS12; cancelling returns null and keeps the old path.
		String p12 = FileDialog.execute(ctx.getWindow().getDesktopPane(), "CA-Zertifikat ausw\u00e4hlen", "Ausw\u00e4hlen", null, "|p12|", 0);
		if(p12 != null) {
			ctx.trustStorePath = p12;
		}
	}

	/**
	 * Relies on the same literal that onInitContext puts into clientModeList.
	 */
	public boolean isEinzelplatz(ContextClientConfig ctx) {
		return "Einzelplatz".equals(ctx.clientMode);
	}
}
