package de.ixnovo.Exceptions;

/**
 * Exception für Fehler beim Datenbankzugriff eines Services
 */
public class DatabaseException extends ServiceException
{
	/**
	 * Three constructors mirror ServiceException: message, cause, or both.
	 */
	public DatabaseException(String message)
	{
		super(message);
	}

	public DatabaseException(Throwable cause)
	{
		super(cause);
	}

	public DatabaseException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
