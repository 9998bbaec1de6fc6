package de.ixnovo.setup;

import de.ixnovo.Exceptions.ServiceValidationException;

import java.util.Properties;

/**
 * Ein Abschnitt einer Konfigurationsdatei (Datenbank, Kennwort-Regeln, SSL, ...): wird aus den
 * Properties gelesen, im Dialog bearbeitet (Layout getIncludeName()) und zurueckgeschrieben.
 */
public interface Config {

	/**
	 * The two init defaults call each other. An implementation must override at least one of them,
	 * or calling either one recurses without end.
	 */
	default void init(Properties properties) {
		init(null, properties);
	}

	default void init(String prefix, Properties properties) {
		init(properties);
	}

	void setValuesToProperties(Properties properties);

	void validate() throws ServiceValidationException;

	/** Entfernt die Eintraege dieses Abschnitts aus den Properties. */
	void cleanUp(Properties properties);

	String getBezeichnung();

	String getName();

	/** Das Dialog-Layout der Felder dieses Abschnitts oder null. */
	String getIncludeName();
}
