package de.ixnovo.Kai.print.factories;

/**
 * Stufe der gruppierten Inventarliste: Gruppe je Typ.
 */
public class HauptTyp extends PEFactory {

    /**
     * This level sorts on the single field haupttyp.
     */
    @Override
    public String getSortFields() {
        return "haupttyp";
    }
}
