/*
 * MySQL section with no schema key and an empty default name; MySql is written under the class
 * key, and the shared server dialog is used.
 */
package de.ixnovo.setup;

/**
 * MySQL-Datenbank auf einem Server.
 */
public class MySqlDBConfig extends DBConfig {

	public MySqlDBConfig(String nameKey, String classKey, String userKey, String pwdKey) {
		super(nameKey, classKey, null, userKey, pwdKey, "");
	}

	@Override
	public String getName() {
		return "MySql";
	}

	@Override
	public String getBezeichnung() {
		return "MySQL";
	}

	@Override
	public String getIncludeName() {
		return "/de/ixnovo/setup/serverDBConfig.xml";
	}
}
