/*
 * A mutable bean holding one maintenance package's identifying data (mandant, target mandant, file
 * name and size, creation time, version, comment). It also holds twelve independent booleans:
 * invalid, deleteAnlbuVerbindung and ten flag fields. Every field is set and read through a plain
 * getter and setter with no checks, so object-typed fields accept null. Two instances are equal
 * when mandant and filename match, and id and all other fields are ignored by equals and hashCode.
 * When Jackson serializes it, creationtime is written by JSONTimestampConverter.
 */
package de.ixnovo.Kai.pojo;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import de.ixnovo.Kai.pojo.converter.JSONTimestampConverter;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Objects;

import org.pojomatic.annotations.AutoProperty;

/**
 * Wartungspaket eines Mandanten (Zip-Datei im Dump-Verzeichnis): Kenndaten aus seinen Metadaten und
 * die Auswahl, welche Datenbereiche es enthaelt bzw. beim Import uebernommen werden.
 */
@AutoProperty
public class Wartungspaket implements Serializable, Id {
    /**
     * Required by Id but left out of equals and hashCode. Two packages with different ids and the
     * same mandant and filename therefore count as one, and a HashSet keeps only one of them.
     */
    private Long id;

    private String mandant;

    private String buckr;

    /**
     * Held apart from mandant. toString prints both, but only mandant takes part in equality.
     */
    private String targetMandant;

    private String userid;

    private String version;

    private String resourceid;

    private String comment;

    private String filename;

    /**
     * Boxed Long, so it stays null until set, whereas the primitive booleans below default to
     * false.
     */
    private Long filesize;

    /**
     * The annotation only affects Jackson output; Java serialization through Serializable writes
     * the plain Timestamp.
     */
    @JsonSerialize(using = JSONTimestampConverter.class)
    private Timestamp creationtime;

    private boolean invalid;

    private boolean deleteAnlbuVerbindung;

    /**
     * The ten flag fields from here to flagBerechtigungen are separate switches; nothing in this
     * class links them to each other or to invalid.
     */
    private boolean flagConfig;

    private boolean flagLogfiles;

    private boolean flagStammdaten;

    private boolean flagInventare;

    private boolean flagFotos;

    private boolean flagHistorie;

    private boolean flagInventuren;

    private boolean flagEreignisprotokoll;

    private boolean flagBenutzer;

    private boolean flagBerechtigungen;

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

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

    public String getTargetMandant() {
        return targetMandant;
    }

    public void setTargetMandant(String targetMandant) {
        this.targetMandant = targetMandant;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getResourceid() {
        return resourceid;
    }

    public void setResourceid(String resourceid) {
        this.resourceid = resourceid;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public Long getFilesize() {
        return filesize;
    }

    public void setFilesize(Long filesize) {
        this.filesize = filesize;
    }

    public Timestamp getCreationtime() {
        return creationtime;
    }

    public void setCreationtime(Timestamp creationtime) {
        this.creationtime = creationtime;
    }

    public boolean isInvalid() {
        return invalid;
    }

    public void setInvalid(boolean invalid) {
        this.invalid = invalid;
    }

    public boolean isDeleteAnlbuVerbindung() {
        return deleteAnlbuVerbindung;
    }

    public void setDeleteAnlbuVerbindung(boolean deleteAnlbuVerbindung) {
        this.deleteAnlbuVerbindung = deleteAnlbuVerbindung;
    }

    public boolean isFlagConfig() {
        return flagConfig;
    }

    public void setFlagConfig(boolean flagConfig) {
        this.flagConfig = flagConfig;
    }

    public boolean isFlagLogfiles() {
        return flagLogfiles;
    }

    public void setFlagLogfiles(boolean flagLogfiles) {
        this.flagLogfiles = flagLogfiles;
    }

    public boolean isFlagStammdaten() {
        return flagStammdaten;
    }

    public void setFlagStammdaten(boolean flagStammdaten) {
        this.flagStammdaten = flagStammdaten;
    }

    public boolean isFlagInventare() {
        return flagInventare;
    }

    public void setFlagInventare(boolean flagInventare) {
        this.flagInventare = flagInventare;
    }

    public boolean isFlagFotos() {
        return flagFotos;
    }

    public void setFlagFotos(boolean flagFotos) {
        this.flagFotos = flagFotos;
    }

    public boolean isFlagHistorie() {
        return flagHistorie;
    }

    public void setFlagHistorie(boolean flagHistorie) {
        this.flagHistorie = flagHistorie;
    }

    public boolean isFlagInventuren() {
        return flagInventuren;
    }

    public void setFlagInventuren(boolean flagInventuren) {
        this.flagInventuren = flagInventuren;
    }

    public boolean isFlagEreignisprotokoll() {
        return flagEreignisprotokoll;
    }

    public void setFlagEreignisprotokoll(boolean flagEreignisprotokoll) {
        this.flagEreignisprotokoll = flagEreignisprotokoll;
    }

    public boolean isFlagBenutzer() {
        return flagBenutzer;
    }

    public void setFlagBenutzer(boolean flagBenutzer) {
        this.flagBenutzer = flagBenutzer;
    }

    public boolean isFlagBerechtigungen() {
        return flagBerechtigungen;
    }

    public void setFlagBerechtigungen(boolean flagBerechtigungen) {
        this.flagBerechtigungen = flagBerechtigungen;
    }

    /**
     * Hashes exactly the two fields that equals compares, so equal objects share a hash. If
     * mandant or filename changes while the object sits in a hash-based collection, it stays filed
     * under its old hash.
     */
    @Override
    public int hashCode() {
        return Objects.hash(mandant, filename);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // Uses getClass instead of instanceof, so a subclass instance is never equal to a plain
        // Wartungspaket, even with the same mandant and filename.
        if (obj == null || getClass() != obj.getClass())
            return false;
        Wartungspaket other = (Wartungspaket) obj;
        return Objects.equals(mandant, other.mandant) && Objects.equals(filename, other.filename);
    }

    /**
     * Shows only a subset of fields. buckr, userid, resourceid, size, creation time and all flags
     * are omitted.
     */
    @Override
    public String toString() {
        return "Wartungspaket [id=" + id + ", mandant=" + mandant + ", targetMandant=" + targetMandant + ", filename=" + filename + ", version=" + version + ", comment=" + comment + "]";
    }

}
