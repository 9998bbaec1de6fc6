/*
 * A serializable bean pairing a zuordnung code with its bezeichnung and an id. Equality and hash
 * depend on the zuordnung field alone, so id and bezeichnung never affect them.
 */
package de.ixnovo.Kai.pojo;

import java.io.Serializable;
import java.util.Objects;

import org.pojomatic.annotations.AutoProperty;

/**
 * Auswahlwert Zuordnung fuer Web-Clients.
 */
@AutoProperty
public class Zuordnung implements Serializable, Id {
    private Long id;

    private String zuordnung;

    private String bezeichnung;

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    public String getZuordnung() {
        return zuordnung;
    }

    public void setZuordnung(String zuordnung) {
        this.zuordnung = zuordnung;
    }

    public String getBezeichnung() {
        return bezeichnung;
    }

    public void setBezeichnung(String bezeichnung) {
        this.bezeichnung = bezeichnung;
    }

    @Override
    public int hashCode() {
        // Matches equals: two objects with the same code but different bezeichnung collapse into
        // one HashSet entry.
        return Objects.hash(zuordnung);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        Zuordnung other = (Zuordnung) obj;
        return Objects.equals(zuordnung, other.zuordnung);
    }

    @Override
    public String toString() {
        return "Zuordnung [id=" + id + ", zuordnung=" + zuordnung + ", bezeichnung=" + bezeichnung + "]";
    }

}
