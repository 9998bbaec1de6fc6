/*
 * Immutable row of the flat location list that Standorte builds. Standorte fills only one of s1,
 * s2 or s3 per row, depending on the level, and leaves the other two as empty strings; isFett is
 * true only for top-level rows.
 */
package de.ixnovo.Kai.client.berichtsDokumente.standort;

import java.util.List;

public class StandortWrapper {
    private final String buckr;
    private final String s1;
    private final String s2;
    private final String s3;
    private final String bez;
    private final Boolean isFett;
    private final List<StandortInfoWrapper> info;

    public StandortWrapper(String buckr, String s1, String s2, String s3, String bez, Boolean isFett, List<StandortInfoWrapper> info) {
        this.buckr = buckr;
        this.s1 = s1;
        this.s2 = s2;
        this.s3 = s3;
        this.bez = bez;
        this.isFett = isFett;
        this.info = info;
    }

    public String getBuckr() {
        return buckr;
    }

    public String getS1() {
        return s1;
    }

    public String getS2() {
        return s2;
    }

    public String getS3() {
        return s3;
    }

    public String getBez() {
        return bez;
    }

    public Boolean getFett() {
        return isFett;
    }

    /**
     * True when at least one info entry is attached. Standorte passes an empty list when infos
     * were not requested, so the result is then false.
     */
    public Boolean getMitinfo() {
        return !info.isEmpty();
    }

    public List<StandortInfoWrapper> getInfo() {
        return info;
    }
}
