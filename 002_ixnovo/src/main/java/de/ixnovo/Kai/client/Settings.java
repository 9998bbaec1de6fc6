/*
 * Keeps per-user string settings in a Properties object loaded once from Settings.properties in
 * the IniDir directory, and writes the whole file back on every set. Access goes through one
 * lazily created instance whose methods are synchronized.
 */
package de.ixnovo.Kai.client;

import de.ixnovo.Basics.B2Parameter;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Kai.pojo.User;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Einstellungen je Benutzer, z.B. das zuletzt gewaehlte Verzeichnis eines Dialogs. Sie stehen in
 * Settings.properties im Verzeichnis IniDir (Vorgabe ../ini).
 */
public class Settings {

	private static Settings instance;

	private final File file;
	private final Properties properties = new Properties();

	public static synchronized Settings getInstance() {
		if (instance == null)
			instance = new Settings();
		return instance;
	}

	private Settings() {
		file = new File(B2Parameter.getInstance().get("IniDir", "../ini"), "Settings.properties");
		// A missing file starts empty; a failing load is logged, and whatever was read by then
		// stays.
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				properties.load(in);
			} catch (IOException e) {
				B2Protocol.getInstance().error(e);
			}
		}
	}

	/**
	 * Keys take the form userid.art.name with the id trimmed, e.g. " u1 ", "dir", "export" gives
	 * "u1.dir.export"; without a user or id the key starts with the dot.
	 */
	private static String key(User user, String art, String name) {
		return (user == null || user.getUserid() == null ? "" : user.getUserid().trim()) + "." + art + "." + name;
	}

	public synchronized String get(User user, String art, String name) {
		return properties.getProperty(key(user, art, name));
	}

	public synchronized void set(User user, String art, String name, String value) {
		// A null value removes the setting instead of storing it.
		if (value == null)
			properties.remove(key(user, art, name));
		else
			properties.setProperty(key(user, art, name), value);
		File dir = file.getParentFile();
		// If the directory cannot be created, the change stays in memory only and the file is not
		// written.
		if (dir != null && !dir.exists() && !dir.mkdirs())
			return;
		try (OutputStream out = new FileOutputStream(file)) {
			properties.store(out, "Kai Client");
		} catch (IOException e) {
			B2Protocol.getInstance().error(e);
		}
	}
}
