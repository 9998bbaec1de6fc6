package de.ixnovo.setup;

/**
 * SQLite-Datenbank in einer Datei.
 */
public class SQLiteConfig extends DBConfig {

	/**
	 * Passes the parameter keys and default file path unchanged to DBConfig.
	 */
	public SQLiteConfig(String nameKey, String classKey, String schemaKey, String userKey, String pwdKey, String defaultPath) {
		super(nameKey, classKey, schemaKey, userKey, pwdKey, defaultPath);
	}

	@Override
	public String getName() {
		return "SQLite";
	}

	@Override
	public String getBezeichnung() {
		return "SQLite";
	}

	@Override
	public String getIncludeName() {
		return "/de/ixnovo/setup/derbyDBConfig.xml";
	}
}
