package de.ixnovo.Basics;

import java.math.BigDecimal;

/**
 * Allgemeine Formelfunktionen (statisch, Parameter als Object[]). Die Anwendungen ergaenzen
 * eigene Funktionsklassen, siehe {@link FormelParserElement#getInstance}.
 */
public class FormelFunctions
{
	/**
	 * laenge(text): Anzahl Zeichen des Textes ohne Leerzeichen am Ende.
	 */
	public static BigDecimal laenge(Object[] oa) throws Exception
	{
		// Exactly one argument is accepted. A null argument counts as empty text and gives 0.
		if (oa.length != 1)
			throw new Exception("Falsche Anzahl von Parametern.");
		String s = oa[0] == null ? "" : B2Convert.withoutTrailingBlanks(FormelParserElement.toText(oa[0]));
		return BigDecimal.valueOf(s.length());
	}
}
