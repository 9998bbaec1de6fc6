/*
 * Lizenz keeps a license name and version together with a list of LizenzMandant entries that can
 * be added, renamed, removed and looked up. isLizenziert resolves a Mandant to its LizenzMandant
 * by name and description, asks that entry for its own instance of the requested feature, and
 * accepts it if its valid-until date has not passed. Features whose parent is LizenzVersion.BASIS
 * count only while the parameter spring.profiles.active equals "fat". getStatusText turns the same
 * checks into a readable German status line.
 */
package de.ixnovo.Kai.pojo;

import de.ixnovo.Basics.B2Parameter;
import de.ixnovo.Kai.Const;
import de.ixnovo.spring.PojoHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Lizenz implements Serializable {

	public static final int LIC_MAXLEN = 16777215;
	
	private String name;
	private String version;
	/**
	 * Starts empty and never null in the shown code. getMandantList hands out a copy, so callers
	 * cannot change this list through it.
	 */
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
	 * Linear search. An entry matches only if its name equals mandant.getMandant() and its
	 * description equals mandant.getBezeichnung(). The first match is returned, and null means no
	 * match.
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
	
	/**
	 * Fügt ein Mandant der Liste hinzu und lizenziert diesen umgehend in der angegebenen Lizenz-Version
	 */
	public LizenzMandant addMandant(LizenzMandant mandant, LizenzVersion version) {
		// contains relies on LizenzMandant.equals. If the entry is already present, nothing
		// changes and null is returned. Otherwise the clone made by PojoHelper is what gets
		// stored, receives the version and is returned, so callers must keep using the returned
		// object rather than their argument.
		if (!mandantList.contains(mandant)) {
			// wir lassen uns ein Clone machen
			mandant = (LizenzMandant) PojoHelper.createPojoCloneBySerialization(mandant);
			if (mandantList.add(mandant)) {
				mandant.addVersion(version);
				return mandant;
			}
		}
		return null;
	}
	
	/**
	 * Matches by name alone and changes only the first matching entry. It returns that entry, or
	 * null if no name matches.
	 */
	public LizenzMandant updateMandantBezeichnung(LizenzMandant mandant) {
		for (LizenzMandant m : mandantList) {
			if (m.getName().equals(mandant.getName())) {
				m.setBezeichnung(mandant.getBezeichnung());
				return m;
			}
		}
		return null;
	}
	
	/**
	 * Removes the first entry that is equal by LizenzMandant.equals and reports whether one was
	 * found.
	 */
	public boolean removeMandant(LizenzMandant mandant) {
		return mandantList.remove(mandant);
	}
	
	public List<LizenzMandant> getMandantList() {
		return new ArrayList<>(mandantList);
	}
	
	public boolean hasMandanten() {
		return !mandantList.isEmpty();
	}
	
	/**
	 * Prüft, ob der {@link Mandant} analog geführter {@link LizenzMandant}
	 * eine Lizenz vom {@link LizenzFeature#MAIN} Typ besitzt.
	 */
	public boolean isLizenziert(Mandant mandant) {
		return isLizenziert(mandant, LizenzFeature.MAIN);
	}
	
	/**
	 * Prüft, ob der {@link LizenzMandant} eine Lizenz vom {@link LizenzFeature#MAIN} Typ besitzt.
	 */
	public boolean isLizenziert(LizenzMandant mandant) {
		return isLizenziert(mandant, LizenzFeature.MAIN);
	}
	
	/**
	 * Prüft, ob der spezifizierte {@link Mandant} eine Lizenz für das spezifizierte {@link LizenzFeature} besitzt.
	 */
	public boolean isLizenziert(Mandant mandant, LizenzFeature feature) {
		// A Mandant without a matching entry yields null here, which the overload below turns into
		// false.
		return isLizenziert(getMandant(mandant), feature);
	}
	
	/**
	 * Prüft, ob der spezifizierte {@link LizenzMandant} eine Lizenz für das spezifizierte {@link LizenzFeature} besitzt.
	 */
	public boolean isLizenziert(LizenzMandant mandant, LizenzFeature feature) {
		// A null entry, or a feature the entry does not have, gives false. The parameter is
		// replaced by the entry's own feature, so its parent and expiry date are the ones checked.
		if (mandant != null) {
			feature= mandant.getFeature(feature);
			if (feature != null) {
				// wenn das ausgewählte Feature zur Lizenzversion BASIS gehört, dann muss das Profil "fat" aktiv sein
				if (feature.getParent().getId().equals(LizenzVersion.BASIS.getId())) {
					if (B2Parameter.getInstance().get("spring.profiles.active").equals("fat")) {
						return checkGueltigBis(feature);
					} else {
						return false;
					}
				} else {
					// andernfalls reicht der Test auf die Verfallsfrist
					return checkGueltigBis(feature);
				}
			}
		}
		return false;
	}
	
	/**
	 * A null feature or a null valid-until date means not licensed. Const.DATE_MAX means
	 * unlimited. Any other date counts as valid up to and including the current instant.
	 */
	private static boolean checkGueltigBis(LizenzFeature feature) {
		return feature != null
				&& feature.getGueltigBis() != null
				&& (
					feature.getGueltigBis().equals(Const.DATE_MAX)
					|| feature.getGueltigBis().compareTo(new Date()) >= 0
				);
	}

	/**
	 * The mandant list takes part in equals and hashCode, so adding, removing or renaming an entry
	 * changes both results.
	 */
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
	
	/**
	 * Builds the status text in the order validity, feature detail, BASIS profile note,
	 * deprecation. A null feature gives "". For example, a LizenzFeatureMain with an unlimited
	 * date and maxInventarAnzahl 500 gives "lizenziert, Max.Inventare: 500" when it is neither
	 * BASIS nor deprecated.
	 */
	public static String getStatusText(LizenzFeature lf) {
		if (lf == null) {
			return "";
		} else {
			StringBuilder sb = new StringBuilder(100);
			if (lf.getGueltigBis() == null) {
				sb.append("nicht lizenziert");
			} else if (lf.getGueltigBis().equals(Const.DATE_MAX)) {
				sb.append("lizenziert");
			} else if (lf.getGueltigBis().compareTo(new Date()) >= 0) {
				sb.append("Lizenz gültig bis ").append(Const.SDF_ddMMyyyy.format(lf.getGueltigBis()));
			} else {
				sb.append("Lizenz am ").append(Const.SDF_ddMMyyyy.format(lf.getGueltigBis())).append(" abgelaufen");
			}
			if (lf instanceof LizenzFeatureMain) {
				LizenzFeatureMain lfm = (LizenzFeatureMain) lf;
				if (lfm.getMaxInventarAnzahl() != null) {
					sb.append(", Max.Inventare: " + lfm.getMaxInventarAnzahl());
				}
			} else if (lf instanceof LizenzFeatureKaidroid) {
				LizenzFeatureKaidroid lfk = (LizenzFeatureKaidroid) lf;
				sb.append(", ").append(lfk.getIdList().size()).append(" Geräte registriert.");
			}
			// wenn das ausgewählte Feature zur Lizenzversion BASIS gehört, dann muss das Profil "fat" aktiv sein
			if (lf.getParent().getId().equals(LizenzVersion.BASIS.getId())) {
				if (!B2Parameter.getInstance().get("spring.profiles.active").equals("fat")) {
					sb.append(", Lizenzart Basis nur für Einzelplatz-Konfiguration zulässig");
				}
			}
			if (lf.isDeprecated()) {
				sb.append(", veraltet");
			}
			return sb.toString();
		}
	}
}
