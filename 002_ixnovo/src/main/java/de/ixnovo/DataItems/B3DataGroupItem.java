package de.ixnovo.DataItems;

/**
 * Satz aus Datenfeldern; als Klasse mit öffentlichen Feldern (siehe B3AbstractDataGroupItem) oder
 * leer angelegt und mit registerItem gefüllt.
 */
public class B3DataGroupItem extends B3AbstractDataGroupItem {

	private static final long serialVersionUID = 1L;

	/**
	 * A subclass without public item fields gets an empty field list and holds only what
	 * registerItem adds.
	 */
	public B3DataGroupItem() {
	}
}
