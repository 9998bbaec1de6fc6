/*
 * Client record identified by its short code in mandant; the field annotations give each column
 * its SQL type and length plus Excel settings. It implements MaBu with a buckr that is always
 * absent: getBuckr returns null and setBuckr ignores its argument. Equality and hashing rest on
 * the code alone, and Lizenz.getMandant compares that same code, together with bezeichnung,
 * against licence entries.
 */
package de.ixnovo.Kai.pojo;

import de.ixnovo.Annotations.DB;
import de.ixnovo.Annotations.Excel;
import de.ixnovo.Annotations.PKey;
import de.ixnovo.Annotations.SKey;
import de.ixnovo.Annotations.Table;

import java.io.Serializable;
import java.sql.Types;

import org.pojomatic.annotations.AutoProperty;

@AutoProperty
@Table("mandanten")
@Excel("Mandanten")
public class Mandant implements MaBu, Serializable, Id {

    /**
     * id takes no part in equals or hashCode, so a record compares the same before and after an id
     * is assigned.
     */
    @PKey(identity = true)
    @DB(jdbcType= Types.BIGINT)
    private Long id;
    /**
     * The code is declared as VARCHAR of length 3, keyed under SKEY_MANDANT and flagged upperCase
     * for the Excel mapping, like sperruser.
     */
    @SKey(namen="SKEY_MANDANT")
    @DB(len=3, jdbcType= Types.VARCHAR)
    @Excel(upperCase = true)
    private String mandant;

    @DB(len=255, jdbcType=Types.VARCHAR)
    @Excel
    private String bezeichnung;

    @DB(jdbcType=Types.CLOB)
    @Excel
    private String beschreibung;	// internes Gedöns

    @DB(len=50, jdbcType=Types.VARCHAR)
    @Excel(upperCase = true)
    private String sperruser;

    @DB(jdbcType=Types.CLOB)
    @Excel
    private String sperrtext;	// aussagekräftiger Text, der bei Sperrung diesem Mandanten angezeigt/mitgeteilt wird

    @DB(jdbcType=Types.CLOB)
    @Excel(caption="URL-Pfade")
    private String allowedfilepaths;	// erlaubte URL-Pfade

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public String getMandant() {
        return mandant;
    }

    @Override
    public void setMandant(String mandant) {
        this.mandant = mandant;
    }

    @Override
    public String getBuckr() {
        return null;
    }

    @Override
    public void setBuckr(String buckr) {
        // Mandant hat keinen buckr, daher ohne Wirkung
    }

    public String getBezeichnung() {
        return bezeichnung;
    }

    public void setBezeichnung(String bezeichnung) {
        this.bezeichnung = bezeichnung;
    }

    public String getBeschreibung() {
        return beschreibung;
    }

    public void setBeschreibung(String beschreibung) {
        this.beschreibung = beschreibung;
    }

    public String getSperruser() {
        return sperruser;
    }

    public void setSperruser(String sperruser) {
        this.sperruser = sperruser;
    }

    public String getSperrtext() {
        return sperrtext;
    }

    public void setSperrtext(String sperrtext) {
        this.sperrtext = sperrtext;
    }

    public String getAllowedfilepaths() {
        return allowedfilepaths;
    }

    public void setAllowedfilepaths(String allowedfilepaths) {
        this.allowedfilepaths = allowedfilepaths;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Only mandant feeds the hash, matching equals. For example, two records with code ABC but
        // different bezeichnung or sperrtext are equal and hash alike.
        result = prime * result + ((mandant == null) ? 0 : mandant.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Mandant other = (Mandant) obj;
        if (mandant == null) {
            if (other.mandant != null)
                return false;
        } else if (!mandant.equals(other.mandant))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "Mandant [id=" + id + ", mandant=" + mandant + ", bezeichnung=" + bezeichnung + ", beschreibung="
                + beschreibung + ", sperruser=" + sperruser + ", sperrtext=" + sperrtext + "]";
    }

}
