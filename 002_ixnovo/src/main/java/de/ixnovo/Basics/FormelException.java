package de.ixnovo.Basics;

/**
 * Fehler beim Zerlegen oder Berechnen einer Formel. Nennt, wo bekannt, die Variable (mit
 * Praefix "#" oder "@"), an der die Berechnung gescheitert ist.
 */
public class FormelException extends Exception
{
	private static final long serialVersionUID = 1L;

	private final String variable;

	public FormelException(String message)
	{
		// Without a variable, the nearest enclosing variable lookup in FormelParserElement
		// prefixes its own name and sets it.
		this(message, null, null);
	}

	public FormelException(String message, String variable)
	{
		this(message, variable, null);
	}

	public FormelException(String message, String variable, Throwable cause)
	{
		super(message, cause);
		this.variable = variable;
	}

	/** Variable, an der die Berechnung gescheitert ist, oder null */
	public String getVariable()
	{
		return variable;
	}
}
