package de.ixnovo.Kai.server;

import de.ixnovo.Basics.B2Parameter;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.halloServer.AbstractSql;

import jakarta.annotation.PostConstruct;

import java.lang.reflect.InvocationTargetException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.context.annotation.Configuration;

/**
 * Datenbankzugang der Services: liefert je Thread eine Instanz der konfigurierten
 * Datenbank-Klasse (Parameter Kai_dbClass, Kai_dbName, Kai_dbSchema, Kai_dbUser, Kai_dbPassword)
 * und bringt beim Start die Datenbank auf den Stand von Kai_dbScriptDir/create.sql.
 */
@Configuration("KaiSQLBean")
public class KaiSQLBean {

	/**
	 * Holds one connection object per thread, created on first use and kept for the thread's
	 * lifetime. It is never removed here.
	 */
	private final ThreadLocal<AbstractSql> sql = new ThreadLocal<>();

	public String getDbClass() {
		// Derby is the default when Kai_dbClass is not set.
		return B2Parameter.getInstance().get("Kai_dbClass", "Derby");
	}

	public String getDbName() {
		return B2Parameter.getInstance().get("Kai_dbName");
	}

	/**
	 * Datenbankkonfiguration ohne Präfix "Kai_" (dbClass, dbName, dbSchema, dbUser, dbPassword, ...)
	 */
	public Map<String, String> getDbConfig() {
		Map<String, String> result = new LinkedHashMap<>();
		result.put("dbClass", getDbClass());
		B2Parameter.getInstance().getProperties().forEach((k, v) -> {
			String key = k.toString();
			if (key.startsWith("Kai_db") && !key.equals("Kai_dbClass"))
				result.put(key.substring(4), v.toString());
		});
		return result;
	}

	/**
	 * Datenbankzugang des aktuellen Threads
	 */
	public AbstractSql get() throws DatabaseException {
		AbstractSql result = sql.get();
		if (result == null) {
			String dbClass = getDbClass();
			try {
				// The class is looked up in package de.ixnovo.halloServer and must offer a static
				// getInstance(name, schema, user, password).
				result = (AbstractSql) Class.forName("de.ixnovo.halloServer." + dbClass)
						.getMethod("getInstance", String.class, String.class, String.class, String.class)
						.invoke(null, getDbName(),
								B2Parameter.getInstance().get("Kai_dbSchema"),
								B2Parameter.getInstance().get("Kai_dbUser"),
								B2Parameter.getInstance().get("Kai_dbPassword"));
			} catch (ClassNotFoundException e) {
				throw new DatabaseException("Datenbank-Klasse " + dbClass + " nicht gefunden.", e);
			} catch (InvocationTargetException e) {
				// Passes the exception thrown inside getInstance as the cause, instead of the
				// reflection wrapper.
				throw new DatabaseException("Datenbank-Klasse " + dbClass + " kann nicht geladen werden.", e.getTargetException());
			} catch (Exception e) {
				throw new DatabaseException("Datenbank-Konfiguration fehlerhaft:\n" + e, e);
			}
			sql.set(result);
		}
		return result;
	}

	/**
	 * Legt die Datenbank an bzw. aktualisiert sie auf die Version des Skripts.
	 */
	@PostConstruct
	public void init() throws Exception {
		// Runs at startup on the starting thread, whose connection then stays cached in sql.
		String script = B2Parameter.getInstance().get("Kai_dbScriptDir", "/db") + "/create.sql";
		B2Protocol.getInstance().severe("Datenbank " + getDbClass() + ":" + getDbName() + " prüfen (" + script + ")");
		get().checkDBVersion(script, "btfsystem", "dbversion", false);
	}
}
