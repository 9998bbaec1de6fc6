/*
 * One database section of a configuration: init reads the values from Properties under keys the
 * subclass passes in, and the dialog edits the public fields. validate checks them, and
 * setValuesToProperties writes them back after cleanUp has removed the old entries. A null schema
 * key means no schema, which is then neither read, written nor removed.
 */
package de.ixnovo.setup;

import de.ixnovo.Exceptions.ServiceValidationException;

import java.util.Optional;
import java.util.Properties;

/**
 * Datenbank-Abschnitt: Datenbank-Klasse (Name der Klasse in de.ixnovo.halloServer), Datenbank,
 * Schema, Benutzer und Kennwort unter den Schluesseln, die der Konstruktor der Unterklasse nennt.
 */
abstract class DBConfig implements Config {

	final String nameKey, classKey, schemaKey, userKey, pwdKey;
	private final String defaultName;

	public String dbName;
	public String dbSchema;
	public String dbUser;
	public String pwd;
	public String pwd2;

	DBConfig(String nameKey, String classKey, String schemaKey, String userKey, String pwdKey, String defaultName) {
		this.nameKey = nameKey;
		this.classKey = classKey;
		this.schemaKey = schemaKey;
		this.userKey = userKey;
		this.pwdKey = pwdKey;
		this.defaultName = defaultName;
	}

	/**
	 * Overriding this form ends the chain of Config defaults: init(prefix, properties) lands here
	 * and the prefix is ignored.
	 */
	@Override
	public void init(Properties properties) {
		dbName = properties.getProperty(nameKey, defaultName);
		dbSchema = schemaKey == null ? null : properties.getProperty(schemaKey, "");
		dbUser = properties.getProperty(userKey, "");
		pwd = properties.getProperty(pwdKey, "");
		// pwd2 starts equal to pwd, so validation passes until the confirmation field is edited.
		pwd2 = pwd;
	}

	@Override
	public void setValuesToProperties(Properties properties) {
		// Removing first means a field left blank leaves no stale key; only the name is written
		// even when empty.
		cleanUp(properties);
		properties.setProperty(classKey, getName());
		properties.setProperty(nameKey, Optional.ofNullable(dbName).orElse("").trim());
		set(properties, schemaKey, dbSchema);
		set(properties, userKey, dbUser);
		set(properties, pwdKey, pwd);
	}

	private static void set(Properties properties, String key, String value) {
		if (key != null && value != null && !value.trim().isEmpty())
			properties.setProperty(key, value.trim());
	}

	@Override
	public void validate() throws ServiceValidationException {
		if (dbName == null || dbName.trim().isEmpty())
			throw new ServiceValidationException("Datenbank erforderlich.", "dbName");
		// Nulls count as empty, and the values are compared untrimmed, though they are stored
		// trimmed.
		if (!Optional.ofNullable(pwd).orElse("").equals(Optional.ofNullable(pwd2).orElse("")))
			throw new ServiceValidationException("Kennw\u00f6rter sind unterschiedlich.", "pwd", "pwd2");
	}

	@Override
	public void cleanUp(Properties properties) {
		properties.remove(classKey);
		properties.remove(nameKey);
		if (schemaKey != null)
			properties.remove(schemaKey);
		properties.remove(userKey);
		properties.remove(pwdKey);
	}

	@Override
	public String toString() {
		return getBezeichnung();
	}
}
