/*
 * Plain holder of a list type code and its display text, whose identity is the code alone.
 */
package de.ixnovo.Kai.pojo;

import java.io.Serializable;
import java.util.Objects;

import org.pojomatic.annotations.AutoProperty;

/**
 * Auswahlwert Listart fuer Web-Clients.
 */
@AutoProperty
public class Listart implements Serializable, Id {
    private Long id;

    private String listart;

    private String bezeichnung;

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    public String getListart() {
        return listart;
    }

    public void setListart(String listart) {
        this.listart = listart;
    }

    public String getBezeichnung() {
        return bezeichnung;
    }

    public void setBezeichnung(String bezeichnung) {
        this.bezeichnung = bezeichnung;
    }

    /**
     * Only listart counts for hashCode and equals. Two entries with the same code but a different
     * id or bezeichnung are equal, and a null code equals another null code.
     */
    @Override
    public int hashCode() {
        return Objects.hash(listart);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        Listart other = (Listart) obj;
        return Objects.equals(listart, other.listart);
    }

    @Override
    public String toString() {
        return "Listart [id=" + id + ", listart=" + listart + ", bezeichnung=" + bezeichnung + "]";
    }

}
