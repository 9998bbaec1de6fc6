/*
 * Microsoft SQL Server section with no schema key and an empty default name; getName writes MSSql
 * under the class key, and the server dialog is used.
 */
package de.ixnovo.setup;

/**
 * Microsoft-SQL-Server-Datenbank.
 */
public class MsSqlDBConfig extends DBConfig {

	public MsSqlDBConfig(String nameKey, String classKey, String userKey, String pwdKey) {
		super(nameKey, classKey, null, userKey, pwdKey, "");
	}

	@Override
	public String getName() {
		return "MSSql";
	}

	@Override
	public String getBezeichnung() {
		return "Microsoft SQL Server";
	}

	@Override
	public String getIncludeName() {
		return "/de/ixnovo/setup/serverDBConfig.xml";
	}
}
