/*
 * Holds a product licence: a name, a version and a list of per-client entries, each carrying
 * licence features with an expiry time. Client entries are looked up by code and description,
 * added with a version, renamed, removed, or pruned by cleanup. The isLizenziert overloads funnel
 * into one check. That check resolves the client entry, asks it for the requested feature (MAIN by
 * default) and tests the feature's gueltigBis against the current time. getStatusText turns a
 * single feature into a German status line.
 */
package de.ixnovo.Kai.pojo;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import de.ixnovo.Kai.Const;
import de.ixnovo.spring.PojoHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class Lizenz implements Serializable {
    public static final int LIC_MAXLEN = 16_777_215;

    // Name des Produkts z.B. Kai
    private String name;
    private String version;
    // darunter darf es auch Datum/Versionen nach Mandanten geben
    @JacksonXmlElementWrapper(localName = "mandantList")
    @JacksonXmlProperty(localName = "LizenzMandant")
    private List<LizenzMandant> mandantList = new ArrayList<>();

    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getVersion() {
        return version;
    }
    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Matches an entry whose name equals the client's code and whose bezeichnung equals the
     * client's bezeichnung. It returns the first match, or null, which the isLizenziert overloads
     * treat as unlicensed.
     */
    public LizenzMandant getMandant(Mandant mandant) {
        for (LizenzMandant m : mandantList) {
            if (m.getName().equals(mandant.getMandant())
                    && m.getBezeichnung().equals(mandant.getBezeichnung())) {
                return m;
            }
        }
        return null;
    }

    public LizenzMandant addMandant(LizenzMandant mandant) {
        return addMandant(mandant, LizenzVersion.STANDARD);
    }

    public LizenzMandant addMandant(LizenzMandant mandant, LizenzVersion version) {
        // contains relies on LizenzMandant.equals, so an entry equal to one already listed is
        // rejected and null is returned.
        if (!mandantList.contains(mandant)) {
            // ACHTUNG wir müssen ein clone einfügen, sonst steckt im origninal eine Lizenz-Version dran
            // die wir womöglich nicht wollen.
            mandant = PojoHelper.createPojoCloneBySerialization(mandant);

            if (mandantList.add(mandant)) {
                // The version goes onto the object that was stored, and that object is returned,
                // so callers should keep working with the return value rather than the argument.
                mandant.addVersion(version);
                return mandant;
            }
        }
        return null;
    }

    /**
     * Finds the entry with the same name and an equal version list, where two null lists also
     * count as equal. It copies only the description onto that stored entry and returns it, or
     * returns null when nothing matches.
     */
    public LizenzMandant updateMandantBezeichnung(LizenzMandant mandant) {
        for (LizenzMandant m : mandantList) {
            if (m.getName().equals(mandant.getName())) {
                if (Objects.equals(m.getVersionList(), mandant.getVersionList())) {
                    m.setBezeichnung(mandant.getBezeichnung());
                    return m;
                }
            }
        }
        return null;
    }

    public boolean removeMandant(LizenzMandant mandant) {
        return mandantList.remove(mandant);
    }

    /**
     * Returns a new list on each call, so callers may iterate it while entries are removed, but
     * changes to it do not reach this licence.
     */
    public List<LizenzMandant> getMandantList() {
        return new ArrayList<>(mandantList);
    }

    public boolean hasMandanten() {
        return !mandantList.isEmpty();
    }

    public boolean isLizenziert(Mandant mandant) {
        return isLizenziert(mandant, LizenzFeature.MAIN);
    }

    public boolean isLizenziert(LizenzMandant mandant) {
        return isLizenziert(mandant, LizenzFeature.MAIN);
    }

    public boolean isLizenziert(Mandant mandant, LizenzFeature feature) {
        return isLizenziert(getMandant(mandant), feature);
    }

    /**
     * A null entry, or a feature the entry does not hold, yields false; otherwise only the expiry
     * check decides.
     */
    public boolean isLizenziert(LizenzMandant mandant, LizenzFeature feature) {
        if (mandant != null) {
            feature = mandant.getFeature(feature);
            if (feature != null) {
                return checkGueltigBis(feature);
            }
        }
        return false;
    }

    /**
     * sorgt dafür, dass unlizenzierte Mandanten verworfen werden.
     */
    public void cleanup() {
        // Iterating the fresh list from getMandantList lets removeMandant change mandantList
        // during the loop. An entry with no feature that has a gueltigBis is dropped, and that
        // includes an entry with an empty feature list.
        for (LizenzMandant lm : getMandantList()) {
            if (lm.getFeatureList().stream().noneMatch(f -> f.getGueltigBis() != null)) {
                removeMandant(lm);
            }
        }
    }

    /**
     * gueltigBis is compared with System.currentTimeMillis, and Long.MAX_VALUE means no end.
     * Example: with now = 1000, gueltigBis 1000 passes, 999 fails and null fails.
     */
    private static boolean checkGueltigBis(LizenzFeature feature) {
        return feature != null
                && feature.getGueltigBis() != null
                && (feature.getGueltigBis().equals(Long.MAX_VALUE)
                || feature.getGueltigBis().compareTo(System.currentTimeMillis()) >= 0);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mandantList == null) ? 0 : mandantList.hashCode());
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + ((version == null) ? 0 : version.hashCode());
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
        Lizenz other = (Lizenz) obj;
        if (mandantList == null) {
            if (other.mandantList != null)
                return false;
        } else if (!mandantList.equals(other.mandantList))
            return false;
        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;
        if (version == null) {
            if (other.version != null)
                return false;
        } else if (!version.equals(other.version))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "Lizenz [name=" + name + ", version=" + version + "]";
    }

    public static String getStatusText(LizenzFeature lf) {
        if (lf == null)
            return "";
        StringBuilder sb = new StringBuilder(100);
        // The validity phrase comes first, then the detail for the feature subtype, then the
        // deprecation note. Example: a LizenzFeatureMain with gueltigBis Long.MAX_VALUE,
        // maxInventarAnzahl 50 and not deprecated gives "lizenziert, Max.Inventare: 50".
        if (lf.getGueltigBis() == null)
            sb.append("nicht lizenziert");
        else if (lf.getGueltigBis().equals(Long.MAX_VALUE))
            sb.append("lizenziert");
        else if (lf.getGueltigBis().compareTo(System.currentTimeMillis()) >= 0) {
            sb.append("Lizenz gültig bis ").append(Const.SDF_ddMMyyyy.format(lf.getGueltigBis()));
        } else
            sb.append("Lizenz am ").append(Const.SDF_ddMMyyyy.format(lf.getGueltigBis())).append(" abgelaufen");

        if (lf instanceof LizenzFeatureMain lfm) {
            if (lfm.getMaxInventarAnzahl() != null) {
                sb.append(", Max.Inventare: ").append(lfm.getMaxInventarAnzahl());
            }
        } else if (lf instanceof LizenzFeatureKaidroid lfk) {
            // For this subtype the detail is the size of its id list, so 3 ids give ", 3 Geräte
            // registriert.".
            sb.append(", ").append(lfk.getIdList().size()).append(" Geräte registriert.");
        }
        if (lf.isDeprecated()) {
            sb.append(", veraltet");
        }
        return sb.toString();
    }

}
