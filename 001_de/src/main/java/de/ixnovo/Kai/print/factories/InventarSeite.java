package de.ixnovo.Kai.print.factories;

/**
 * Stufe der gruppierten Inventarliste: Seite der Inventarliste: ohne eigene Sortierung.
 */
public class InventarSeite extends PEFactory {

    /**
     * The empty string means this level adds no sort field.
     */
    @Override
    public String getSortFields() {
        return "";
    }
}
