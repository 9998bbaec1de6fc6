/*
 * Carries the parameters of a bulk change as a plain bean with no table annotations, filled and
 * read through its setters and getters. Each target reference is a boxed Long, so null can be told
 * apart from zero. The two dates are Timestamps that Jackson writes through
 * JSONTimestampConverter. No equals or hashCode is defined, so two instances are equal only when
 * they are the same object.
 */
package de.ixnovo.Kai.pojo;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import de.ixnovo.Kai.pojo.converter.JSONTimestampConverter;

import java.io.Serializable;
import java.sql.Timestamp;

import org.pojomatic.annotations.AutoProperty;

/**
 * Vorgaben einer Sammelaenderung von Inventaren: je Ziel die id (null = unveraendert, 0 = leeren)
 * sowie Abgang/Zugang und Status.
 */
@AutoProperty
public class SammelAenderung implements Serializable {
    /**
     * Boxed so that the null case stays distinct from 0, which a primitive long could not express.
     * The same holds for every id field below.
     */
    private Long dstbuckrid;

    private Long standort1id;

    private Long standort2id;

    private Long standort3id;

    private Long haupttypid;

    private Long untertypid;

    private Long orgeinheitid;

    private Long bereichid;

    /**
     * Jackson calls JSONTimestampConverter when writing this field. This annotation does not
     * affect reading JSON.
     */
    @JsonSerialize(using = JSONTimestampConverter.class)
    private Timestamp datumabgang;

    @JsonSerialize(using = JSONTimestampConverter.class)
    private Timestamp datumzugang;

    /**
     * status and grundabgang are plain strings, and no length or value range is checked here.
     */
    private String status;

    private String grundabgang;

    public Long getDstbuckrid() {
        return dstbuckrid;
    }

    public void setDstbuckrid(Long dstbuckrid) {
        this.dstbuckrid = dstbuckrid;
    }

    public Long getStandort1id() {
        return standort1id;
    }

    public void setStandort1id(Long standort1id) {
        this.standort1id = standort1id;
    }

    public Long getStandort2id() {
        return standort2id;
    }

    public void setStandort2id(Long standort2id) {
        this.standort2id = standort2id;
    }

    public Long getStandort3id() {
        return standort3id;
    }

    public void setStandort3id(Long standort3id) {
        this.standort3id = standort3id;
    }

    public Long getHaupttypid() {
        return haupttypid;
    }

    public void setHaupttypid(Long haupttypid) {
        this.haupttypid = haupttypid;
    }

    public Long getUntertypid() {
        return untertypid;
    }

    public void setUntertypid(Long untertypid) {
        this.untertypid = untertypid;
    }

    public Long getOrgeinheitid() {
        return orgeinheitid;
    }

    public void setOrgeinheitid(Long orgeinheitid) {
        this.orgeinheitid = orgeinheitid;
    }

    public Long getBereichid() {
        return bereichid;
    }

    public void setBereichid(Long bereichid) {
        this.bereichid = bereichid;
    }

    public Timestamp getDatumabgang() {
        return datumabgang;
    }

    public void setDatumabgang(Timestamp datumabgang) {
        this.datumabgang = datumabgang;
    }

    public Timestamp getDatumzugang() {
        return datumzugang;
    }

    public void setDatumzugang(Timestamp datumzugang) {
        this.datumzugang = datumzugang;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getGrundabgang() {
        return grundabgang;
    }

    public void setGrundabgang(String grundabgang) {
        this.grundabgang = grundabgang;
    }

    @Override
    public String toString() {
        // Prints only the eight id fields. The dates, status and grundabgang are omitted.
        return "SammelAenderung [dstbuckrid=" + dstbuckrid + ", standort1id=" + standort1id + ", standort2id=" + standort2id + ", standort3id=" + standort3id + ", haupttypid=" + haupttypid + ", untertypid=" + untertypid + ", orgeinheitid=" + orgeinheitid + ", bereichid=" + bereichid + "]";
    }

}
