/*
 * Holds one selectable status value and its label as a bean without table annotations. Identity
 * depends on the status code alone.
 */
package de.ixnovo.Kai.pojo;

import java.io.Serializable;
import java.util.Objects;

import org.pojomatic.annotations.AutoProperty;

/**
 * Auswahlwert Status fuer Web-Clients.
 */
@AutoProperty
public class Status implements Serializable, Id {
    private Long id;

    private String status;

    private String bezeichnung;

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getBezeichnung() {
        return bezeichnung;
    }

    public void setBezeichnung(String bezeichnung) {
        this.bezeichnung = bezeichnung;
    }

    @Override
    public int hashCode() {
        // Only the code is hashed. For example, two objects with code A and different bezeichnung
        // are equal, so a HashSet keeps only the first one added.
        return Objects.hash(status);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        Status other = (Status) obj;
        // Through Objects.equals, a null status equals another null status.
        return Objects.equals(status, other.status);
    }

    @Override
    public String toString() {
        return "Status [id=" + id + ", status=" + status + ", bezeichnung=" + bezeichnung + "]";
    }

}
