package de.ixnovo.DataItems;

/**
 * Formatierer für B2DataElementFormatItem: wandelt die gespeicherte (interne) Form eines Wertes
 * in die Anzeigeform und eine Eingabe zurück in die gespeicherte Form.
 */
public interface IFormatter {

	/**
	 * Länge der internen Form.
	 */
	int getSize();

	/**
	 * Interne Form → Anzeigeform.
	 */
	String formatOutput(String value);

	/**
	 * Eingabe → interne Form; ungültige Eingaben lösen eine RuntimeException aus.
	 */
	String formatInput(String value);
}
