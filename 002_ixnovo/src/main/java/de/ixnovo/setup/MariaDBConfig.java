/*
 * MariaDB section without schema; the name starts empty, so validate fails until one is entered.
 * It shares the server dialog with MySQL and MS SQL.
 */
package de.ixnovo.setup;

/**
 * MariaDB-Datenbank auf einem Server.
 */
public class MariaDBConfig extends DBConfig {

	public MariaDBConfig(String nameKey, String classKey, String userKey, String pwdKey) {
		super(nameKey, classKey, null, userKey, pwdKey, "");
	}

	@Override
	public String getName() {
		return "MariaDB";
	}

	@Override
	public String getBezeichnung() {
		return "MariaDB";
	}

	@Override
	public String getIncludeName() {
		return "/de/ixnovo/setup/serverDBConfig.xml";
	}
}
