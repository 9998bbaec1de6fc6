package de.ixnovo.Kai.print.factories;

/**
 * Stufe der gruppierten Inventarliste: Gesamtliste nach Inventarnummer.
 */
public class InventarNrGesamt extends PEFactory {

    /**
     * This level sorts on nummer across the whole list.
     */
    @Override
    public String getSortFields() {
        return "nummer";
    }
}
