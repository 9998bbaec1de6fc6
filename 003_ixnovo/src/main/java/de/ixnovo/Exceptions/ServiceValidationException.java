package de.ixnovo.Exceptions;

/**
 * Exception für Prüffehler in Services. Die Fehlerattribute nennen die Felder (Komponenten),
 * die der Dialog als fehlerhaft markiert (siehe getErrorAttributes()).
 */
public class ServiceValidationException extends ServiceException
{
	/**
	 * The varargs attributes go unchanged to ServiceException. Calling without any passes an empty
	 * array, not null.
	 */
	public ServiceValidationException(String message, String... errorAttributs)
	{
		super(message, errorAttributs);
	}

	public ServiceValidationException(String message, Throwable cause, String... errorAttributs)
	{
		super(message, cause, errorAttributs);
	}

	public ServiceValidationException(Throwable cause, String... errorAttributs)
	{
		super(cause, errorAttributs);
	}
}
