/*
 * Holds one packet of a stored template file: the bytes in daten belong to the template named by
 * templateid, and packid gives the packet's position. equals and hashCode cover mandant, buckr,
 * templateid and packid, so each packet of the same template is a distinct element. The byte
 * payload never takes part in equality, hashing or toString.
 */
package de.ixnovo.Kai.pojo;

import de.ixnovo.Annotations.DB;
import de.ixnovo.Annotations.PKey;
import de.ixnovo.Annotations.SKey;
import de.ixnovo.Annotations.Table;

import java.io.Serializable;
import java.sql.Types;
import java.util.Objects;

import org.pojomatic.annotations.AutoProperty;

/**
 * Datenpaket einer Berichtsvorlage: die Vorlagendatei wird in Pakete (packid 0..n) geteilt gespeichert.
 */
@AutoProperty
@Table(name = "documenttemplatedata")
public class DocumentTemplateData implements Serializable, Id, MaBu {
    @PKey(identity = true)
    @DB(jdbcType = Types.BIGINT)
    private Long id;

    @SKey(namen = {"SKEY_MANDANT", "SKEY_MANDANT_BUCKR", "SKEY_MANDANT_BUCKR_TEMPLATEID"})
    @DB(len = 3, jdbcType = Types.VARCHAR)
    private String mandant;

    @SKey(namen = {"SKEY_MANDANT_BUCKR", "SKEY_MANDANT_BUCKR_TEMPLATEID"})
    @DB(len = 4, jdbcType = Types.VARCHAR)
    private String buckr;

    /**
     * templateid is declared with length 36 and is the last field of
     * SKEY_MANDANT_BUCKR_TEMPLATEID. All packets of one template share mandant, buckr and
     * templateid.
     */
    @SKey(namen = {"SKEY_MANDANT_BUCKR_TEMPLATEID"})
    @DB(len = 36, jdbcType = Types.VARCHAR)
    private String templateid;

    @DB(jdbcType = Types.BIGINT)
    private Long packid;

    @DB(jdbcType = Types.BLOB)
    private byte[] daten;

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
        return buckr;
    }

    @Override
    public void setBuckr(String buckr) {
        this.buckr = buckr;
    }

    public String getTemplateid() {
        return templateid;
    }

    public void setTemplateid(String templateid) {
        this.templateid = templateid;
    }

    public Long getPackid() {
        return packid;
    }

    public void setPackid(Long packid) {
        this.packid = packid;
    }

    /**
     * getDaten and setDaten hand out and store the array reference itself. A caller that changes
     * the returned array changes this object's data too.
     */
    public byte[] getDaten() {
        return daten;
    }

    public void setDaten(byte[] daten) {
        this.daten = daten;
    }

    @Override
    public int hashCode() {
        // The byte array is left out, so two packets with the same key but different contents are
        // equal and hash alike. With all four fields null, Objects.hash gives 31^4 = 923521.
        return Objects.hash(mandant, buckr, templateid, packid);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        DocumentTemplateData other = (DocumentTemplateData) obj;
        return Objects.equals(mandant, other.mandant) && Objects.equals(buckr, other.buckr) && Objects.equals(templateid, other.templateid) && Objects.equals(packid, other.packid);
    }

    @Override
    public String toString() {
        // Omits daten, so printing a packet never dumps its bytes.
        return "DocumentTemplateData [id=" + id + ", mandant=" + mandant + ", buckr=" + buckr + ", templateid=" + templateid + ", packid=" + packid + "]";
    }

}
