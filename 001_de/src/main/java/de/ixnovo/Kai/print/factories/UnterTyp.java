package de.ixnovo.Kai.print.factories;

/**
 * Stufe der gruppierten Inventarliste: Gruppe je U-Typ.
 */
public class UnterTyp extends PEFactory {

    /**
     * This level sorts on the single field untertyp.
     */
    @Override
    public String getSortFields() {
        return "untertyp";
    }
}
