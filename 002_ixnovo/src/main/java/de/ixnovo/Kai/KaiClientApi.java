package de.ixnovo.Kai;

import java.util.Map;
import java.util.Properties;

/**
 * Programmierschnittstelle fuer den Zugriff anderer Programme auf Kai (Implementierung
 * de.ixnovo.Kai.api.Api).
 */
public interface KaiClientApi {

	/**
	 * Inventare, die auf die Suchfelder passen (Nummer -> Feld/Wert); Fehler stehen in messages.
	 */
	Map<String, Map<String, String>> queryInventar(Properties conProps, String mandant, String buckr, Map<String, String> queryFields,
			Object[] token, Map<String, Throwable> messages);
}
