package de.ixnovo.Kai.client.anl;

/**
 * Eine Abweichung zwischen Anlagegut und Inventar beim Abgleich: das Feld des Tableaus, der Wert
 * im Anlagenbuch und der aus dem Inventar berechnete Wert; updateMode "A" (automatisch) wird
 * uebernommen, "M" (manuell) nur gemeldet.
 */
public class AnlChangeItem {

	private final String name;
	private final String fieldName;
	private final String bezeichnung;
	private final String updateMode;
	private final String origValue;
	private final String calcedValue;

	/**
	 * origValue is the value read from the asset and calcedValue the value computed from the
	 * Inventar. CtrlAnl.abgleich trims both before creating an item.
	 */
	public AnlChangeItem(String name, String fieldName, String bezeichnung, String updateMode, String origValue, String calcedValue) {
		this.name = name;
		this.fieldName = fieldName;
		this.bezeichnung = bezeichnung;
		this.updateMode = updateMode;
		this.origValue = origValue;
		this.calcedValue = calcedValue;
	}

	public String getName() {
		return name;
	}

	public String getFieldName() {
		return fieldName;
	}

	public String getBezeichnung() {
		return bezeichnung;
	}

	public String getUpdateMode() {
		return updateMode;
	}

	public String getOrigValue() {
		return origValue;
	}

	public String getCalcedValue() {
		return calcedValue;
	}
}
