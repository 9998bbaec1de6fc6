package de.ixnovo.Exceptions;

/**
 * Ungeprüfte Hülle für Fehler beim Datenbankzugriff (SQLException, ParseException), die
 * ohne throws-Klausel weitergereicht werden. Die eigentliche Ursache liefert getCause().
 */
public class SQLRuntimeException extends RuntimeException
{
	/**
	 * Only a cause is accepted, so the message is the cause's toString().
	 */
	public SQLRuntimeException(Throwable cause)
	{
		super(cause);
	}
}
