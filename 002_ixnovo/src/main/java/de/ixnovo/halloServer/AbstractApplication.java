package de.ixnovo.halloServer;

import de.ixnovo.Basics.B2ByteBuffer;

import java.util.Properties;

/**
 * Anwendung, die Anfragen des IpLen10Service bearbeitet. Sie wird einmal mit den Parametern
 * (inklusive der Datenbankkonfiguration Kai_db*) initialisiert und bekommt dann je Anfrage den
 * Anfragepuffer (Leseposition hinter DtaApplID: MsgPrefix3 und Anfragesatz) und den Antwortpuffer
 * (MsgPrefix3 und Antwortsatz).
 */
public abstract class AbstractApplication {

	protected Properties properties;

	/**
	 * Runs once before the first execute; subclasses that override it must call super to keep
	 * properties.
	 */
	public void init(Properties properties) throws Exception {
		this.properties = properties;
	}

	public abstract void execute(B2ByteBuffer rq, B2ByteBuffer rs) throws Exception;

	/**
	 * Gibt die Ressourcen der Anwendung frei.
	 */
	public void destroy() {
		// After destroy, properties is null.
		properties = null;
	}
}
