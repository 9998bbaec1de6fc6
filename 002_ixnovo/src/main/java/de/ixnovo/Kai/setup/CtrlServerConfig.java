/*
 * Backs the server configuration dialog, where the server's port, SSL keystore, photo limits,
 * database and Windows service are set. onInitContext reads the edited Properties into the
 * context's form fields, and commitChanges writes the fields back. hasConfigChanged compares the
 * edited Properties against savedProperties, a snapshot taken at load and after each save. Saving
 * validates the fields, then encrypts the Properties and writes them to the configured file.
 * Installing, starting or restarting the service first asks the user to save any pending changes,
 * and the service-name subdialog shares the same edited Properties object.
 */
package de.ixnovo.Kai.setup;

import de.ixnovo.Basics.B2ProgressBar;
import de.ixnovo.Basics.B2Protocol;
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
import de.ixnovo.setup.windows.WindowsService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import javax.swing.JOptionPane;

/**
 * Handles two context types: the main server form and the service-name subdialog pushed from it.
 */
public class CtrlServerConfig extends B2SubCtrl {
	public CtrlServerConfig() {
		super(new Class[] { ContextServerConfig.class, ContextServiceName.class });
	}

	@Override
	public void onInitContext(String opecod, B2DialogContext oldContext, B2DialogContext newContext) {
		// Runs once when the form opens; editedProperties and startExeFile must already be set on
		// the context.
		if (newContext instanceof ContextServerConfig) {
			ContextServerConfig context = (ContextServerConfig) newContext;

			// alte Konfiguration ohne Profil: InPort als server.port übernehmen
			String profile = context.editedProperties.getProperty("spring.profiles.active");
			if (profile == null && context.editedProperties.containsKey("InPort"))
				context.editedProperties.setProperty("server.port", context.editedProperties.getProperty("InPort"));

			// Offers one Config per supported database type; the Derby entry comes first and is
			// the fallback below.
			context.dbConfigList = new ArrayList<>();
			context.dbConfigList.add(new DerbyDBConfig("Kai_dbName", "Kai_dbClass", "Kai_dbSchema", "Kai_dbUser",
					"Kai_dbPassword", "../database/Kai"));
			context.dbConfigList.add(new MySqlDBConfig("Kai_dbName", "Kai_dbClass", "Kai_dbUser", "Kai_dbPassword"));
			context.dbConfigList.add(new MariaDBConfig("Kai_dbName", "Kai_dbClass", "Kai_dbUser", "Kai_dbPassword"));
			context.dbConfigList.add(new MsSqlDBConfig("Kai_dbName", "Kai_dbClass", "Kai_dbUser", "Kai_dbPassword"));
			context.dbConfigList.add(new OracleDBConfig("Kai_dbName", "Kai_dbClass", "Kai_dbSchema", "Kai_dbUser",
					"Kai_dbPassword"));

			context.contextPath = context.editedProperties.getProperty("server.servlet.contextPath", "");
			context.port = context.editedProperties.getProperty("server.port", "8443");
			context.sslEnabled = context.editedProperties.getProperty("server.ssl.enabled", "true")
					.equalsIgnoreCase("true");
			context.keyStoreType = context.editedProperties.getProperty("server.ssl.key-store-type", "PKCS12");
			context.keyStorePath = context.editedProperties.getProperty("server.ssl.key-store", "");
			context.keyStorePwd = context.editedProperties.getProperty("server.ssl.key-store-password", "");
			// The confirmation password starts equal to the stored one, so validate passes until
			// the user changes one of the two fields.
			context.keyStorePwd2 = context.keyStorePwd;
			context.keyAlias = context.editedProperties.getProperty("server.ssl.key-alias", "");
			context.fotosEnabled = context.editedProperties.getProperty("fotos.enabled", "true")
					.equalsIgnoreCase("true");
			context.fotoMaxSize = context.editedProperties.getProperty("fotos.max-size", "100");

			context.serviceName = context.editedProperties.getProperty("ServiceName", "KaiService");
			try {
				// The service flags are only queried on Windows and only when the start executable
				// exists. If the query throws, the error is logged and both flags keep whatever
				// values they already had.
				if (System.getProperty("os.name").toUpperCase().startsWith("WIN") && context.startExeFile != null
						&& context.startExeFile.exists()) {
					context.isDienst = WindowsService.serviceExists(context.serviceName);
					context.isWin32 = true;
				} else {
					context.isDienst = false;
					context.isWin32 = false;
					B2Protocol.getInstance().warning("Dienstekonfiguration unter " + System.getProperty("os.name")
							+ " nicht verfügbar.");
				}
			} catch (Exception e) {
				B2Protocol.getInstance().error(e);
			}

			for (Config config : context.dbConfigList) {
				// Picks the Config whose name matches Kai_dbClass, which defaults to "Derby". That
				// entry is loaded from the real properties and the others from empty ones. An
				// unknown class name matches nothing, so the first entry is used.
				if (config.getName().equals(context.editedProperties.getProperty("Kai_dbClass", "Derby"))) {
					config.init(context.editedProperties);
					context.dbConfig = config;
				} else
					config.init(new Properties());
			}
			if (context.dbConfig == null)
				context.dbConfig = context.dbConfigList.get(0);

			context.pwdConfig = new PwdConfig();
			context.pwdConfig.init(context.editedProperties);

			// Serves as the baseline for hasConfigChanged; it must be filled after all loading, or
			// freshly loaded values would count as edits.
			context.savedProperties = new Properties();
			context.savedProperties.putAll(context.editedProperties);

			// The loaded values now live in savedProperties and the form fields; editedProperties
			// keeps them and commitChanges overwrites the fields, so keys the form does not show
			// are written back.
		}

		else if (newContext instanceof ContextServiceName && oldContext instanceof ContextServerConfig) {
			((ContextServiceName) newContext).editedProperties = ((ContextServerConfig) oldContext).editedProperties;
			((ContextServiceName) newContext).serviceName = ((ContextServerConfig) oldContext).serviceName;
		}
	}

