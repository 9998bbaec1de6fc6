package de.ixnovo.Kai.pojo;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Lizenzeintrag eines Mandanten (Kennung name und Bezeichnung) mit seinen Lizenzversionen.
 */
public class LizenzMandant implements Serializable {

	private String name;
	private String bezeichnung;
	private List<LizenzVersion> versionList = new ArrayList<>();

	public LizenzMandant() {
	}

	public LizenzMandant(Mandant mandant) {
		this.name = mandant.getMandant();
		this.bezeichnung = mandant.getBezeichnung();
	}

	/**
	 * Fuegt eine Kopie der Version hinzu (eine vorhandene Version gleicher id wird ersetzt) und
	 * liefert die Kopie.
	 */
	public LizenzVersion addVersion(LizenzVersion version) {
		// The copy is taken first, then every version with the same id is removed. The copy goes
		// to the end of the list, so a replaced version moves to the last position.
		LizenzVersion result = version.copy();
		removeVersion(version);
		result.setParent(this);
		versionList.add(result);
		return result;
	}

	public boolean removeVersion(LizenzVersion version) {
		// Matches by id only and removes every entry with that id.
		return versionList.removeIf(v -> Objects.equals(v.getId(), version.getId()));
	}

	/**
	 * Liefert die Version dieses Mandanten mit der id der uebergebenen Version oder null.
	 */
	public LizenzVersion getVersion(LizenzVersion version) {
		for (LizenzVersion v : versionList) {
			if (Objects.equals(v.getId(), version.getId())) {
				return v;
			}
		}
		return null;
	}

	/**
	 * Liefert das Feature (aus einer der Versionen) mit der id des uebergebenen Features oder null.
	 */
	public LizenzFeature getFeature(LizenzFeature feature) {
		// Versions are searched in list order. The first version that holds the feature id wins.
		for (LizenzVersion v : versionList) {
			LizenzFeature f = v.getFeature(feature);
			if (f != null) {
				return f;
			}
		}
		return null;
	}

	/**
	 * Alle Features aller Versionen.
	 */
	public List<LizenzFeature> getFeatureList() {
		// A feature id present in several versions appears once per version.
		List<LizenzFeature> result = new ArrayList<>();
		for (LizenzVersion v : versionList) {
			result.addAll(v.getFeatureList());
		}
		return result;
	}

	public List<LizenzVersion> getVersionList() {
		// Read-only view. Changes go through addVersion, removeVersion or setVersionList.
		return Collections.unmodifiableList(versionList);
	}

	/**
	 * Unlike addVersion, this takes the given objects over without copying them and sets this
	 * mandant as their parent. null leaves an empty list.
	 */
	public void setVersionList(List<LizenzVersion> versionList) {
		this.versionList = new ArrayList<>();
		if (versionList != null) {
			for (LizenzVersion v : versionList) {
				v.setParent(this);
				this.versionList.add(v);
			}
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getBezeichnung() {
		return bezeichnung;
	}

	public void setBezeichnung(String bezeichnung) {
		this.bezeichnung = bezeichnung;
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// die Verweise der Versionen auf ihren Mandanten werden nicht serialisiert
		for (LizenzVersion v : versionList) {
			v.setParent(this);
		}
	}

	@Override
	public int hashCode() {
		// Identity is the mandant name only.
		return Objects.hash(name);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		LizenzMandant other = (LizenzMandant) obj;
		return Objects.equals(name, other.name);
	}

	@Override
	public String toString() {
		return "LizenzMandant [name=" + name + ", bezeichnung=" + bezeichnung + ", versionList=" + versionList + "]";
	}

}
