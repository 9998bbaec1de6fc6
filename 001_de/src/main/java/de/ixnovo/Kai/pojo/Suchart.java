/*
 * Holds one selectable search kind and its label as a bean without table annotations. Identity
 * depends on the suchart code alone, and id and bezeichnung play no part.
 */
package de.ixnovo.Kai.pojo;

import java.io.Serializable;
import java.util.Objects;

import org.pojomatic.annotations.AutoProperty;

/**
 * Auswahlwert Suchart (Inventar/Muster) fuer Web-Clients.
 */
@AutoProperty
public class Suchart implements Serializable, Id {
    private Long id;

    private String suchart;

    private String bezeichnung;

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    public String getSuchart() {
        return suchart;
    }

    public void setSuchart(String suchart) {
        this.suchart = suchart;
    }

    public String getBezeichnung() {
        return bezeichnung;
    }

    public void setBezeichnung(String bezeichnung) {
        this.bezeichnung = bezeichnung;
    }

    @Override
    public int hashCode() {
        // Hashes only suchart, matching equals. Two entries with the same code but different ids
        // compare equal and collapse to one in a hash set.
        return Objects.hash(suchart);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // Because of the getClass check, a Suchart never equals a Status, even when both codes
        // match.
        if (obj == null || getClass() != obj.getClass())
            return false;
        Suchart other = (Suchart) obj;
        return Objects.equals(suchart, other.suchart);
    }

    @Override
    public String toString() {
        return "Suchart [id=" + id + ", suchart=" + suchart + ", bezeichnung=" + bezeichnung + "]";
    }

}
