package de.ixnovo.Kai.print.factories;

/**
 * Stufe der gruppierten Inventarliste: Gruppe je Bereich, ohne die Org.-Einheit darüber.
 */
public class BereichOhneOrg extends PEFactory {

    /**
     * Sorts on bereich alone; there is no orgeinheit key in front of it.
     */
    @Override
    public String getSortFields() {
        return "bereich";
    }
}
