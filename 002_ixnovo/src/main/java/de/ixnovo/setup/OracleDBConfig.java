/*
 * Oracle section that, unlike the other server databases, keeps a schema key; the name starts
 * empty and must be filled in before validate passes.
 */
package de.ixnovo.setup;

/**
 * Oracle-Datenbank mit Schema.
 */
public class OracleDBConfig extends DBConfig {

	public OracleDBConfig(String nameKey, String classKey, String schemaKey, String userKey, String pwdKey) {
		super(nameKey, classKey, schemaKey, userKey, pwdKey, "");
	}

	@Override
	public String getName() {
		return "Oracle";
	}

	@Override
	public String getBezeichnung() {
		return "Oracle";
	}

	@Override
	public String getIncludeName() {
		return "/de/ixnovo/setup/oracleDBConfig.xml";
	}
}
