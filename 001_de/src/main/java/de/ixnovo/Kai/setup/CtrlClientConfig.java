/*
 * Drives the client configuration dialog. onInitContext converts older connection keys into Spring
 * Boot style keys and copies the properties into the form fields, keeping a baseline copy. On
 * save, or when leaving with action "UP", commitChanges writes the form fields back into
 * editedProperties. hasConfigChanged then compares them with the baseline, and doSave validates
 * the result and writes it through B2Utils.cryptStream into configFile. sslChanged and
 * searchCertificate react to actions whose action object is an SSLConfig.
 */
package de.ixnovo.Kai.setup;

import de.ixnovo.Basics.B2Parameter;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Basics.FileDialog;
import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.ScreenItems2.B2DialogContext;
import de.ixnovo.ScreenItems2.B2SubCtrl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import javax.swing.JOptionPane;

/**
 * Controller for the clientsided application configuration
 */
public class CtrlClientConfig extends B2SubCtrl
{
	public CtrlClientConfig()
	{
		super(ContextClientConfig.class);
	}

	@Override
	public void onInitContext(String opecod, B2DialogContext oldContext, B2DialogContext newContext) {
		ContextClientConfig context = (ContextClientConfig) newContext;
		String profile = context.editedProperties.getProperty("spring.profiles.active");
		if(profile == null){
			// Spring Boot Konfiguration fehlt. Wahrscheinlich neue Version. Also Konvertierung notwendig
			String connection = context.editedProperties.getProperty("Connection");
			// With "Ip-Adresse" set to "srv:9000", the address becomes "srv" and the port "9000".
			// The default "localhost:8443" is used when the key is missing.
			if("IpLen10".equals(connection)){
				profile = "client";
				// For "host:port" the port becomes server.port; with no colon ipPort has one
				// element and server.port is left unset.
				String[] ipPort = context.editedProperties.getProperty("Ip-Adresse", "localhost:8443").split(":", 2);
				context.editedProperties.setProperty("server.address", ipPort[0]);
				if(ipPort.length == 2)
					context.editedProperties.setProperty("server.port", ipPort[1]);
			} else if ("local".equals(connection)) {
				// The local connection maps to the "fat" profile and sets no address or port keys,
				// so the defaults further down apply.
				profile = "fat";
			} else if ("http".equals(connection) || "https".equals(connection)) {
				profile = "client";
				String[] servletUrl = context.editedProperties
						.getProperty("ServletUrl", "http:")
						.split(":", 2);
				if(servletUrl.length == 2 && servletUrl[1].length() >= 2){
					String[] ipPortContext = servletUrl[1].substring(2).split("/", 2);
					String[] ipPort = ipPortContext[0].split(":", 2);
					context.editedProperties.setProperty("server.address", ipPort[0]);
					if(ipPort.length == 2)
						context.editedProperties.setProperty("server.port", ipPort[1]);
					if(ipPortContext.length == 2){
						String[] s = ipPortContext[1].split("/", 2);
						context.editedProperties.setProperty("server.servlet.contextPath", "/" + s[0]);
					}
				}
				// The old proxy keys are copied to the proxy.* names, with proxy.enabled
				// defaulting to "false". client.ssl.enabled is then set from the scheme.
				context.editedProperties.setProperty("proxy.enabled", context.editedProperties.getProperty("proxy", "false"));
				if(context.editedProperties.getProperty("proxyHost") != null)
					context.editedProperties.setProperty("proxy.address", context.editedProperties.getProperty("proxyHost"));
				if(context.editedProperties.getProperty("proxyPort") != null)
					context.editedProperties.setProperty("proxy.port", context.editedProperties.getProperty("proxyPort"));
				context.editedProperties.setProperty("client.ssl.enabled", "https".equals(connection) ? "true" : "false");
			}
			// An unknown or missing Connection value leaves profile null, so
			// spring.profiles.active stays absent and conversion is tried again on the next load.
			if(profile != null)
				context.editedProperties.setProperty("spring.profiles.active", profile);
		}

		context.address = context.editedProperties.getProperty("server.address", "localhost");
		try {
			// Without server.port, the default port follows client.ssl.enabled, which itself
			// defaults to "true": this gives 8443, or 8080 when SSL is off. A non-numeric port
			// becomes 0, which validate rejects as missing.
			context.port = Integer.valueOf(context.editedProperties.getProperty("server.port",
					context.editedProperties.getProperty("client.ssl.enabled", "true").equalsIgnoreCase("true") ? "8443" : "8080"));
		} catch (NumberFormatException e){
			context.port = 0;
		}
		context.contextPath = context.editedProperties.getProperty("server.servlet.contextPath", "");
		context.windowTitle = context.editedProperties.getProperty("WindowTitle", "");
		// hidePwds comes from the global "hidePwds" parameter, not from the client file.
		context.hidePwds = B2Parameter.getInstance().get("hidePwds", "true").equalsIgnoreCase("true");
		// A "WindowTitle_CUSTOM" key disables title editing. doSave strips all "_CUSTOM" keys from
		// the written file but leaves them in editedProperties.
		context.isWindowTitleEnabled = !context.editedProperties.containsKey("WindowTitle_CUSTOM");
		context.proxyConfig = new ProxyConfig();
		context.proxyConfig.init(context.editedProperties);
		context.sslConfig = new SSLConfig();
		context.sslConfig.init("client.ssl", context.editedProperties);

		// The loaded values become the baseline for hasConfigChanged; editedProperties keeps them,
		// so keys the form does not show are written back by doSave.
		context.savedProperties = new Properties();
		context.savedProperties.putAll(context.editedProperties);
	}