	@Override
	public void onUpdateContext(String opecod, B2DialogContext oldContext, B2DialogContext newContext) {
		// Copies the name back only when the subdialog ends with the "!uebernehmen" action; other
		// endings leave the name unchanged.
		if (newContext instanceof ContextServerConfig && oldContext instanceof ContextServiceName
				&& opecod.equals("!uebernehmen")) {
			((ContextServerConfig) newContext).serviceName = ((ContextServiceName) oldContext).serviceName;
			commitChanges((ContextServerConfig) newContext);
		}
	}

	@Override
	public boolean beforeRemoveContext(B2DialogContext context) throws Throwable {
		// Only the "UP" action on the server form triggers the save prompt. Cancelling or closing
		// the prompt returns false, so the context stays open. NO discards the changes, and a
		// failed save propagates as an exception.
		if (context.getAction().getActionCode().equals("UP") && context instanceof ContextServerConfig) {
			ContextServerConfig contextServerConfig = (ContextServerConfig) context;
			commitChanges(contextServerConfig);
			if (hasConfigChanged(contextServerConfig)) {
				int rc = JOptionPane.showConfirmDialog(context.getWindow().getDesktopPane(),
						"Sollen die Änderungen gespeichert werden?", "Konfiguration speichern?",
						JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
				if (rc == JOptionPane.CANCEL_OPTION || rc == JOptionPane.CLOSED_OPTION) {
					return false;
				} else if (rc == JOptionPane.YES_OPTION) {
					doSave(contextServerConfig);
				}
			}
		}
		return true;
	}

	private void doDienstStarten(ContextServerConfig context) {
		// Starts the service through the progress bar, which calls dienstStartenThread by name
		// with the service name as its only parameter. The result is read from getLastException
		// after start returns.
		B2ProgressBar pb = new B2ProgressBar("Dienst starten", this, "dienstStartenThread", new Object[] { context.serviceName });
		pb.start();
		if (pb.getLastException() != null)
			context.getWindow().setStatusText("Dienst kann nicht gestartet werden. Grund: " + pb.getLastException().getMessage());
		else
			context.getWindow().setStatusText("Dienst gestartet.");
	}

	private void doDienstBeenden(ContextServerConfig context) {
		B2ProgressBar pb = new B2ProgressBar("Dienst beenden", this, "dienstBeendenThread", new Object[] { context.serviceName });
		pb.start();
		if (pb.getLastException() != null)
			context.getWindow().setStatusText("Dienst kann nicht beendet werden. Grund: " + pb.getLastException().getMessage());
		else
			context.getWindow().setStatusText("Dienst beendet.");
	}

	/**
	 * Runs validate first, so an invalid form writes nothing. The Properties are serialized into
	 * memory, then encrypted into configFile. savedProperties is refreshed only after a successful
	 * write, so a failed write keeps the form marked as changed.
	 */
	private void doSave(ContextServerConfig context) throws Exception {
		validate(context);
		try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
			context.editedProperties.store(bos, "");
			try (FileOutputStream fos = new FileOutputStream(context.configFile);
					ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray()); ) {
				B2Utils.cryptStream(bis, fos);
			}
		}
		context.savedProperties.clear();
		context.savedProperties.putAll(context.editedProperties);
	}

	private void validate(ContextServerConfig context) throws ServiceValidationException {
		// Keystore checks apply only when SSL is on and a keystore path is given; SSL without a
		// path skips them.
		if (context.sslEnabled && context.keyStorePath != null && !context.keyStorePath.trim().isEmpty()) {
			if (context.keyStorePwd != context.keyStorePwd2 && !context.keyStorePwd.equals(context.keyStorePwd2)) {
				throw new ServiceValidationException("Zertifikat-Kennwörter sind unterschiedlich.",
						new String[] { "keyStorePwd", "keyStorePwd2" });
			}
			if (context.keyAlias == null || context.keyAlias.trim().isEmpty()) {
				throw new ServiceValidationException("Alias erforderlich.", new String[] { "keyAlias" });
			}
		}
		try {
			// Example: "0" fails as too small, and "abc" throws NumberFormatException, which is
			// reported as an invalid value.
			if (Integer.valueOf(context.fotoMaxSize) < 1) {
				throw new ServiceValidationException("Maximale Größe für Fotos muss größer 0 sein.",
						new String[] { "fotoMaxSize" });
			}
		} catch (NumberFormatException nfe) {
			throw new ServiceValidationException("Maximale Größe für Fotos ungültig.",
					new String[] { "fotoMaxSize" });
		}
	}

	/**
	 * Must run before hasConfigChanged or doSave, because both read editedProperties, not the form
	 * fields.
	 */
	private void commitChanges(ContextServerConfig context) {
		context.dbConfig.setValuesToProperties(context.editedProperties);

		context.pwdConfig.setValuesToProperties(context.editedProperties);

		context.editedProperties.setProperty("server.port", context.port);
		context.editedProperties.setProperty("server.servlet.contextPath",
				Optional.ofNullable(context.contextPath).orElse("").trim());
		context.editedProperties.setProperty("server.ssl.enabled", context.sslEnabled ? "true" : "false");
		// The key-store type is written as the constant PKCS12; context.keyStoreType is not read
		// here.
		context.editedProperties.setProperty("server.ssl.key-store-type", "PKCS12");
		context.editedProperties.setProperty("server.ssl.key-store", context.keyStorePath);
		context.editedProperties.setProperty("server.ssl.key-store-password", context.keyStorePwd);
		context.editedProperties.setProperty("server.ssl.key-alias", context.keyAlias);
		context.editedProperties.setProperty("fotos.enabled", context.fotosEnabled ? "true" : "false");
		context.editedProperties.setProperty("fotos.max-size", context.fotoMaxSize);
		context.editedProperties.setProperty("ServiceName", context.serviceName);

		// Writing the profile means the InPort migration in onInitContext will not run on the next
		// load.
		context.editedProperties.setProperty("spring.profiles.active", "server");
	}

	private boolean hasConfigChanged(ContextServerConfig context) {
		// A different size catches keys present only in editedProperties. The loop then catches
		// changed or removed values. Example: saved {a=1} and edited {a=1, b=2} differ by size.
		if (context.savedProperties.size() != context.editedProperties.size())
			return true;

		String newValue;
		for (Map.Entry<Object, Object> property : context.savedProperties.entrySet()) {
			String oldValue = (String) property.getValue();
			newValue = context.editedProperties.getProperty((String) property.getKey());
			if (newValue == null || !newValue.equals(oldValue))
				return true;
		}

		return false;
	}

	/**
	 * An empty hook for the database selection event.
	 */
	public void dbChanged(ContextServerConfig context) {
		// do nothing
	}

	public void dienstInstallOrRemove(ContextServerConfig context) throws Exception {
		// isDienst already holds the new state the user selected: true means install, false means
		// remove. On failure or refusal, the flag is set back so it matches the actual service.
		if (context.isDienst) {
			commitChanges(context);
			if (hasConfigChanged(context)) {
				int rc = JOptionPane.showConfirmDialog(context.getWindow().getDesktopPane(),
						"Damit der Dienst mit den aktuellen Änderungen installiert wird,\n"
								+ "müssen die Änderungen abgespeichert werden.\n\n" + "Sollen die Änderungen jetzt abgespeichert werden?",
						"Dienst installieren", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);

				// OK_OPTION and YES_OPTION are both 0 in JOptionPane, so this checks for a YES
				// answer. NO or cancel abandons the install.
				if (rc == JOptionPane.OK_OPTION)
					doSave(context);
				else {
					context.isDienst = false;
					return;
				}
			}
			try {
				WindowsService.installService(context.serviceName, context.startExeFile);
				context.getWindow().setStatusText("Dienst installiert");
			} catch (Exception e) {
				context.isDienst = false;
				context.getWindow().setStatusText("Dienst nicht installiert. Grund: " + e.getMessage());
			}
		} else {
			try {
				// A running service is stopped before it is removed.
				if (WindowsService.isServiceRunning(context.serviceName))
					doDienstBeenden(context);
				WindowsService.removeService(context.serviceName);
				context.getWindow().setStatusText("Dienst entfernt.");
			} catch (Exception e) {
				context.isDienst = true;
				context.getWindow().setStatusText("Dienst kann nicht entfernt werden. Grund: " + e.getMessage());
			}
		}
	}

	public void dienstStarten(ContextServerConfig context) throws Exception {
		commitChanges(context);
		if (hasConfigChanged(context)) {
			int rc = JOptionPane.showConfirmDialog(context.getWindow().getDesktopPane(),
					"Damit der Dienst mit den aktuellen Änderungen ausgeführt wird,\n"
							+ "müssen die Änderungen abgespeichert werden.\n\n" + "Sollen die Änderungen jetzt abgespeichert werden?",
					"Dienst starten", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);

			// Any answer except YES leaves the service stopped and the changes unsaved.
			if (rc == JOptionPane.OK_OPTION)
				doSave(context);
			else
				return;
		}
		doDienstStarten(context);
	}

	public void dienstBeenden(ContextServerConfig context) {
		doDienstBeenden(context);
	}

	public void save(ContextServerConfig context) throws Exception {
		commitChanges(context);
		if (hasConfigChanged(context)) {
			doSave(context);
			// A restart is offered only when the service is installed and running. YES stops and
			// starts it again; dienstStarten finds nothing changed, so it starts the service
			// directly. NO closes the form, and cancel keeps it open.
			if (context.isDienst && isDienstBeendenEnabled(context)) {
				int rc = JOptionPane.showConfirmDialog(context.getWindow().getDesktopPane(),
						"Damit die Änderungen an der Konfiguration wirksam werden,\n"
								+ "muss der Dienst neu gestartet werden.\n\n" + "Soll der Dienst jetzt neu gestartet werden?",
						"Dienst neu starten", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
				if (rc == JOptionPane.OK_OPTION) {
					dienstBeenden(context);
					dienstStarten(context);
				} else if (rc == JOptionPane.NO_OPTION)
					context.getWindow().popContext();
			} else
				context.getWindow().popContext();
		} else
			context.getWindow().popContext();
	}

	/**
	 * Commits first so that the subdialog receives the current values through the shared
	 * editedProperties.
	 */
	public void changeServiceName(ContextServerConfig context) {
		commitChanges(context);
		context.getWindow().pushContext(new ContextServiceName());
	}

	public void uebernehmen(ContextServiceName context) {
		// The existence check applies only when the name differs from the stored ServiceName, so
		// keeping the current name always passes.
		if (!context.editedProperties.getProperty("ServiceName", "").equals(context.serviceName)
				&& WindowsService.serviceExists(context.serviceName)) {
			JOptionPane.showConfirmDialog(context.getWindow().getDesktopPane(),
					"Dienst mit Namen \"" + context.serviceName + "\" existiert bereits.",
					"Dienst-Name ändern", JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE);

		} else
			context.getWindow().popContext();
	}

	public void searchCertificate(ContextServerConfig context) {
		String fileName = FileDialog.execute(context.getWindow().getDesktopPane(),
				"KeyStore auswählen", "Auswählen", null, "|p12|", 0);
		// A cancelled file dialog returns null and leaves the keystore path unchanged.
		if (fileName != null)
			context.keyStorePath = fileName;
	}

	public void sslChanged(ContextServerConfig context) {
		// Only the default ports are swapped. Example: turning SSL on with port 8080 gives 8443,
		// while a custom port such as 9000 is kept.
		if (context.sslEnabled && "8080".equals(context.port)) {
			context.port = "8443";
		} else if (!context.sslEnabled && "8443".equals(context.port)) {
			context.port = "8080";
		}
	}

	public boolean isDienstStartenEnabled(ContextServerConfig context) {
		return context.isDienst && !WindowsService.isServiceRunning(context.serviceName);
	}

	public boolean isDienstBeendenEnabled(ContextServerConfig context) {
		// Also decides in save whether a restart is offered.
		return context.isDienst && WindowsService.isServiceRunning(context.serviceName);
	}

	/**
	 * Runs inside the progress bar; params[0] is the service name passed by doDienstStarten.
	 */
	public void dienstStartenThread(B2ProgressBar sender, Object[] params) {
		String serviceName = (String) params[0];
		WindowsService.startService(serviceName);
	}

	public void dienstBeendenThread(B2ProgressBar sender, Object[] params) {
		String serviceName = (String) params[0];
		WindowsService.stopService(serviceName);
	}
}
