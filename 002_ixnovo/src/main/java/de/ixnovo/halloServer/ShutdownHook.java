package de.ixnovo.halloServer;

import de.ixnovo.Basics.B2Protocol;

/**
 * Wird beim Beenden der JVM ausgeführt: fährt die Datenbanken herunter und schreibt das Protokoll
 * aus.
 */
public class ShutdownHook extends Thread {

	private final String applicationTitle;

	public ShutdownHook(String applicationTitle) {
		super("ShutdownHook " + applicationTitle);
		this.applicationTitle = applicationTitle;
	}

	@Override
	public void run() {
		try {
			// The end message and the log flush still run if shutting down the databases throws.
			AbstractSql.shutdownAll();
		} finally {
			B2Protocol.getInstance().severe(applicationTitle + " beendet.");
			B2Protocol.getInstance().flushLog();
		}
	}
}
