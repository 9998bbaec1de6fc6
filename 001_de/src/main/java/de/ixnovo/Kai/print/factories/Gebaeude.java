package de.ixnovo.Kai.print.factories;

/**
 * Stufe der gruppierten Inventarliste: Gruppe je Gebäude.
 */
public class Gebaeude extends PEFactory {

    /**
     * This level sorts on the single field gebaeude.
     */
    @Override
    public String getSortFields() {
        return "gebaeude";
    }
}
