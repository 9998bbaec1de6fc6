package de.ixnovo.Kai.print.factories;

/**
 * Stufe der gruppierten Inventarliste: Gruppe je Etage.
 */
public class Etage extends PEFactory {

    /**
     * This level sorts on the single field etage.
     */
    @Override
    public String getSortFields() {
        return "etage";
    }
}
