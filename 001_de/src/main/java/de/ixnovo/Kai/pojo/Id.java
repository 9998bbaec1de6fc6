package de.ixnovo.Kai.pojo;

/**
 * Pojo mit technischem Schluessel id.
 */
public interface Id {

    /**
     * Technical key. equals and hashCode of the implementing pojos do not use it.
     */
    Long getId();

    void setId(Long id);

}
