package de.ixnovo.Kai.print.factories;

/**
 * Stufe der gruppierten Inventarliste: Gruppe je Raum.
 */
public class Raum extends PEFactory {

    /**
     * This level sorts on the single field raum.
     */
    @Override
    public String getSortFields() {
        return "raum";
    }
}
