/*
 * Immutable pair of a field name and its text value; Standorte creates one per info entry and
 * attaches them to a StandortWrapper row.
 */
package de.ixnovo.Kai.client.berichtsDokumente.standort;

public class StandortInfoWrapper {
    private final String feldname;
    private final String wert;

    public StandortInfoWrapper(String feldname, String wert) {
        this.feldname = feldname;
        this.wert = wert;
    }

    public String getFeldname() {
        return feldname;
    }

    public String getWert() {
        return wert;
    }
}