	/**
	 * Act before exiting this context
	 *
	 * @param context
	 *            the context which will be freed
	 * @return false will avoid exiting
	 * @throws Throwable
	 *             any errors
	 */
	@Override
	public boolean beforeRemoveContext(B2DialogContext context) throws Throwable
	{
	    // Only leaving with action code "UP" triggers the save prompt. Form values are committed
	    // first so that the comparison sees the current input.
	    if(context.getAction().getActionCode().equals("UP") && context instanceof ContextClientConfig contextClientConfig){
			commitChanges(contextClientConfig);
			if (hasConfigChanged(contextClientConfig)) {
				int rc = JOptionPane.showConfirmDialog(context.getWindow().getDesktopPane(),
						"Sollen die Änderungen gespeichert werden?",
						"Konfiguration speichern?",
						JOptionPane.YES_NO_CANCEL_OPTION,
						JOptionPane.QUESTION_MESSAGE);
				// A result of -1 means the dialog was closed; it is treated like Cancel and keeps
				// the dialog open. "No" leaves without writing, and a validation failure in doSave
				// propagates out of this method.
				if (rc == JOptionPane.CANCEL_OPTION || rc == -1)
					return false;
				else if (rc == JOptionPane.YES_OPTION)
					doSave(contextClientConfig);
			}
	    }
		return true;
	}

	private void commitChanges(ContextClientConfig context) throws ServiceValidationException
	{
		// The profile is always set to "client" here, so a file loaded with the "fat" profile
		// counts as changed and is saved as client. A null port is stored as an empty string.
		context.editedProperties.setProperty("spring.profiles.active", "client");
		context.editedProperties.setProperty("server.address", context.address);
		context.editedProperties.setProperty("server.port", context.port == null ? "" : context.port.toString());
		context.editedProperties.setProperty("server.servlet.contextPath", Optional.ofNullable(context.contextPath).orElse("").trim());
		context.sslConfig.setValuesToProperties(context.editedProperties);
		context.proxyConfig.setValuesToProperties(context.editedProperties);
		context.editedProperties.setProperty("WindowTitle",context.windowTitle);
	}

	/**
	 * A key removed by commitChanges changes the size; otherwise the keys present in
	 * editedProperties are compared.
	 */
	private boolean hasConfigChanged(ContextClientConfig context)
	{
		if (context.savedProperties.size() != context.editedProperties.size())
			return true;
		for (Map.Entry<Object, Object> property : context.editedProperties.entrySet()
		)
		{
			String newValue = (String) property.getValue();
			String oldValue = context.savedProperties.getProperty((String) property.getKey());

			// A null old value means the key was added since loading, which also counts as a
			// change.
			if (oldValue == null || !oldValue.equals(newValue))
				return true;
		}
		return false;
	}

	private void doSave(ContextClientConfig context) throws Exception
	{
		// Validation runs before anything is written, so invalid input throws and leaves
		// configFile and the baseline unchanged.
		validate(context);
		try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
			Properties props = new Properties();
			props.putAll(context.editedProperties);
			// Keys ending in "_CUSTOM" are removed from a copy, so they are not written to the
			// file while the in-memory edit state keeps them.
			props.entrySet().removeIf(e -> e.getKey().toString().endsWith("_CUSTOM"));
			props.store(bos, "");

			try (FileOutputStream fos = new FileOutputStream(context.configFile);
				 ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray())) {
				B2Utils.cryptStream(bis, fos);
			}
		}
		// The baseline is reset only after a successful write, so an immediate second check
		// reports no change.
		context.savedProperties.clear();
		context.savedProperties.putAll(context.editedProperties);
	}

	private void validate(ContextClientConfig context) throws ServiceValidationException
	{
		if (context.address == null || context.address.trim().isEmpty())
			throw new ServiceValidationException("Server erforderlich.","serverAddress");

		// The field names passed to the exception, "serverAddress" and "serverPort", identify
		// which input failed. A port of 0, which comes from an unparseable value, counts as
		// missing.
		if (context.port == null || context.port == 0)
			throw new ServiceValidationException("Port erforderlich.","serverPort");

		context.proxyConfig.validate();
		context.sslConfig.validate();
    }

	/* ---- Aktionen ---- */

	public void save(ContextClientConfig context) throws Exception
	{
		// Writing happens only when something differs from the baseline. The dialog context is
		// popped either way.
		commitChanges(context);
		if (hasConfigChanged(context))
			doSave(context);
		context.getWindow().popContext();
	}

	public void sslChanged(ContextClientConfig context) {
		SSLConfig sslConfig = (SSLConfig) context.getAction().getActionObject();
		// The port is only switched when it is still the other default. 8080 becomes 8443 when SSL
		// is turned on and back when it is turned off, while a custom port such as 9000 is kept.
		if (sslConfig.sslEnabled && Integer.valueOf(8080).equals(context.port)) {
			context.port = 8443;
		} else if (!sslConfig.sslEnabled && Integer.valueOf(8443).equals(context.port)) {
			context.port = 8080;
		}
	}

	public void searchCertificate(ContextClientConfig context) {
		SSLConfig sslConfig = (SSLConfig) context.getAction().getActionObject();
		// The dialog title depends on whether the SSLConfig is the "key" type, and the chooser is
		// given the "|p12|" filter. A null result leaves storePath unchanged.
		String title = sslConfig.configType.equals("key") ?
				"KeyStore auswählen" : "CA-Zertifikat auswählen";
		String fileName = FileDialog.execute(context.getWindow().getDesktopPane(),
				title,
				"Auswählen",
				null,
				"|p12|",
				0);
		if (fileName != null)
			sslConfig.storePath = fileName;
	}
}
