package de.ixnovo.Kai.print.factories;

/**
 * Stufe der gruppierten Inventarliste: Gruppe je Org.-Einheit.
 */
public class Organisation extends PEFactory {

    /**
     * This level sorts on the single field orgeinheit.
     */
    @Override
    public String getSortFields() {
        return "orgeinheit";
    }
}
