/*
 * Collects the fields printed under one rubric, keyed by field name in insertion order, with the
 * rubric's key and description copied from the Rubrik when it is built.
 */
package de.ixnovo.Kai.print2.inventare;

import de.ixnovo.Kai.pojo.Rubrik;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class RubrikWrapper {
    private final String rbk;
    private final String bez;
    private final Map<String, FreifeldWrapper> freifelder;

    public RubrikWrapper(Rubrik rubrik) {
        rbk = rubrik.getRubrik();
        bez = rubrik.getBezeichnung();
        freifelder = new LinkedHashMap<>();
    }

    /**
     * A field whose name is already present replaces the stored one but keeps its first position.
     */
    public void add(FreifeldWrapper fw) {
        freifelder.put(fw.getName(), fw);
    }

    public String getName() {
        return rbk;
    }

    public String getBez() {
        return bez;
    }

    public Boolean getHatfelder() {
        return freifelder != null && !freifelder.isEmpty();
    }

    /**
     * Returns the named field's value, or null when this rubric holds no field of that name.
     */
    public Object getF(String name) {
        FreifeldWrapper fw = freifelder.get(name);
        if(fw != null)
            return fw.getWert();
        return null;
    }

    public Collection<FreifeldWrapper> getFelder() {
        return freifelder.values();
    }
}
