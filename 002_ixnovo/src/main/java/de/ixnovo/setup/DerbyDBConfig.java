/*
 * Embedded Derby database: the name defaults to the given path, getName writes Derby under the
 * class key, and the Derby dialog layout is used.
 */
package de.ixnovo.setup;

/**
 * Eingebettete Derby-Datenbank in einem Verzeichnis.
 */
public class DerbyDBConfig extends DBConfig {

	public DerbyDBConfig(String nameKey, String classKey, String schemaKey, String userKey, String pwdKey, String defaultPath) {
		super(nameKey, classKey, schemaKey, userKey, pwdKey, defaultPath);
	}

	@Override
	public String getName() {
		return "Derby";
	}

	@Override
	public String getBezeichnung() {
		return "Apache Derby (eingebettet)";
	}

	@Override
	public String getIncludeName() {
		return "/de/ixnovo/setup/derbyDBConfig.xml";
	}
}
