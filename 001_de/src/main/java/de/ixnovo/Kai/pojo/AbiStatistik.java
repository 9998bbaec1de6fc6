/*
 * Carries one statistics row of an inventory: the three identifying strings plus gangnr, and nine
 * counters. It has no table or column annotations, so nothing here maps it to a table. Equality
 * and hashing use mandant, buckr, abinummer and gangnr, so each pass of one inventory is a
 * distinct value while the counters do not affect identity.
 */
package de.ixnovo.Kai.pojo;

import java.io.Serializable;
import java.util.Objects;

import org.pojomatic.annotations.AutoProperty;

/**
 * Statistikzeile einer Inventur je Gang (Gang 999 = Gesamtwerte), Antwort der Inventur-Statistik (STATQRY).
 */
@AutoProperty
public class AbiStatistik implements Serializable {
    private String mandant;

    private String buckr;

    private String abinummer;

    /**
     * A string, not a number: gangnr "999" and "0999" are different values for equals.
     */
    private String gangnr;

    /**
     * All counters are boxed Integer, so each can be null, which is distinct from zero.
     */
    private Integer anzig;

    private Integer anzcounted;

    private Integer anznotcounted;

    private Integer anzunknown;

    private Integer anznew;

    private Integer anzex;

    private Integer anzignored;

    private Integer anzignorednew;

    private Integer anzunexplained;

    public String getMandant() {
        return mandant;
    }

    public void setMandant(String mandant) {
        this.mandant = mandant;
    }

    public String getBuckr() {
        return buckr;
    }

    public void setBuckr(String buckr) {
        this.buckr = buckr;
    }

    public String getAbinummer() {
        return abinummer;
    }

    public void setAbinummer(String abinummer) {
        this.abinummer = abinummer;
    }

    public String getGangnr() {
        return gangnr;
    }

    public void setGangnr(String gangnr) {
        this.gangnr = gangnr;
    }

    public Integer getAnzig() {
        return anzig;
    }

    public void setAnzig(Integer anzig) {
        this.anzig = anzig;
    }

    public Integer getAnzcounted() {
        return anzcounted;
    }

    public void setAnzcounted(Integer anzcounted) {
        this.anzcounted = anzcounted;
    }

    public Integer getAnznotcounted() {
        return anznotcounted;
    }

    public void setAnznotcounted(Integer anznotcounted) {
        this.anznotcounted = anznotcounted;
    }

    public Integer getAnzunknown() {
        return anzunknown;
    }

    public void setAnzunknown(Integer anzunknown) {
        this.anzunknown = anzunknown;
    }

    public Integer getAnznew() {
        return anznew;
    }

    public void setAnznew(Integer anznew) {
        this.anznew = anznew;
    }

    public Integer getAnzex() {
        return anzex;
    }

    public void setAnzex(Integer anzex) {
        this.anzex = anzex;
    }

    public Integer getAnzignored() {
        return anzignored;
    }

    public void setAnzignored(Integer anzignored) {
        this.anzignored = anzignored;
    }

    public Integer getAnzignorednew() {
        return anzignorednew;
    }

    public void setAnzignorednew(Integer anzignorednew) {
        this.anzignorednew = anzignorednew;
    }

    public Integer getAnzunexplained() {
        return anzunexplained;
    }

    public void setAnzunexplained(Integer anzunexplained) {
        this.anzunexplained = anzunexplained;
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares; the counters are excluded.
        return Objects.hash(mandant, buckr, abinummer, gangnr);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // The getClass check means a subclass instance is never equal to an AbiStatistik.
        if (obj == null || getClass() != obj.getClass())
            return false;
        AbiStatistik other = (AbiStatistik) obj;
        // Two rows for the same inventory and gangnr are equal even if their counters differ; two
        // nulls count as equal.
        return Objects.equals(mandant, other.mandant) && Objects.equals(buckr, other.buckr) && Objects.equals(abinummer, other.abinummer) && Objects.equals(gangnr, other.gangnr);
    }

    @Override
    public String toString() {
        // Prints the identity fields and the first four counters; anznew through anzunexplained
        // are not shown.
        return "AbiStatistik [mandant=" + mandant + ", buckr=" + buckr + ", abinummer=" + abinummer + ", gangnr=" + gangnr + ", anzig=" + anzig + ", anzcounted=" + anzcounted + ", anznotcounted=" + anznotcounted + ", anzunknown=" + anzunknown + "]";
    }

}
